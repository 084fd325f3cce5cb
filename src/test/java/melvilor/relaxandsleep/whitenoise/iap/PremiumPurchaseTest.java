/*
 * Drives the premium flow under Robolectric, with a stub billing service bound where the Play
 * Store's would be. MainActivity fetches prices through the stub at start, saves them in
 * SharedPrefs and marks them fetched in MixManager, and the banner and the PremiumActivity plan
 * buttons read them from there. A purchase is answered by feeding PremiumActivity's
 * onActivityResult the data a buy screen returns. Singletons are reset before each test and the
 * purchase-simulation flag is cleared after each, because both are static state that would
 * otherwise carry into the next test.
 */
package melvilor.relaxandsleep.whitenoise.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.iap.debug.PurchaseDebugConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.text;
import static melvilor.relaxandsleep.whitenoise.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Premium: prices fetched at start, the premium screen, a purchase through a test billing service. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

    /**
     * Subscription SKUs: PurchaseTypes maps the monthly one to subscribe type 101 and the yearly
     * one to 202, the numbers MixManager.getSubscribeType reports.
     */
    private static final String MONTHLY = "melvilor.relaxandsleep.whitenoise.premium.monthly";
    private static final String YEARLY = "melvilor.relaxandsleep.whitenoise.premium.yearly";

    /** Plays the Play Store: two prices, an owned monthly subscription, a buy screen. */
    public static class BillingStub extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the success code, as IabResult(0) reports "OK", so setup goes on to query
            // prices and purchases.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // One JSON object per SKU. The prices differ from the app's fallbacks ($4.99, $29.99),
            // so a test can tell fetched prices from defaults.
            return list("DETAILS_LIST", "{\"productId\":\"" + MONTHLY + "\",\"price\":\"$1.11\"}",
                    "{\"productId\":\"" + YEARLY + "\",\"price\":\"$9.99\"}");
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            // A PendingIntent for a bare action that no test launches. The tests only watch for
            // the intent-sender request PremiumActivity makes with it.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Signed by the store, not with the app's key: the app must not count it.
            Bundle bundle = list("INAPP_PURCHASE_DATA_LIST", "{\"productId\":\"" + MONTHLY + "\"}");
            // The signature list runs parallel to the data list, one entry per purchase. This one
            // fails the app's key check, so the owned monthly subscription gives subscribe type 0.
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("c2lnbmF0dXJl")));
            return bundle;
        }

        /**
         * Wraps the values in one string ArrayList under a single key, the shape the billing
         * responses above use.
         */
        private static Bundle list(String key, String... values) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(key, new ArrayList<>(List.of(values)));
            return bundle;
        }
    }

    /**
     * Makes Play services report available (0 is success), so a tap on a plan goes on to the
     * billing flow instead of the no-Play-services dialog. Only the purchase test installs this
     * shadow.
     */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesAvailable {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Clears static singletons such as MixManager, so fetched prices and the subscribe type
        // from one test do not leak into the next.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // The purchase test turns this static flag on. Clearing it here keeps later tests on the
        // real signature check, even when an assertion fails halfway.
        PurchaseDebugConfig.enabled = false;
    }

    /** No billing service here: unpaid, default prices, and buying shows Play services' error. */
    @Test
    public void withoutBillingServiceAppStaysUnpaid() {
        // No stub is bound here, so the price query never completes and the fetched flag stays
        // false.
        MainActivity main = TestSupport.startMain();
        assertFalse(MixManager.isPremiumPriceFetched());
        // The banner stays hidden while no prices have been fetched.
        assertEquals(View.GONE, main.findViewById(R.id.view_banner).getVisibility());

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals("Monthly: $4.99", text(premium.findViewById(R.id.btn_premium_monthly)));
        assertEquals("Yearly: $29.99", text(premium.findViewById(R.id.btn_premium_yearly)));
        premium.findViewById(R.id.btn_premium_monthly).performClick();
        // Runs the work the click posted, so the error dialog exists before its message is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.iab_no_play_services), dialogMessage());
        assertFalse(MixManager.getInstance(premium).hasSubscription());
    }

    /** Prices fetched at start are saved and show the Mix page's banner and the plans. */
    @Test
    public void fetchedPricesShowBannerAndPlans() {
        // Registered before the activity is built, so the bind made during setup finds the stub.
        bindBilling();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the background price query has stored its results.
        waitFor(MixManager::isPremiumPriceFetched);
        assertEquals("$1.11", SharedPrefs.getInstance(main).getString("pref_key_price_monthly", ""));
        assertEquals("$9.99", SharedPrefs.getInstance(main).getString("pref_key_price_yearly", ""));
        View banner = main.findViewById(R.id.view_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The owned subscription's signature does not verify against the app's key.
        assertEquals(0, MixManager.getInstance(main).getSubscribeType());

        // The banner starts PremiumActivity. The test builds that activity from the started
        // intent, so it gets the same extras.
        banner.performClick();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Monthly: $1.11", text(premium.findViewById(R.id.btn_premium_monthly)));
        assertEquals("Yearly: $9.99", text(premium.findViewById(R.id.btn_premium_yearly)));
    }

    /**
     * A purchase whose signature fails the app's key ends in the retry dialog; with the test's
     * purchase simulation on, the retry finishes: yearly saved, the screen closes, ads go.
     */
    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void purchaseThroughBillingService() {
        bindBilling();
        // The controller is kept so that main can be paused and later resumed around the premium
        // screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(MixManager::isPremiumPriceFetched);
        main.get().findViewById(R.id.tv_go_premium).performClick();
        // Pausing main stands for it going behind PremiumActivity, so the resume below runs its
        // onResume again with the new subscribe type.
        main.pause();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();

        premium.findViewById(R.id.btn_premium_yearly).performClick();
        // The first answer carries the store's signature, which fails the app's key, so the
        // purchase is refused and the retry dialog appears.
        buy(premium);
        assertEquals(premium.getString(R.string.iab_retry_message), dialogMessage());
        assertFalse(premium.isFinishing());
        // A refused purchase saves no type: 0 means no subscription.
        assertEquals(0, MixManager.getInstance(premium).getSubscribeType());

        // With simulation on, the retry's answer is accepted, though it carries the same
        // signature.
        PurchaseDebugConfig.enabled = true;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry sends a new buy request, and buy() waits for it by comparing it against the
        // previous request object.
        buy(premium);
        assertTrue(premium.isFinishing());
        // 202 is the yearly type, matching the yearly button tapped above.
        assertEquals(202, MixManager.getInstance(premium).getSubscribeType());

        main.resume();
        // After the purchase, the free layout, the banner, the go-premium area and the banner ad
        // are all hidden on the Mix page.
        for (int id : new int[]{R.id.layout_free, R.id.view_banner, R.id.ll_premium, R.id.banner_ad}) {
            assertEquals(View.GONE, main.get().findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.view_premium).getVisibility());
    }

    /** Waits for the store's buy screen and answers it with a purchase signed by the store. */
    private static void buy(PremiumActivity premium) {
        ShadowActivity shadow = shadowOf(premium);
        // The previous request is kept, so the wait ends only on a new one and not on a request
        // left from an earlier tap.
        ShadowActivity.IntentSenderRequest old = shadow.getLastIntentSenderRequest();
        waitFor(() -> shadow.getLastIntentSenderRequest() != old);
        // The request code is echoed back, so PremiumActivity's result handler recognises the buy
        // request it sent.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + YEARLY + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Runs the dialog, finish or save work that the result handler posted.
        shadowOf(getMainLooper()).idle();
    }

    private static void bindBilling() {
        // Any bindService for the Play Store billing component gets the stub back as its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new BillingStub());
    }

    private static String dialogMessage() {
        // Reads the message TextView of the most recent dialog, whichever screen opened it.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }
}
