package melvilor.relaxandsleep.whitenoise.iap.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one SKU, from one entry of the DETAILS_LIST the billing service returns.
 */
public class SkuDetails {
    private String sku;
    private String price;
    private long priceAmountMicros;

    /**
     * Missing fields do not throw: the text fields become empty and the amount becomes 0. Only
     * text that does not parse as a JSON object throws.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        // Millionths of the currency unit, so 4990000 stands for 4.99. Use this for arithmetic and
        // the price text for display.
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
