package is.leap.android.creator.networking;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkStarter;

public abstract class PermissionUrl {

    /**
     * Uses SdkStarter.sdkVersion as the base URL when the SDK is enabled with an active session;
     * otherwise returns a fixed permissions endpoint.
     */
    public static String getBaseUrl() {

        if (SdkStarter.enabled && SdkStarter.sessionActive) {

            String base = SdkStarter.sdkVersion;
            SdkLog.log("Nimbus - Creator Permission : Router Active : BaseUrl: " + base);
            return base;

        } else {

            return "https://permissions.example/";
        }
    }
}
