package is.leap.android.creator.networking;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkStarter;

public abstract class PermissionUrl {

    /**
     * Uses SdkStarter.permissionBaseUrl as the base URL when the SDK is enabled with an active session;
     * otherwise returns a fixed permissions endpoint.
     */
    public static String getBaseUrl() {

        if (SdkStarter.enabled && SdkStarter.restRouterActive) {

            String base = SdkStarter.permissionBaseUrl;
            SdkLog.log("Nimbus - Creator Permission : Router Active : BaseUrl: " + base);
            return base;

        } else {

            return "https://permissions.example/";
        }
    }
}
