/*
 * Wraps the bound billing service for subscriptions. startSetup must report success before any
 * other call, since checkSetupDone throws otherwise. After that, launchPurchaseFlow followed by
 * handleActivityResult, or queryInventoryAsync, may run, but only one at a time: flagStartAsync
 * sets asyncInProgress and throws if it is already set, and each path clears it through
 * flagEndAsync. Purchase data, from the buy screen or the owned list, must pass verifyPurchase
 * before it counts. dispose unbinds and sets disposed, which late service connections and posted
 * inventory callbacks check; disposeWhenFinished defers that until the running operation ends.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Talks to the Play billing service (in-app billing v3) for the app's subscriptions: binds it,
 * queries owned subscriptions and their store details, and runs the purchase flow. Purchases are
 * accepted only when their signature verifies against the app's public key.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the store; the negative ones are produced here when the store's
     * answer cannot be used.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Helper codes count down from this base, and getResponseDesc finds a code's message at index
     * IABHELPER_ERROR_BASE - code.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * The only item type this helper sends to the service.
     */
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version passed with every service call.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private Context context;
    /**
     * Base64 X.509 public key that verifyPurchase checks every purchase signature against.
     */
    private String signatureBase64;
    /**
     * Null until the connection arrives, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * True while a bind is held, so dispose unbinds only once and only what was bound.
     */
    private boolean bound = false;
    /**
     * Set only after the service confirms subscription support; checkSetupDone requires it.
     */
    private boolean setupDone = false;
    /**
     * volatile because flagEndAsync may dispose on the inventory thread while posted callbacks
     * read the flag on the main thread.
     */
    private volatile boolean disposed = false;
    /**
     * This flag and asyncInProgress are read and written only under asyncLock.
     */
    private boolean disposeAfterAsync = false;
    private boolean asyncInProgress = false;
    private final Object asyncLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by a purchase that reached the buy screen; handleActivityResult answers only to this
     * code and calls this listener.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service. The listener hears failure when the bind is refused, when no
     * service answers it, or when the service does not support subscriptions.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Each call of onServiceConnected answers the listener exactly once, unless the helper was
        // already disposed.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for subscriptions support."));
                        return;
                    }
                    // setupDone is set before the listener hears success, so the listener may
                    // start operations right away.
                    setupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; bound and setupDone are left as they are.
                service = null;
            }
        };

        // The intent is pinned to the store package, so only that package's service can take the
        // bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        // A refused bind answers the listener at once, on the caller's thread, before startSetup
        // returns.
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Cleared first, so checkSetupDone rejects calls from here on.
        setupDone = false;
        if (bound) {
            context.unbindService(serviceConn);
            bound = false;
        }
        // Posted inventory callbacks and a late onServiceConnected both check this flag and do
        // nothing once it is set.
        disposed = true;
        service = null;
        serviceConn = null;
        purchaseListener = null;
    }

    /**
     * Disposes now, or once the running purchase flow or inventory query has finished.
     */
    public void disposeWhenFinished() {
        // The check and the request happen under asyncLock, so flagEndAsync cannot finish in
        // between and miss the request.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                disposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Starts the store's buy screen for a subscription SKU; the outcome arrives through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        // From here every failure path calls flagEndAsync; on success the flag stays set until
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                // The store refused the buy intent; its own response code is passed on.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only once the buy intent exists, so a failed launch leaves the previous
            // request code in place.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the buy screen's answer. Returns false when the request code is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before checkSetupDone, so results meant for other requests return false even
        // when the helper is not set up.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkSetupDone("handleActivityResult");
        // The listener is copied before flagEndAsync, because a pending disposeWhenFinished
        // disposes there and clears purchaseListener; the copy still gets this result.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Ending the async flag before calling the listener lets it start a new purchase or query
        // without flagStartAsync throwing.
        flagEndAsync();
        if (listener == null) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Case order: both codes OK means a purchase to parse and verify; RESULT_OK with another
        // response code is a store error; RESULT_CANCELED is the user backing out; anything else
        // is unknown.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_SUBS, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase that fails verification is still passed to the listener with the failure
            // code, so callers must check the result and not only the purchase.
            if (!verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned subscriptions (and, when asked, the store details of subsSkus) on a
     * background thread; the listener is called on the main thread. The app sells subscriptions
     * only, so itemSkus (in-app items) are not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> itemSkus, final List<String> subsSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on this worker thread and handed to the main thread only if every step
                // returned OK.
                Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // SKU details are fetched only after the owned list came back OK; otherwise
                    // the first failing code is kept.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, subsSkus);
                    }
                } catch (Exception e) {
                    Logger.log("IabHelper queryInventory " + e.toString());
                    // A RemoteException maps to IABHELPER_REMOTE_EXCEPTION; any other exception,
                    // for example a JSONException from unreadable purchase or detail data, maps to
                    // IABHELPER_BAD_RESPONSE.
                    response = e instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION : IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                final Inventory inventory = response == BILLING_RESPONSE_RESULT_OK ? inv : null;
                // Cleared before posting: if disposeWhenFinished is pending, dispose runs here on
                // the worker thread, and the posted callback then sees disposed and is skipped.
                flagEndAsync();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the owned subscriptions whose signature verifies; the others are left out.
     */
    private int queryPurchases(Inventory inv) throws Exception {
        String continueToken = null;
        // The service returns owned purchases in pages; each page's continuation token requests
        // the next, and an empty or missing token ends the loop.
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // A failing page ends the query with its code, even after earlier pages were added to
            // inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                // The data and signature lists are paired by index.
                if (verifyPurchase(signatureBase64, purchaseData, signatureList.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_SUBS, purchaseData));
                } else {
                    Logger.log("IabHelper purchase signature verification FAILED " + purchaseData);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
        // Owned SKUs come first, then requested ones not already listed; for owned [monthly] and
        // requested [monthly, yearly] the list is [monthly, yearly].
        ArrayList<String> skuList = new ArrayList<>(inv.getPurchasedSkus(ITEM_TYPE_SUBS));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask for, the method reports OK without a service call.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, querySkus);
        // Without a details list, the bundle's code is passed on, or IABHELPER_BAD_RESPONSE when
        // that code claims OK.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * RSA/SHA1 check of the signed purchase data against the base64 X.509 public key; any key or
     * signature that cannot be read fails the check.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails before a key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.log("IabHelper verifyPurchase " + e.toString());
            return false;
        }
    }

    /**
     * A missing response code means OK (the store leaves it out on success).
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        return b == null ? BILLING_RESPONSE_RESULT_OK : b.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }

    private void checkSetupDone(String operation) {
        // Thrown rather than reported, so callers must wait for a successful setup and must stop
        // calling after dispose.
        if (disposed || !setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) {
        synchronized (asyncLock) {
            // Only one purchase flow or inventory query may run; a second start throws instead of
            // queueing.
            if (asyncInProgress) {
                throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
            }
            asyncInProgress = true;
        }
    }

    private void flagEndAsync() {
        synchronized (asyncLock) {
            asyncInProgress = false;
            // A dispose requested while the operation ran happens here, still holding asyncLock.
            if (disposeAfterAsync) {
                dispose();
            }
        }
    }

    /**
     * Codes 0..8 are the store's; -1001 and below are this helper's.
     */
    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
                + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/"
                + "-1002:Bad response received/-1003:Purchase signature verification failed/"
                + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
                + "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
                + "-1010:Invalid consumption attempt").split("/");
        // Example: -1003 gives index -1000 - (-1003) = 3, the message "-1003:Purchase signature
        // verification failed"; -1011 gives index 11, past the 11 entries, so "-1011:Unknown IAB
        // Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index < iabHelperMsgs.length) {
                return iabHelperMsgs[index];
            }
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return code + ":Unknown";
        }
        return iabMsgs[code];
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inv is null unless the result is OK.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is null on every failure except a failed signature check, which passes the parsed
         * purchase.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
