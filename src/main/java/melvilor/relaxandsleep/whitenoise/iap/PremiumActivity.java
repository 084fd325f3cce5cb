/*
 * Sells the two subscriptions through IabPurchaseManager. Button labels are filled from the prices
 * IabPurchaseManager keeps, once before the manager exists and again when it reports the
 * subscription info ready. A click passes that plan's SKU to startPurchase, results from the buy
 * screen are forwarded through onActivityResult, and the manager is disposed with the activity.
 */
package melvilor.relaxandsleep.whitenoise.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BaseActivity;
import melvilor.relaxandsleep.whitenoise.iap.purchase.IabPurchaseManager;

/**
 * Premium screen: the monthly and yearly subscriptions with their prices; a plan's button buys it
 * and a finished purchase closes the screen.
 */
public class PremiumActivity extends BaseActivity {

    private IabPurchaseManager purchaseManager;
    private TextView monthlyButton;
    private TextView yearlyButton;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        initWindow();
        monthlyButton = findViewById(R.id.btn_premium_monthly);
        yearlyButton = findViewById(R.id.btn_premium_yearly);
        // Runs before the manager is created, showing whatever prices are already stored, so the
        // labels have text while the store is being queried.
        showPrices();
        purchaseManager = new IabPurchaseManager(this);
        purchaseManager.setListener(new IabPurchaseManager.PurchaseListener() {
            // Setup failure is ignored; the screen keeps the prices shown at start and stays open.
            @Override
            public void onSetupFailed() {
            }

            @Override
            public void onSubscribeTypeReady() {
                // The inventory query has saved the store prices by now.
                showPrices();
            }

            @Override
            public void onPurchaseSuccess() {
                finish();
            }
        });
        monthlyButton.setOnClickListener(v -> purchaseManager.startPurchase(this, "melvilor.relaxandsleep.whitenoise.premium.monthly"));
        yearlyButton.setOnClickListener(v -> purchaseManager.startPurchase(this, "melvilor.relaxandsleep.whitenoise.premium.yearly"));
        findViewById(R.id.btn_premium_close).setOnClickListener(v -> finish());
    }

    private void showPrices() {
        monthlyButton.setText(getString(R.string.premium_plan_monthly, IabPurchaseManager.getMonthlyPrice(this)));
        yearlyButton.setText(getString(R.string.premium_plan_yearly, IabPurchaseManager.getYearlyPrice(this)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the buy screen's answer would not reach purchaseManager.
        purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Disposed here because purchaseManager is created per activity in onCreate.
        purchaseManager.dispose();
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return "PremiumActivity";
    }
}
