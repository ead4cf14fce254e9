/*
 * Looks the Adjust id up by reflection and returns null whenever any step fails, so callers must
 * accept a null id.
 */
package app.verify.util;

public class AdjustIdProvider {

    /**
     * The Adjust SDK's device id where the app bundles that SDK, else null. It is looked up by
     * reflection, as this library does not ship the SDK.
     */
    public static String getAdjustId() {
        try {
            // getAdid is called as a static method, so the receiver is null.
            return (String) Class.forName("com.adjust.sdk.Adjust").getMethod("getAdid").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
