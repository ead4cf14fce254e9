/*
 * Static settings shared by the billing code: PurchaseManager reads the debug flag to decide
 * whether in-app purchases are consumed, the timeout is kept in milliseconds, and the log switch
 * is passed to Logger.
 */
package app.verify;

import app.verify.util.Logger;

import com.android.billingclient.api.BillingClient;

public class BillingConfig {
    private static boolean debugEnabled;
    private static int timeoutMillis = 10 * 1000;

    /**
     * Negative input is ignored and keeps the previous value; for example 5 stores 5000 and 0
     * stores 0.
     */
    public static void setTimeout(int seconds) {
        if (seconds >= 0) {
            timeoutMillis = seconds * 1000;
        }
    }

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static int getTimeout() {
        return timeoutMillis;
    }

    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    public static String getVersion() {
        return "3.1.0";
    }

    public static String TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static String TYPE_SUBS = BillingClient.SkuType.SUBS;
}
