/*
 * Checks the billing helper classes directly, with no store involved. It covers PurchaseTypes'
 * mapping from SKU to type, IabResult's success test and message format, how Inventory keys its
 * entries, and how IabPurchaseManager turns query and purchase callbacks into MixManager's
 * subscribe type. The manager is built on a PremiumActivity, and its listener only counts
 * onPurchaseSuccess calls. The tests therefore call its callbacks by hand and read the type back
 * from MixManager.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.iap.PremiumActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the purchase code: SKU types, results, the inventory, and what a purchase or query sets. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    private static final String MONTHLY = "melvilor.relaxandsleep.whitenoise.premium.monthly";
    private static final String YEARLY = "melvilor.relaxandsleep.whitenoise.premium.yearly";

    private MixManager mixManager;
    private IabPurchaseManager manager;
    /**
     * The number of onPurchaseSuccess calls since setUp.
     */
    private int successes;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        mixManager = MixManager.getInstance(activity);
        manager = new IabPurchaseManager(activity);
        manager.setListener(new IabPurchaseManager.PurchaseListener() {
            @Override
            public void onSetupFailed() {
            }

            @Override
            public void onSubscribeTypeReady() {
            }

            @Override
            public void onPurchaseSuccess() {
                successes++;
            }
        });
    }

    @Test
    public void purchaseTypesAndResults() {
        assertEquals(101, PurchaseTypes.getPurchaseType(MONTHLY));
        assertEquals(202, PurchaseTypes.getPurchaseType(YEARLY));
        // A null SKU maps to -1 rather than throwing.
        assertEquals(-1, PurchaseTypes.getPurchaseType(null));
        assertTrue(new IabResult(0, "Done").isSuccess());
        // Text and response are joined as "text (response: code:description)".
        assertEquals("Done (response: 0:OK)", new IabResult(0, "Done").getMessage());
        assertTrue(new IabResult(-1005, " ").isFailure());
        // With blank text, only "code:description" is given.
        assertEquals("-1005:User cancelled", new IabResult(-1005, " ").getMessage());
        // A null message behaves like a blank one.
        assertEquals("-1020:Unknown IAB Helper Error", new IabResult(-1020, null).getMessage());
    }

    @Test
    public void inventoryKeysBySkuAndFiltersByType() throws JSONException {
        Inventory inv = new Inventory();
        inv.addPurchase(purchase(MONTHLY));
        // An inapp purchase is not listed among the subscription SKUs.
        inv.addPurchase(new Purchase("inapp", "{\"productId\":\"" + YEARLY + "\"}"));
        inv.addSkuDetails(new SkuDetails("{\"productId\":\"" + MONTHLY + "\",\"price\":\"$1\"}"));
        // A second entry for the same SKU replaces the first, so the price read back is $2.
        inv.addSkuDetails(new SkuDetails("{\"productId\":\"" + MONTHLY + "\",\"price\":\"$2\"}"));
        assertEquals(List.of(MONTHLY), inv.getPurchasedSkus(IabHelper.ITEM_TYPE_SUBS));
        assertEquals("$2", inv.getSkuDetails(MONTHLY).getPrice());
    }

    /** Monthly wins over yearly, a failed query keeps the type, no subscription resets it. */
    @Test
    public void ownedSubscriptionSetsTheSubscribeType() throws JSONException {
        Inventory both = new Inventory();
        both.addPurchase(purchase(YEARLY));
        both.addPurchase(purchase(MONTHLY));
        // With both subscriptions owned, the type is monthly (101).
        manager.onQueryInventoryFinished(new IabResult(0, ""), both);
        assertEquals(101, mixManager.getSubscribeType());
        Inventory yearly = new Inventory();
        yearly.addPurchase(purchase(YEARLY));
        manager.onQueryInventoryFinished(new IabResult(0, ""), yearly);
        assertEquals(202, mixManager.getSubscribeType());
        // A failed query (code 6) with no inventory keeps the stored type, 202.
        manager.onQueryInventoryFinished(new IabResult(6, ""), null);
        assertEquals(202, mixManager.getSubscribeType());
        // A successful query that finds no subscription resets the type to 0.
        manager.onQueryInventoryFinished(new IabResult(0, ""), new Inventory());
        assertEquals(0, mixManager.getSubscribeType());
    }

    @Test
    public void cancelledPurchaseChangesNothingQuietly() {
        // -1005 is a user cancel: no dialog is shown and the listener is not called.
        manager.onIabPurchaseFinished(new IabResult(-1005, ""), null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, successes);
        assertEquals(0, mixManager.getSubscribeType());
    }

    @Test
    public void successWithUnknownSkuTellsListenerButSavesNoType() throws JSONException {
        // An unmapped SKU still counts as a success for the listener, but no type is saved, so the
        // type stays 0.
        manager.onIabPurchaseFinished(new IabResult(0, ""), purchase("other"));
        assertEquals(1, successes);
        assertEquals(0, mixManager.getSubscribeType());
    }

    private static Purchase purchase(String sku) throws JSONException {
        // Builds a subscription purchase whose JSON holds only the product id.
        return new Purchase(IabHelper.ITEM_TYPE_SUBS, "{\"productId\":\"" + sku + "\"}");
    }
}
