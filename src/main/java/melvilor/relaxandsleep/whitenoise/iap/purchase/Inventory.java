/*
 * Holds product details and purchases from an inventory query, each keyed by sku, so lookups for
 * an unknown sku return null and a second entry for the same sku replaces the first.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Inventory {
   Map<String, SkuDetails> skuDetailsMap = new HashMap();
   Map<String, Purchase> purchaseMap = new HashMap();

   /**
    * Collects the skus of purchases whose item type equals itemType, in the map's unspecified
    * order; it returns an empty list when none match.
    */
   List<String> getPurchasedSkus(String itemType) {
      List<String> result = new ArrayList();
      Iterator iterator = this.purchaseMap.values().iterator();

      while(iterator.hasNext()) {
         Purchase p = (Purchase)iterator.next();
         if (p.getItemType().equals(itemType)) {
            result.add(p.getSku());
         }
      }

      return result;
   }

   public Purchase getPurchase(String sku) {
      return this.purchaseMap.get(sku);
   }

   public SkuDetails getSkuDetails(String sku) {
      return this.skuDetailsMap.get(sku);
   }

   public void addSkuDetails(SkuDetails d) {
      this.skuDetailsMap.put(d.getSku(), d);
   }

   void addPurchase(Purchase p) {
      this.purchaseMap.put(p.getSku(), p);
   }
}
