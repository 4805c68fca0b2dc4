/*
 * Parses an action message from an assist's web content and answers what it asks for: a language
 * choice, an opt-in or a dismissal. Absent fields keep their defaults, with flowOpted at -1 and
 * the strings at null.
 */
package is.leap.android.core.data.model;

import android.util.Pair;

import org.json.JSONObject;

/**
 * An action posted by the web content of an assist.
 */
public class WebContentAction {
    public final String actionName;
    public boolean dismissAction;
    public boolean endFlow;
    public String localeCode;
    public int flowOpted = -1;
    public String actionEvent;
    public String actionValue;

    public WebContentAction(String actionName) {
        this.actionName = actionName;
    }

    public static WebContentAction build(JSONObject json) {
        if (json == null) return null;
        WebContentAction action = new WebContentAction(json.optString("action", null));
        action.dismissAction = json.optBoolean("dismissAction");
        action.endFlow = json.optBoolean("endFlow");
        action.localeCode = json.optString("localeCode", null);
        action.flowOpted = json.optInt("flowOpted", -1);
        // When actionEvent is absent, the action name stands in; for example, {"action":"optIn"}
        // gives the pair ("optIn", null).
        action.actionEvent = json.optString("actionEvent", action.actionName);
        action.actionValue = json.optString("actionValue", null);
        return action;
    }

    public boolean isLanguageSelected() {
        return localeCode != null;
    }

    public boolean isOptIn() {
        // Any flowOpted value present in the JSON counts as an opt-in, as does an action named
        // optIn even when flowOpted is absent.
        return flowOpted != -1 || "optIn".equals(actionName);
    }

    public boolean isDismissed() {
        return dismissAction;
    }

    public Pair<String, String> getActionEventAndValuePair() {
        // Covers actions made with the constructor alone, whose actionEvent is still null.
        return new Pair<>(actionEvent == null ? actionName : actionEvent, actionValue);
    }
}
