package melvilor.relaxandsleep.whitenoise.iap.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (an INAPP_PURCHASE_DATA JSON entry).
 */
public class Purchase {
    private String itemType;
    private String sku;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        // A missing productId gives an empty SKU instead of an exception; only text that is not a
        // JSON object throws.
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
