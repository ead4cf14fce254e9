/*
 * Holds process-wide, unsynchronized static values. Every field is null until assigned; the
 * example and tests set inAppUrl and subsUrl from a running VerifyServer before verifying.
 */
package app.verify.device;

/**
 * The device and app values sent with each order verification. The app sets the two
 * verification server URLs.
 */
public class DeviceInfo {
    public static String platform;
    public static String language;
    public static String country;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String appVersion;
    public static String gaid;
    /** The verification server's URL for in-app products. */
    public static String inAppUrl;
    /** The verification server's URL for subscriptions. */
    public static String subsUrl;
}
