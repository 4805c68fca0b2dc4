/*
 * Holds a snapshot of the device and the host app, and converts it to and from a JSONObject.
 * getJSON writes every field under a fixed key, and getObject reads the same keys back into a new
 * instance. Most keys are camelCase, but pairingTime and appPackage use "pairing_time" and
 * "app_package"; both methods must keep the same spelling or the value is lost on a round trip. A
 * null string written by getJSON comes back from getObject as an empty string, because putOpt
 * skips nulls and optString fills absent keys with "".
 */
package is.leap.android.creator.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStat {

    /**
     * Written and read under the key "end", the same text as END.
     */
    public boolean end;
    public String osVersion;
    public boolean discoveryState;
    public String device;
    public String product;
    public int screenWidth;
    public int screenHeight;
    public String firstInstalled;
    public String lastUpdated;
    public String versionName;
    public String versionCode;
    public String error;
    public String apiLevel;
    public String model;
    public String manufacturer;
    public String appPackage;
    public String appVersionName;
    public String appVersionCode;
    /**
     * Serialized as "pairing_time", not "pairingTime", in both directions.
     */
    public String pairingTime;
    public String build;

    public static final String END = "end";

    /**
     * The order is versionCode before versionName and appVersionCode before appVersionName, unlike
     * the field order. Most adjacent parameters are Strings, so swapped arguments still compile
     * and silently land in the wrong fields; getObject passes them in exactly this order.
     */
    public DeviceStat(String osVersion, String device, String product, int screenWidth, int screenHeight,
                      String firstInstalled, String lastUpdated, String versionCode, String versionName,
                      String error, boolean discoveryState, String apiLevel, String model, String manufacturer, String pairingTime, String build,
                      boolean end, String appPackage, String appVersionCode, String appVersionName) {

        this.osVersion = osVersion;
        this.device = device;
        this.product = product;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.firstInstalled = firstInstalled;
        this.lastUpdated = lastUpdated;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.error = error;
        this.discoveryState = discoveryState;
        this.apiLevel = apiLevel;
        this.model = model;
        this.manufacturer = manufacturer;
        this.pairingTime = pairingTime;
        this.build = build;
        this.end = end;
        this.appPackage = appPackage;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;

    }

    public DeviceStat() {}

    /**
     * A null argument gives null rather than an empty object. String fields that are null are
     * omitted by putOpt, while the int and boolean fields are always written, for example
     * "screenWidth":0 when unset.
     */
    public static JSONObject getJSON(DeviceStat deviceStat) throws JSONException {

        if(deviceStat==null)
            return null;

        JSONObject object = new JSONObject();

        object.putOpt("osVersion",deviceStat.osVersion);
        object.putOpt("discoveryState",deviceStat.discoveryState);
        object.putOpt("device",deviceStat.device);
        object.putOpt("product",deviceStat.product);
        object.putOpt("screenWidth",deviceStat.screenWidth);
        object.putOpt("screenHeight",deviceStat.screenHeight);
        object.putOpt("firstInstalled",deviceStat.firstInstalled);
        object.putOpt("lastUpdated",deviceStat.lastUpdated);
        object.putOpt("versionCode",deviceStat.versionCode);
        object.putOpt("versionName",deviceStat.versionName);
        object.putOpt("error",deviceStat.error);
        object.putOpt("apiLevel",deviceStat.apiLevel);
        object.putOpt("model",deviceStat.model);
        object.putOpt("manufacturer",deviceStat.manufacturer);
        object.putOpt("pairing_time",deviceStat.pairingTime);
        object.putOpt("build",deviceStat.build);
        object.putOpt("end",deviceStat.end);
        object.putOpt("app_package",deviceStat.appPackage);
        object.putOpt("appVersionName",deviceStat.appVersionName);
        object.putOpt("appVersionCode",deviceStat.appVersionCode);

        return object;
    }

    /**
     * Builds and returns a new DeviceStat from jsonObject; the fields of the instance it is called
     * on are neither read nor changed.
     */
    public DeviceStat getObject(JSONObject jsonObject) {


        // For a missing key, optString returns "", so absent strings become empty strings rather
        // than null.
        String osVersion = jsonObject.optString("osVersion");
        String device = jsonObject.optString("device");
        String product = jsonObject.optString("product");
        // A missing or non-numeric value gives 0; the booleans below default to false in the same
        // way.
        int screenHeight = jsonObject.optInt("screenHeight");
        int screenWidth = jsonObject.optInt("screenWidth");
        String firstInstalled = jsonObject.optString("firstInstalled");
        String lastUpdated = jsonObject.optString("lastUpdated");
        String versionCode = jsonObject.optString("versionCode");
        String versionName = jsonObject.optString("versionName");
        String error = jsonObject.optString("error");
        boolean discoveryState = jsonObject.optBoolean("discoveryState");
        String apiLevel = jsonObject.optString("apiLevel");
        String model = jsonObject.optString("model");
        String manufacturer = jsonObject.optString("manufacturer");
        String pairingTime = jsonObject.optString("pairing_time");
        String build = jsonObject.optString("build");
        boolean end = jsonObject.optBoolean("end");
        String appPackage = jsonObject.optString("app_package");
        String appVersionName = jsonObject.optString("appVersionName");
        String appVersionCode = jsonObject.optString("appVersionCode");

        return new DeviceStat(osVersion,device,product,screenWidth,screenHeight,firstInstalled,lastUpdated,
                versionCode,versionName,error,discoveryState,apiLevel,model,
                manufacturer,pairingTime,build,end,appPackage,appVersionCode,appVersionName);
    }
}
