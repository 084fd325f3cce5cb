/*
 * Gives the product ids of the two premium subscriptions, monthly and yearly, as a fixed-size list
 * built anew on each call.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

import java.util.Arrays;
import java.util.List;

/**
 * The subscription SKUs the app sells.
 */
public class SkuList {

    public static List<String> getSkus() {
        return Arrays.asList("melvilor.relaxandsleep.whitenoise.premium.monthly",
                "melvilor.relaxandsleep.whitenoise.premium.yearly");
    }
}
