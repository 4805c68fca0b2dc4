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

/**
 * Callback contracts between context detection, flow logic and the UI layer.
 */
public interface UIContextContract {
    interface ContextListener {
        boolean isInDiscovery();

        void onLeapContextEvent(String eventName);

        void onPageContext(String pageId, Map<String, String> pageInfo);

        void onInstruction(String flowId, Instruction instruction, String language, String assistType, long endDelay);

        void onConfigFetched(Map<String, List<SoundInfo>> deploymentMap, Map<String, String> pastDeployments, List<LeapLanguage> deploymentLanguageOptions, Map<String, String> actionIdMap);

        void onActivityResume(Activity activity);

        void onActivityPause();

        void onWindowDetected(View dialogView);

        void onWebViewDetected(WebView view);

        void onLeapFlowDiscovery(LeapFlowDiscovery flowDiscovery);

        void downloadConfigSounds(Map<String, List<SoundInfo>> dpSoundInfoMap);

        void resetPastUserExpForProject(int projId);
    }

    /**
     * Events raised by the UI layer back toward flow and analytics logic.
     */
    interface UIListener {
        void onFlowStarted(int projId, boolean isDiscovery);

        void onInstructionVisible(String flowId, Instruction instruction);

        void onInstructionComplete(String flowId, Instruction instruction);

        void onAssistActionTaken(String flowId, Instruction inst, String element);

        /**
         * Ends the current flow from content shown in the assist UI.
         */
        void onEndFlowFromAUI(String content, WebContentAction contentAction);

        void onLeapDisabled(int projId);

        void onDiscoveryOptOut();

        void onAction(String postUrl, Object body);

        void onPreviewConfigReceived(JSONObject dataPayload);

        void onStopClicked();

        void onLanguageSelected(String flowId, String lang);

        /**
         * resultUrl pairs two strings; both are passed through unchanged.
         */
        void onActionTaken(String appName, Pair<String, String> resultUrl);
    }
}
