package com.zalneto.hexedit;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.stubs.BillingService;

import java.util.List;

/**
 * Asks the billing service for the user's purchases at start. BUY_STATE is the state stored by the
 * last check, SUCCESS_BUY the answer of this launch's check.
 */
public abstract class BillingActivity extends TemplateProgressActivity
{
    public static BillingService billingManager;

    protected boolean BUY_STATE = false;
    protected boolean SUCCESS_BUY = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final SharedPreferences settings = getSharedPreferences("settings", 0);
        BUY_STATE = settings.getBoolean("buy_state", false);
        if (billingManager == null)
            billingManager = new BillingService();
        billingManager.queryPurchases(new BillingService.PurchasesListener()
        {
            public void onPurchases(List<String> skus)
            {
                SUCCESS_BUY = !skus.isEmpty();
                BUY_STATE = SUCCESS_BUY;
                settings.edit().putBoolean("buy_state", BUY_STATE).apply();
                onPurchasesChecked();
            }
        });
    }

    /** Runs on a background thread once the purchases are known. */
    public void onPurchasesChecked()
    {
    }

    /** Runs when a purchase made in the app has been confirmed. */
    public void onPurchaseComplete()
    {
    }

    public void purchaseComplete()
    {
        SUCCESS_BUY = true;
        BUY_STATE = true;
        getSharedPreferences("settings", 0).edit().putBoolean("buy_state", true).apply();
        onPurchaseComplete();
    }
}
