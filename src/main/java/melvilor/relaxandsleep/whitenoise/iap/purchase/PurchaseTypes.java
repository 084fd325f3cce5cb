/*
 * Maps the monthly premium sku to 101, the yearly one to 202, and any other value, including null,
 * to -1.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

public class PurchaseTypes {
   public static int getPurchaseType(String skuType) {
      if ("melvilor.relaxandsleep.whitenoise.premium.monthly".equals(skuType)) {
         return 101;
      } else {
         return "melvilor.relaxandsleep.whitenoise.premium.yearly".equals(skuType) ? 202 : -1;
      }
   }
}
