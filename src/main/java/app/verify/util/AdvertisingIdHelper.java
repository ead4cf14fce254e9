/*
 * Checks whether the Play Store package is installed, and fetches the advertising id from Google
 * Play services on a new thread. isGooglePlayAvailable answers synchronously from the package
 * manager. fetch starts one thread per call and reports only success.
 */
package app.verify.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Google Play on the device: the Play Store app, and the advertising id from Google Play services.
 */
public class AdvertisingIdHelper {

    public interface AdvertisingIdCallback {
        void onAdvertisingIdReceived(String advertisingId);
    }

    /**
     * True when the Play Store app is installed.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks Google Play services for the advertising id off the main thread; the callback runs on
     * that thread, and only when an id was had.
     */
    public static void fetch(final Context context, final AdvertisingIdCallback callback) {
        // A new thread for each call, because getAdvertisingIdInfo blocks and may not run on the
        // main thread. A callback that touches UI must switch threads itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onAdvertisingIdReceived(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    // Any failure, including Play services being absent, is only logged, and only
                    // while Logger is enabled; the callback is never called.
                    Logger.error("AdvertisingIdHelper", "no advertising id: " + e);
                }
            }
        }).start();
    }
}
