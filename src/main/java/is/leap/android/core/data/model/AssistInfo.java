/*
 * Describes one assist, built from a JSON object by fromJson or built directly for the
 * language-option bottom sheet. It also has helpers that classify the assist and resolve its HTML
 * location. fromJson requires only "type"; every other key falls back to org.json opt defaults,
 * and SPOT assists get fixed highlight props. Every field is final except anchorClickable and
 * autoFocus.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistInfo {
    public final String type;
    public final String identifier;
    public final boolean isWeb;
    public final LayoutInfo layoutInfo;
    public final String htmlUrl;
    public final List<String> contentUrls;
    public final boolean highlightAnchor;
    public final ExtraProps extraProps;
    public final long autoDismissDelay;
    public final String accessibilityText;
    public final boolean enableHardwareAcceleration;
    /**
     * Determines whether clicking the anchor is allowed
     * while displaying the assist.
     */
    public boolean anchorClickable;
    /**
     * fromJson derives this as highlightAnchor && anchorClickable; the short constructor leaves
     * both at false.
     */
    public boolean autoFocus;

    public AssistInfo(String type, boolean anchorClickable, String identifier, boolean isWeb,
                      boolean autoFocus, LayoutInfo layoutInfo, boolean highlightAnchor,
                      String htmlUrl, List<String> contentUrls, ExtraProps extraProps,
                      long autoDismissDelay, String accessibilityText,
                      boolean enableHardwareAcceleration) {
        this.type = type;
        this.anchorClickable = anchorClickable;
        this.identifier = identifier;
        this.isWeb = isWeb;
        this.autoFocus = autoFocus;
        this.layoutInfo = layoutInfo;
        this.highlightAnchor = highlightAnchor;
        this.htmlUrl = htmlUrl;
        this.contentUrls = contentUrls;
        this.extraProps = extraProps;
        this.autoDismissDelay = autoDismissDelay;
        this.accessibilityText = accessibilityText;
        this.enableHardwareAcceleration = enableHardwareAcceleration;
    }

     /**
      * Used for built-in assists: no identifier, no extra props, not web and no highlight. Its
      * autoDismissDelay of -1 means Instruction.hasAutoDismiss is false. anchorClickable and
      * autoFocus keep Java's default of false.
      */
     public AssistInfo(String type, LayoutInfo layoutInfo, String htmlUrl, String accessibilityText) {
        this.type = type;
        this.identifier = "";
        this.isWeb = false;
        this.layoutInfo = layoutInfo;
        this.htmlUrl = htmlUrl;
        this.contentUrls = null;
        this.highlightAnchor = false;
        this.extraProps = null;
        this.autoDismissDelay = -1;
        this.accessibilityText = accessibilityText;
        this.enableHardwareAcceleration = false;
    }

    // *********** JSON Factory Methods **********

    private static final String[] REQUIRED_KEYS = {
            "type"
    };

    public static AssistInfo fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;
        // Throws before any parsing when "type" is absent; the optX reads below return defaults
        // for missing keys instead of throwing.
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);
        String type = json.getString("type");
        /** @see AssistInfo#identifier */
        String identifier = json.optString("identifier");
        /** @see AssistInfo#anchorClickable */
        boolean anchorClickable = json.optBoolean("highlightClickable");
        /** @see AssistInfo#isWeb */
        boolean isWeb = json.optBoolean("isWeb", false);
        /** @see AssistInfo#layoutInfo */
        LayoutInfo layoutInfo = LayoutInfo.build(json.optJSONObject("layoutInfo"));
        /** @see AssistInfo#htmlUrl */
        String htmlUrl = json.optString("htmlUrl");
        /** @see AssistInfo#contentUrls */
        List<String> contentUrls = JsonUtils.getStringList(json, "contentUrls", true);

        /** @see AssistInfo#highlightAnchor */
        boolean highlightAnchor = json.optBoolean("highlightAnchor", false);

        /** @see AssistInfo#extraProps */
        ExtraProps extraProps = ExtraProps.build(json.optJSONObject("extraProps"));
        // -1 when absent. Any value of 0 or more, including 0, counts as an auto-dismiss delay in
        // Instruction.
        long autoDismissDelay = json.optLong("autoDismissDelay", -1);

        // A SPOT assist always ends up with these three props, overwriting any values sent in the
        // JSON; for example, a highlightBgShape of "square" becomes "circle". The parsed map is
        // changed in place and then wrapped in a new ExtraProps.
        if ("SPOT".equals(type)) {
            if (extraProps == null) {
                extraProps = new ExtraProps(withSpotDefaults(null));
            } else {
                extraProps = new ExtraProps(withSpotDefaults(extraProps.props));
            }
        }

        /** @see AssistInfo#autoFocus */
        boolean autoFocus = highlightAnchor && anchorClickable;
        /** @see AssistInfo#accessibilityText */
        String accessibilityText = json.optString("accessibilityText");
        boolean enableHardwareAcceleration = json.optBoolean("enableHardwareAcceleration");
        return new AssistInfo(
                type, anchorClickable, identifier, isWeb, autoFocus,
                layoutInfo, highlightAnchor, htmlUrl, contentUrls, extraProps, autoDismissDelay, accessibilityText,
                enableHardwareAcceleration);
    }

    /**
     * Returns a `Map<String, String>` with spot defaults set for it's keys
     * @param props provided `HashMap<String, String>`. If `NULL` a new `HashMap<String, String>` is returned
     */
    private static Map<String, String> withSpotDefaults(Map<String, String> props) {
        // Changes and returns the given map instead of copying it.
        if (props == null) {
            props = new HashMap<>();
        }
        props.put("highlightBgShape", "circle");
        props.put("highlightConnectorType", "none");
        props.put("highlightConnectorLength", "12");

        return props;
    }

    /**
     * Base64 inline content and bundled asset paths are returned as they are. Anything else is
     * treated as relative to the base URL, so "a/b.html" becomes LeapCoreCache.baseUrl +
     * "a/b.html", and an empty string becomes the base URL alone.
     */
    public static String getHtmlUrl(String htmlUrl) {
        if (htmlUrl == null) {
            return null;
        } else if (htmlUrl.startsWith("base64:") || htmlUrl.startsWith("file:///android_asset")) {
            return htmlUrl;
        } else {
            return LeapCoreCache.baseUrl + htmlUrl;
        }
    }

    /**
     * Returns false for the dialog types (popup, bottom-up, fullscreen, drawer), true otherwise.
     */
    public boolean isNotDialogType() {
        // Matches exact uppercase type strings, so any other value, such as "SPOT" or "CLICK",
        // counts as non-dialog.
        switch (type) {
            case "POPUP":
            case "BOTTOMUP":
            case "FULLSCREEN":
            case "DRAWER": {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * True for null as well as for content starting with "base64:".
     */
    public boolean isInlineHtml() {
        return htmlUrl == null || htmlUrl.startsWith("base64:");
    }

    // **** FACTORY METHODS ***********************************************************************

    /**
     * Builds a bottom-up AssistInfo for the language option.
     *
     * @param htmlUrl       the html content / file path
     * @param accessibilityText title text to read for a11y
     */
    public static AssistInfo getLanguageOptionAssistInfo(String htmlUrl, String accessibilityText) {
        Style style = new Style();
        // Caps Style.maxHeight at 0.80; the layout is placed at "bottom" with a default
        // DismissAction.
        style.maxHeight = 0.80f;
        return new AssistInfo(
                "BOTTOMUP",
                new LayoutInfo(
                        "bottom",
                        style,
                        new DismissAction()
                ),
                htmlUrl, accessibilityText
        );
    }

    /* =======================================================
     * Dismiss Actions
     */

    public boolean isDismissibleOnAnchorClick() {
        // This check and isOutsideDismissible both return false whenever layoutInfo or its
        // dismissAction is missing.
        if (layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.onAnchorClick) {
            return true;
        }
        return false;
    }

    public boolean isOutsideDismissible() {
        if (layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.outsideClick) {
            return true;
        }
        return false;
    }

}
