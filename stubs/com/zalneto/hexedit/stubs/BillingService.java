/*
 * STAND-IN for the app store's billing service, which can't be reached here. It answers like a
 * store where nothing was bought: the purchase list is empty and every purchase is refused. Only a
 * test's own call to setPurchasedForTest adds a purchase, so the app's purchase-complete path is
 * never taken here.
 */
package com.zalneto.hexedit.stubs;

import java.util.ArrayList;
import java.util.List;

public class BillingService
{
    public interface PurchasesListener
    {
        public void onPurchases(List<String> skus);
    }

    public interface PurchaseListener
    {
        public void onPurchaseComplete(String sku);

        public void onPurchaseFailed(String sku, String message);
    }

    private static final List<String> purchased = new ArrayList<>();

    /** For tests only: records a purchase as if the store had confirmed it. */
    public static synchronized void setPurchasedForTest(String sku)
    {
        if (sku == null)
            purchased.clear();
        else
            purchased.add(sku);
    }

    /**
     * Answers on a background thread, as the store does.
     */
    public void queryPurchases(final PurchasesListener listener)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                List<String> skus;
                synchronized (BillingService.class)
                {
                    skus = new ArrayList<>(purchased);
                }
                listener.onPurchases(skus);
            }
        }).start();
    }

    /**
     * The store can't be reached: every purchase is refused.
     */
    public void purchase(String sku, PurchaseListener listener)
    {
        listener.onPurchaseFailed(sku, "Billing service is not available");
    }
}
