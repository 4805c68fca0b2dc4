/*
 * Declares the two callback contracts between context detection and the UI layer. ContextListener
 * receives what detection and config loading find: page contexts, instructions, activity
 * lifecycle, windows, web views and flow discoveries. UIListener receives what the user and the
 * shown assists do: flow starts, instruction visibility and completion, actions, opt-outs and
 * language changes. Only the signatures are declared here.
 */
package is.leap.android.core.contract;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface UIContextContract {
    /**
     * isInDiscovery is the only query here; every other member is a void notification.
     */
    interface ContextListener {
        boolean isInDiscovery();

        void onLeapContextEvent(String eventName);

        void onPageContext(String pageAlias, Map<String, String> downloadUrls);

        void onInstruction(String downloadAlias, Instruction instruction, String contextType, String locale, long triggerDelay);

        /**
         * Sounds arrive grouped in lists under each string key, while remote URLs and assets
         * arrive as flat string-to-string maps, and the languages come as a list, all in one call.
         */
        void onConfigFetched(Map<String, List<SoundInfo>> soundsMap, Map<String, String> remoteUrlMap, List<LeapLanguage> languages, Map<String, String> assetMap);

        void onActivityResume(Activity activity);

        void onActivityPause();

        void onWindowDetected(View dialogView);

        void onWebViewDetected(WebView view);

        void onLeapFlowDiscovery(LeapFlowDiscovery flowDiscovery);

        void downloadConfigSounds(Map<String, List<SoundInfo>> soundsMap);

        void resetPastUserExpForProject(int discoveryId);
    }

    /**
     * Each member reports an event after it happens and returns nothing, so the caller gets no
     * answer back through this interface.
     */
    interface UIListener {
        void onFlowStarted(int flowId, boolean isNestedFlow);

        void onInstructionVisible(String contextType, Instruction instruction);

        void onInstructionComplete(String contextType, Instruction instruction);

        void onAssistActionTaken(String contextType, Instruction instruction, String actionName);

        void onEndFlowFromAUI(String contextType, WebContentAction webContentAction);

        void onLeapDisabled(int discoveryId);

        void onDiscoveryOptOut();

        void onAction(String eventName, Object data);

        void onPreviewConfigReceived(JSONObject dataPayload);

        void onStopClicked();

        /**
         * Both the previous and the newly chosen language are passed, so an implementation can
         * compare them without keeping its own record.
         */
        void onLanguageSelected(String previousLanguage, String language);

        /**
         * actionEventAndValue pairs two strings; both are passed through unchanged.
         */
        void onActionTaken(String contextType, Pair<String, String> actionEventAndValue);
    }
}
