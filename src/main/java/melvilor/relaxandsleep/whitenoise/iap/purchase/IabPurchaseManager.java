/*
 * Runs in-app subscription billing for the monthly and yearly premium products on top of
 * IabHelper. Construction sets up a helper whose setup callback queries the inventory. The query
 * result caches prices in SharedPrefs and records the current subscribe type in MixManager before
 * the PurchaseListener is told. startPurchase replaces the helper with a fresh one and launches
 * the purchase flow once that setup succeeds. onIabPurchaseFinished then saves the bought type or
 * offers a retry dialog that reruns startPurchase with the remembered sku. The activity is held
 * only weakly, so callbacks fetch it again through resolveActivity and skip UI work when it is
 * gone.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GoogleApiAvailability;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.analytics.AnalyticsSource;
import melvilor.relaxandsleep.whitenoise.model.IntPair;
import melvilor.relaxandsleep.whitenoise.iap.debug.PurchaseDebugConfig;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;
import melvilor.relaxandsleep.whitenoise.utils.log.RemoteLogger;

/**
 * Acts as its own setup, inventory and purchase listener, so the callbacks below continue the work
 * begun in initHelper and launchPurchase.
 */
public class IabPurchaseManager implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
   /**
    * Weak, so this manager does not keep a finished activity reachable; read it only through
    * resolveActivity.
    */
   private WeakReference<Activity> activityRef;
   /**
    * Replaced by startPurchase and set to null by dispose; the setup and inventory callbacks check
    * it for null before use.
    */
   private IabHelper helper;
   private IabPurchaseManager.PurchaseListener listener;
   /**
    * Application context, used for analytics, logging and prefs so those calls don't depend on the
    * activity still existing.
    */
   private Context appContext;
   /**
    * Last sku passed to startPurchase; the retry dialog reruns the purchase with it.
    */
   private String pendingSku;

   public IabPurchaseManager(Activity activity) {
      this.appContext = activity.getApplicationContext();
      this.resolveActivity(activity);
      // Setup starts at once and its result arrives at onIabSetupFinished.
      this.initHelper();
   }

   /**
    * Retry reruns startPurchase with pendingSku on whichever activity resolveActivity still holds,
    * and does nothing if that activity has been collected; any exception while building or showing
    * the dialog is logged rather than thrown.
    */
   private void showRetryDialog(Activity activity) {
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setMessage(activity.getResources().getString(2131689728));
         builder.setPositiveButton(activity.getResources().getString(2131689731), (dialog, which) -> {
            Analytics.logEvent(this.appContext, "IabHelper retry弹窗", "点击retry");
            Activity lastActivity = this.resolveActivity(null);
            if (lastActivity != null) {
               this.startPurchase(lastActivity, this.pendingSku);
            }

            dialog.dismiss();
         });
         builder.setNegativeButton(activity.getResources().getString(2131689525), (dialog, which) -> dialog.dismiss());
         builder.show();
         Analytics.logEvent(this.appContext, "IabHelper retry弹窗", "展示");
      } catch (Exception e) {
         Logger.log("Exception = " + e.toString());
         e.printStackTrace();
      }

   }

   /**
    * Passing this object as the setup listener is what chains setup into the inventory query in
    * onIabSetupFinished.
    */
   private void initHelper() {
      Analytics.logEvent(this.appContext, "IabHelper", "init");
      String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
      this.helper = new IabHelper(this.appContext, base64Key);
      this.helper.startSetup(this);
   }

   public void setListener(IabPurchaseManager.PurchaseListener listener) {
      this.listener = listener;
   }

   // Remembers a newly given activity; with null, returns the last remembered one if still alive.
   private Activity resolveActivity(Activity newInstance) {
      Activity old = null;
      if (this.activityRef != null) {
         old = this.activityRef.get();
      }

      // Example: after resolveActivity(A), a call with null returns A while it is alive and null
      // once it is collected, a call with A returns A without a new reference, and a call with B
      // stores and returns B.
      if (newInstance == null || old == newInstance) {
         return old;
      } else {
         this.activityRef = new WeakReference(newInstance);
         return newInstance;
      }
   }

   /**
    * Checks run in order: empty sku, sku outside the two subscriptions, missing helper; each of
    * these only logs and returns, while an exception from launching the flow shows the retry
    * dialog. The purchase result comes back to onIabPurchaseFinished.
    */
   private void launchPurchase(Activity activity, String sku) {
      if (TextUtils.isEmpty(sku)) {
         Analytics.logEvent(this.appContext, "IabHelper购买", "purchase sku empty");
         Logger.log("MyIabHelper purchase Empty(mSku)");
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper purchase Empty(mSku)");
      } else if (!this.isSubscribeSku(sku)) {
         Analytics.logEvent(this.appContext, "IabHelper购买", "purchase sku incorrect");
         Logger.log("MyIabHelper purchase !isSubscribeSku(mSku)");
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper purchase !isSubscribeSku(mSku)");
      } else {
         IabHelper mHelper = this.helper;
         if (mHelper == null) {
            Analytics.logEvent(this.appContext, "IabHelper购买", "purchase mHelper is null");
            Logger.log("MyIabHelper purchase mHelper == null");
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper purchase mHelper == null");
         } else {
            try {
               mHelper.launchPurchaseFlow(activity, sku, 104, this);
            } catch (Exception e) {
               Analytics.logEvent(this.appContext, "IabHelper购买", "purchase Exception = " + e.toString());
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper Exception = " + e.toString());
               Logger.log("Exception = " + e.toString());
               e.printStackTrace();
               this.showRetryDialog(activity);
            }

         }
      }
   }

   public void startPurchase(Activity activity, String sku) {
      // The activity and sku are stored first so the retry dialog and the asynchronous setup
      // callback can reach them.
      this.resolveActivity(activity);
      Analytics.logEvent(this.appContext, "IabHelper购买", "startPurchase");
      if (PurchaseDebugConfig.enabled) {
         PurchaseDebugConfig.sku = sku;
      }

      this.pendingSku = sku;
      int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.appContext);
      // Any status other than 0 from GoogleApiAvailability means Play services can't be used, so
      // an error dialog is shown and no helper is built.
      if (status != 0) {
         Analytics.logEvent(this.appContext, "IabHelper购买", "no GooglePlayService");
         Logger.log("MyIabHelper GooglePlayServicesAvailable false");
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper GooglePlayServicesAvailable false");
         this.showErrorDialog(activity);
      } else {
         try {
            // The previous helper is handed to disposeWhenFinished and dropped before a new one is
            // built, so each purchase runs on a newly set up helper.
            if (this.helper != null) {
               this.helper.disposeWhenFinished();
               this.helper = null;
            }

            String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            this.helper = new IabHelper(this.appContext, base64Key);
            // This anonymous listener, not this object, receives setup, so the new helper goes
            // straight to the purchase and never queries the inventory.
            this.helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
               @Override
               public void onIabSetupFinished(IabResult result) {
                  Analytics.logEvent(IabPurchaseManager.this.appContext, "IabHelper购买", "startPurchase onIabSetupFinished");
                  // Fetched again because setup is asynchronous and the activity passed in may
                  // have been collected; with none left, nothing is launched or shown.
                  Activity activity = IabPurchaseManager.this.resolveActivity(null);
                  if (result.isFailure()) {
                     Analytics.logEvent(IabPurchaseManager.this.appContext, "IabHelper购买", "startPurchase onIabSetupFinished result isFailure");
                     Logger.log("MyIabHelperstartPurchase onIabSetupFinished result isFailure");
                     RemoteLogger.getInstance().log(IabPurchaseManager.this.appContext, "MyIabHelperstartPurchase onIabSetupFinished result isFailure");
                     // On failure the listener hears onSetupFailed before the retry dialog
                     // appears.
                     if (IabPurchaseManager.this.listener != null) {
                        IabPurchaseManager.this.listener.onSetupFailed();
                     }

                     if (activity != null) {
                        IabPurchaseManager.this.showRetryDialog(activity);
                     }
                  } else {
                     Analytics.logEvent(IabPurchaseManager.this.appContext, "IabHelper购买", "startPurchase onIabSetupFinished result success");
                     if (activity != null) {
                        // sku is the captured argument, which equals pendingSku unless another
                        // startPurchase ran in between.
                        IabPurchaseManager.this.launchPurchase(activity, sku);
                     }
                  }

               }
            });
         } catch (Exception e) {
            Analytics.logEvent(this.appContext, "IabHelper购买", "startPurchase Exception " + e.toString());
            Logger.log("Exception " + e.toString());
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelperstartPurchase Exception " + e.toString());
            e.printStackTrace();
            // Errors while building the helper or starting setup also fall back to the retry
            // dialog.
            this.showRetryDialog(activity);
         }

      }
   }

   /**
    * Returns the price string cached by savePrices, or a string resource when nothing has been
    * cached or the cached value is empty.
    */
   public static String getYearlyPrice(Context context) {
      String yearlyPrice = SharedPrefs.getInstance(context).getString("pref_key_price_yearly", "");
      return TextUtils.isEmpty(yearlyPrice) ? context.getResources().getString(2131689721) : yearlyPrice;
   }

   /**
    * Has a single OK button; unlike the retry dialog it offers no way to restart the purchase.
    */
   private void showErrorDialog(Activity activity) {
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setMessage(activity.getResources().getString(2131689709));
         builder.setPositiveButton(activity.getResources().getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
         builder.show();
      } catch (Exception e) {
         Logger.log("Exception = " + e.toString());
         e.printStackTrace();
      }

   }

   @Override
   public void onIabSetupFinished(IabResult result) {
      if (!result.isSuccess()) {
         Analytics.logEvent(this.appContext, "IabHelper购买", "onIabSetupFinished result false");
         Logger.log("Problem setting up in-app billing: " + result);
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper Problem setting up in-app billing: " + result);
      } else {
         IabHelper mHelper = this.helper;
         if (mHelper == null) {
            Analytics.logEvent(this.appContext, "IabHelper购买", "onIabSetupFinished mHelper == null");
            Logger.log("onIabSetupFinished mHelper == null");
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabSetupFinished mHelper == null");
         } else {
            try {
               mHelper.queryInventoryAsync(true, null, SkuList.getSkus(), this);
            } catch (Exception e) {
               Analytics.logEvent(this.appContext, "IabHelper购买", "onIabSetupFinished Exception " + e.toString());
               Logger.log("Error querying inventory. Another async operation in progress.");
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabSetupFinished Exception " + e.toString());
            }

         }
      }
   }

   @Override
   public void onQueryInventoryFinished(IabResult result, Inventory inv) {
      RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onQueryInventoryFinished");
      Analytics.logEvent(this.appContext, "IabHelper查询", "onQueryInventoryFinished");
      // The helper is null here only after dispose, so the late result is ignored.
      if (this.helper == null) {
         Analytics.logEvent(this.appContext, "IabHelper查询", "mHelper == null");
         Logger.log("onQueryInventoryFinished mHelper == null");
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onQueryInventoryFinished mHelper == null");
      } else if (result.isFailure()) {
         Analytics.logEvent(this.appContext, "IabHelper查询", "result failure");
         Logger.log("Failed to query inventory: " + result);
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper Failed to query inventory: " + result);
      } else {
         // Prices are cached before the debug check, so they refresh even in debug mode.
         this.savePrices(inv);
         Purchase premiumPurchase = inv.getPurchase("melvilor.relaxandsleep.whitenoise.premium.monthly");
         Purchase premiumYearlyPurchase = inv.getPurchase("melvilor.relaxandsleep.whitenoise.premium.yearly");
         // In debug mode the stored subscribe type is left alone and the listener is not told, so
         // a type saved by a simulated purchase is not overwritten.
         if (PurchaseDebugConfig.enabled) {
            return;
         }

         // Monthly is checked first, so owning both saves 101; owning neither saves 0 and clears
         // any earlier type. These values match what PurchaseTypes returns for the same skus.
         if (premiumPurchase != null) {
            Analytics.logEvent(this.appContext, "IabHelper查询", "setSubscribeType SUBSCRIBE_TYPE_MONTHLY");
            saveSubscribeType(this.appContext, 101);
            Logger.log("setSubscribeType SUBSCRIBE_TYPE_MONTHLY");
            RemoteLogger.getInstance().log(this.appContext, "setSubscribeType SUBSCRIBE_TYPE_MONTHLY");
         } else if (premiumYearlyPurchase != null) {
            Analytics.logEvent(this.appContext, "IabHelper查询", "setSubscribeType SUBSCRIBE_TYPE_YEARLY_FREE_7");
            saveSubscribeType(this.appContext, 202);
            Logger.log("setSubscribeType SUBSCRIBE_TYPE_YEARLY_FREE_7");
            RemoteLogger.getInstance().log(this.appContext, "setSubscribeType SUBSCRIBE_TYPE_YEARLY_FREE_7");
         } else {
            Analytics.logEvent(this.appContext, "IabHelper查询", "setSubscribeType SUBSCRIBE_TYPE_NONE");
            saveSubscribeType(this.appContext, 0);
            Logger.log("setSubscribeType SUBSCRIBE_TYPE_NONE");
            RemoteLogger.getInstance().log(this.appContext, "setSubscribeType SUBSCRIBE_TYPE_NONE");
         }

         // The listener is told only after the type is saved, so it can read the new value.
         if (this.listener != null) {
            this.listener.onSubscribeTypeReady();
         }

      }
   }

   @Override
   public void onIabPurchaseFinished(IabResult result, Purchase info) {
      String prefix = AnalyticsSource.getSource();
      Logger.log("购买结束 " + prefix);
      Analytics.logEvent(this.appContext, "IabHelper购买结束", "购买结束");
      // Debug mode replaces whatever arrived with a response-0 result, which isSuccess treats as
      // success, and a purchase built for the sku that startPurchase recorded, so the success path
      // runs without a real purchase.
      if (PurchaseDebugConfig.enabled) {
         result = new IabResult(0, "");
         info = PurchaseDebugConfig.createPurchase(PurchaseDebugConfig.sku);
      }

      Activity activity = this.resolveActivity(null);
      if (result == null) {
         Analytics.logEvent(this.appContext, "IabHelper购买结束", "result == null");
         this.showRetryDialog(activity);
         Logger.log("onIabPurchaseFinished result == null");
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished result == null");
      } else {
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished " + result.getResponse() + " " + result.getMessage());
         Logger.log("MyIabHelper onIabPurchaseFinished " + result.getResponse() + " " + result.getMessage());
         if (info == null) {
            // -1005 is only logged, with no dialog; every other response without purchase info
            // offers a retry.
            if (result.getResponse() == -1005) {
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "用户取消");
               Logger.log("onIabPurchaseFinished 用户取消");
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished 用户取消");
            } else {
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "info == null");
               this.showRetryDialog(activity);
               Logger.log("onIabPurchaseFinished info == null");
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished info == null");
            }

         } else {
            if (result.isSuccess()) {
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "result success");
               Logger.log("result isSuccess");
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished result isSuccess");
               // The listener hears of success before the sku is mapped and the type saved.
               if (this.listener != null) {
                  this.listener.onPurchaseSuccess();
               }

               // Monthly gives 101 and yearly 202; -1, from any other sku, is logged and nothing
               // is saved.
               int purchaseType = PurchaseTypes.getPurchaseType(info.getSku());
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "purchaseType = " + purchaseType);
               // The action name joins the analytics source with the type, e.g. source S and a
               // monthly sku give S + "101购买".
               Analytics.logAction(this.appContext, prefix + purchaseType + "购买");
               if (purchaseType != -1) {
                  Logger.log("result isSuccess purchaseType = " + purchaseType);
                  RemoteLogger.getInstance().log(this.appContext, "MyIabHelper result isSuccess purchaseType = " + purchaseType);
                  saveSubscribeType(this.appContext, purchaseType);
               } else {
                  RemoteLogger.getInstance().log(this.appContext, "MyIabHelper purchaseType == -1");
                  Logger.log("ERROR ERROR onIabPurchaseFinished ERROR ERROR");
               }
            } else if (result.getResponse() == -1005) {
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "用户取消");
               Logger.log("onIabPurchaseFinished 用户取消");
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished 用户取消");
            } else {
               this.showRetryDialog(activity);
               Analytics.logEvent(this.appContext, "IabHelper购买结束", "result false " + result.getMessage());
               Logger.log("onIabPurchaseFinished result false " + result.getMessage());
               RemoteLogger.getInstance().log(this.appContext, "MyIabHelper onIabPurchaseFinished result false " + result.getMessage());
            }

         }
      }
   }

   /**
    * For each of the two subscriptions whose details are present, stores the display price and its
    * micro-unit amount in SharedPrefs; a missing entry leaves the earlier cached value, and a null
    * inventory stores nothing.
    */
   private void savePrices(Inventory inv) {
      if (inv == null) {
         RemoteLogger.getInstance().log(this.appContext, "MyIabHelper savePrice Inventory = null");
      } else {
         SkuDetails monthlySkuDetails = inv.getSkuDetails("melvilor.relaxandsleep.whitenoise.premium.monthly");
         SkuDetails yearlySkuDetails = inv.getSkuDetails("melvilor.relaxandsleep.whitenoise.premium.yearly");
         String monthlyPrice;
         long monthlyPriceMicros;
         if (monthlySkuDetails != null) {
            monthlyPrice = monthlySkuDetails.getPrice();
            // Micros are the price times 1,000,000, e.g. 4.99 is 4990000.
            monthlyPriceMicros = monthlySkuDetails.getPriceAmountMicros();
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper monthlyPrice=" + monthlyPrice + "  monthlyPriceMicros=" + monthlyPriceMicros);
            Logger.log("monthlyPrice=" + monthlyPrice + "  monthlyPriceMicros=" + monthlyPriceMicros);
            SharedPrefs.getInstance(this.appContext).setString("pref_key_price_monthly", monthlyPrice);
            SharedPrefs.getInstance(this.appContext).setLong("pref_key_price_micro_monthly", monthlyPriceMicros);
         } else {
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper monthlySkuDetails == null");
         }

         if (yearlySkuDetails != null) {
            monthlyPrice = yearlySkuDetails.getPrice();
            monthlyPriceMicros = yearlySkuDetails.getPriceAmountMicros();
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper yearFree7Price=" + monthlyPrice + "  yearFree7PriceMicros=" + monthlyPriceMicros);
            Logger.log("yearFree7Price=" + monthlyPrice + "  yearFree7PriceMicros=" + monthlyPriceMicros);
            SharedPrefs.getInstance(this.appContext).setString("pref_key_price_yearly", monthlyPrice);
            SharedPrefs.getInstance(this.appContext).setLong("pref_key_price_micro_yearly", monthlyPriceMicros);
         } else {
            RemoteLogger.getInstance().log(this.appContext, "MyIabHelper yearlySkuDetails == null");
         }

         // The event is posted only while MixManager reports prices as not yet fetched, and the
         // flag is set first, so later refreshes update prefs without posting again.
         if (!MixManager.isPremiumPriceFetched()) {
            MixManager.setPremiumPriceFetched(this.appContext, true);
            EventBus.getDefault().post(new IntPair(106, 0));
         }

      }
   }

   /**
    * Same fallback as getYearlyPrice, using the monthly key and its own resource.
    */
   public static String getMonthlyPrice(Context context) {
      String monthlyPrice = SharedPrefs.getInstance(context).getString("pref_key_price_monthly", "");
      return TextUtils.isEmpty(monthlyPrice) ? context.getResources().getString(2131689720) : monthlyPrice;
   }

   /**
    * The host activity passes its activity results here so the helper can finish the purchase
    * flow; any exception the helper throws is printed and swallowed.
    */
   public void handleActivityResult(int requestCode, int resultCode, Intent data) {
      RemoteLogger.getInstance().log(this.appContext, "MyIabHelperhandleActivityResult requestCode = " + requestCode);

      try {
         this.helper.handleActivityResult(requestCode, resultCode, data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * After this, the setup and inventory callbacks ignore late results, and startPurchase still
    * builds its own new helper.
    */
   public void dispose() {
      if (this.helper != null) {
         this.helper.dispose();
         this.helper = null;
      }

   }

   /**
    * Only these two product ids are accepted for purchase.
    */
   private boolean isSubscribeSku(String productId) {
      if (productId.equals("melvilor.relaxandsleep.whitenoise.premium.monthly")) {
         return true;
      } else {
         return productId.equals("melvilor.relaxandsleep.whitenoise.premium.yearly");
      }
   }

   /**
    * Both the inventory query and a finished purchase record the type through here.
    */
   private static void saveSubscribeType(Context context, int type) {
      MixManager.getInstance(context).setSubscribeType(context, type);
   }

   /**
    * onSetupFailed comes only from startPurchase's setup, onSubscribeTypeReady after each
    * successful inventory query outside debug mode, and onPurchaseSuccess after a successful
    * purchase with info.
    */
   public interface PurchaseListener {
      void onSetupFailed();

      void onSubscribeTypeReady();

      void onPurchaseSuccess();
   }

}
