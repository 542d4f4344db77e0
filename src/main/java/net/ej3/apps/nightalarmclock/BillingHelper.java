/*
 * Keeps one billing client in a static field, built by the singleton constructor with
 * Tools.getPublicKey() and the shared billingListener. Until getInstance runs,
 * isFullVersionPurchased and isPurchaseAvailable return false. buyFullVersion checks the network
 * first and then billingReady, which only the listener's b() sets to true. The listener shows
 * error dialogs on ActBuy.instance and passes purchases to AppData.logBuy.
 */
package net.ej3.apps.nightalarmclock;

import android.app.Activity;
import android.content.Context;

import net.ej3.apps.util.Logger;
import net.ej3.apps.util.Tools;

public class BillingHelper
{
    private static BillingHelper instance = null;

    private static com.a.a.a.a.c billing = null;
    private static boolean billingReady = false;

    private BillingHelper(Context context)
    {
        billing = new com.a.a.a.a.c(context, Tools.getPublicKey(), billingListener);
    }

    public static synchronized BillingHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new BillingHelper(context);
        }
        return instance;
    }

    /**
     * A null activity is ignored. No network shows dialog 0. A client that is missing or not ready
     * shows dialog 2. Only when both checks pass is the product id handed to the client.
     */
    public static void buyFullVersion(Activity activity)
    {
        if (activity == null) {
            return;
        }
        if (!net.ej3.apps.util.Tools.isNetworkConnected(activity.getApplicationContext()))
        {
            Logger.warning("Biller.buyFullVersion", "show(BILLING_NETWORK_ERROR)");
            DialogHelper.showMessageDialog(activity, 0);
        }
        else if ((billing != null) && (billingReady))
        {
            Logger.warning("Biller.buyFullVersion", "bp.purchase");
            billing.a(activity, "net.ej3.nightalarmclock.full");
        }
        else
        {
            Logger.warning("Biller.buyFullVersion", "show(BILLING_CANT_PURCHASE)");
            DialogHelper.showMessageDialog(activity, 2);
        }
    }

    /**
     * AppData.shouldRateIt calls this, so before the client exists that method treats the version
     * as not purchased.
     */
    public static boolean isFullVersionPurchased()
    {
        if (billing == null) {
            return false;
        }
        return billing.a("net.ej3.nightalarmclock.full");
    }

    public static boolean isPurchaseAvailable()
    {
        if (billing == null) {
            return false;
        }
        return billing.d();
    }

    /**
     * Static and shared, so it exists before the constructor passes it to the client.
     */
    protected static com.a.a.a.a.c.b billingListener = new com.a.a.a.a.c.b()
    {
        @Override
        public void a(int errorCode, Throwable error)
        {
            Logger.debug("Biller.onBillingError", "errorCode: " + errorCode + "; error: " + error);
            // Codes 100, 102, 103 and 110 show dialog 2 and code 101 shows dialog 1, on
            // ActBuy.instance. Any other code is only logged.
            switch (errorCode)
            {
                case 100:
                case 102:
                case 103:
                case 110:
                    DialogHelper.showMessageDialog(ActBuy.instance, 2);
                    break;
                case 101:
                    DialogHelper.showMessageDialog(ActBuy.instance, 1);
                    break;
            }
        }

        // Only logs the product id to analytics; nothing here records the purchase locally.
        @Override
        public void a(String productId, com.a.a.a.a.g details)
        {
            Logger.info("Biller.onProductPurchased", "Product " + productId + " was successfully purchased");
            AppData.logBuy(productId);
        }

        @Override
        public void a()
        {
            Logger.info("Biller.onPurchaseHistoryRestored", "Purchase history was restored");
        }

        @Override
        public void b()
        {
            Logger.info("Biller.onBillingInitialized", "BillingProcessor was initialized and its ready to purchase");
            // This is the only place billingReady becomes true, and nothing here resets it.
            BillingHelper.billingReady = true;
        }
    };
}
