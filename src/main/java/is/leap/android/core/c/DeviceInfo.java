package is.leap.android.core.c;

/**
 * Facts about the device and the host app, sent with requests and crash events.
 */
public class DeviceInfo {
    /**
     * Every value is a string, numeric ones such as apiLevel and versionCode included.
     */
    public String device;
    public String apiLevel;
    public String osVersion;
    public String manufacturer;
    public String product;
    public String versionName;
    public String versionCode;
    public String firstInstalled;
    public String lastUpdated;
}
