// Stand-in for Google Play services' advertising id client (see README). The real client binds to
// the Google Play services app on the device, which Robolectric has not got: this one answers
// while that app (com.google.android.gms) is installed, with one id for the device.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_ID = UUID.randomUUID().toString();

    /**
     * Accepts main-thread calls, whereas the real client throws IllegalStateException when called
     * on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services is not installed", e);
        }
        return new Info(DEVICE_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
