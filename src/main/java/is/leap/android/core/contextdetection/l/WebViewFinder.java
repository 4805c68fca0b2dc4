/*
 * Looks for a WebView inside a given view for the current activity, using a list of lookup
 * criteria. findWebView considers only entries whose activityName equals the activity's canonical
 * class name. It passes each one to findByWebCriteria, which looks up a view by class name,
 * resource id or tag, and returns the first result that is a WebView.
 */
package is.leap.android.core.contextdetection.l;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.IdParams;

import java.util.List;

public class WebViewFinder {

    /**
     * "className" is handled by ViewFinder.findViewByClassName; unknown types give null.
     * identifier must be non-null, because switching on a null String throws NullPointerException.
     */
    private static View findByWebCriteria(View view, Resources resources, String packageName, IdParams criteria){
        String idType = criteria.identifier;

        if ("className".equals(idType)) {
            return ViewFinder.findViewByClassName(view, criteria.className);
        }

        String resourceId = criteria.rId;
        if("AR_ID".equals(idType)){
            resourceId = criteria.arId;
            packageName = "android";
        }

        switch (idType) {

            case "AR_ID":
            case "R_ID":
                int viewID = resources.getIdentifier(resourceId, "id", packageName);
                return view.findViewById(viewID);

            case "TAG":
                return view.findViewWithTag(criteria.tag);
        }

        return null;
    }

    public static WebView findWebView(String packageName, Activity currentActivity, View targetView,
                                                        Resources resources, List<IdParams> webViewCriteria){

        // get all webViews found in this view.
        if(targetView == null || webViewCriteria == null || webViewCriteria.isEmpty()) {
            return null;
        }

        View foundView;
        String activityName;

        for(IdParams webCriteria: webViewCriteria) {
            activityName = webCriteria.activityName;
            // Entries for other activities are skipped; activityName must be non-null for the
            // comparison.
            if(!activityName.equals(currentActivity.getClass().getCanonicalName())) continue;

            foundView = findByWebCriteria(targetView, resources, packageName, webCriteria);


            // A found view that is not a WebView is ignored, and the next criterion is tried.
            if(foundView instanceof WebView){
                return (WebView) foundView;
            }
        }

        return null;
    }
}
