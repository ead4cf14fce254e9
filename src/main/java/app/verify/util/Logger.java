/*
 * Forwards to android.util.Log only while a static flag is on. The flag starts false, so nothing
 * is written until setEnabled(true).
 */
package app.verify.util;

import android.util.Log;

/**
 * The library's log, written to {@link Log} only while enabled.
 */
public class Logger {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
