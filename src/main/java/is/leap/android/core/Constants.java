/*
 * Shared constants grouped in nested classes by area: priorities, download states, alignment
 * names, experience types, extra property keys and values, script prefixes, visual and action
 * types, and context event names. The class holds no logic, only static final values.
 */
package is.leap.android.core;

public class Constants {
    public static final String ID = "id";

    public static class Priority {
        public static final int DEFAULT = 0;
        /**
         * Values run HIGH -2, MEDIUM -1, DEFAULT 0, so in an ascending sort HIGH comes first and
         * DEFAULT last.
         */
        public static final int HIGH = -2;
        public static final int MEDIUM = -1;
    }

    public static class DownloadStatus {
        /**
         * Only states 0 and 2 are named in this group.
         */
        public static final int STATUS_DOWNLOADED = 2;
        public static final int STATUS_NOT_DOWNLOADED = 0;
    }

    /**
     * Mixes physical sides (left, right) with relative ones (start, end) and combined edge or
     * corner values, each a lowercase string with underscores between parts.
     */
    public static class Alignment {
        public static final String BOTTOM = "bottom";
        public static final String BOTTOM_CENTER = "bottom_center";
        public static final String BOTTOM_LEFT = "bottom_left";
        public static final String BOTTOM_RIGHT = "bottom_right";
        public static final String CENTER = "center";
        public static final String END = "end";
        public static final String LEFT = "left";
        public static final String LEFT_CENTER = "left_center";
        public static final String RIGHT = "right";
        public static final String RIGHT_CENTER = "right_center";
        public static final String START = "start";
        public static final String TOP = "top";
        public static final String TOP_CENTER = "top_center";
        public static final String TOP_LEFT = "top_left";
        public static final String TOP_RIGHT = "top_right";
        public static final String VERTICAL = "vertical";
    }

    /**
     * Experience types as lowercase strings.
     */
    public static class AUIExperienceType {
        public static final String ASSIST = "assist";
        public static final String DISCOVERY = "discovery";
        public static final String FLOW = "flow";
    }

    /**
     * Mixes property keys in camelCase, such as highlightType, with the values those keys take,
     * such as rect, circle, capsule, none, solid or dash_gap.
     */
    public static class ExtraProps {
        public static final String ANIMATE_HIGHLIGHT = "animateHighlight";
        public static final String BEACON_RIPPLE_SIZE = "beaconRippleSize";
        public static final String CAROUSEL_TYPE = "carouselType";
        public static final String DASH_GAP = "dash_gap";
        public static final String DASH_GAP_WITH_CIRCLE = "dash_gap_with_circle";
        public static final String HIGHLIGHT_BG_SHAPE = "highlightBgShape";
        public static final String HIGHLIGHT_CAPSULE_TYPE = "capsule";
        public static final String HIGHLIGHT_CIRCLE_TYPE = "circle";
        public static final String HIGHLIGHT_CONNECTOR_COLOR = "highlightConnectorColor";
        public static final String HIGHLIGHT_CONNECTOR_LENGTH = "highlightConnectorLength";
        public static final String HIGHLIGHT_CONNECTOR_TYPE = "highlightConnectorType";
        public static final String HIGHLIGHT_CORNER_RADIUS = "highlightCornerRadius";
        public static final String HIGHLIGHT_RECT_TYPE = "rect";
        public static final String HIGHLIGHT_TYPE = "highlightType";
        public static final String NONE = "none";
        public static final String SOLID = "solid";
        public static final String SOLID_WITH_CIRCLE = "solid_with_circle";
        /**
         * Held as the string "12", so it must be parsed before it can be used as a number.
         */
        public static final String SPOT_FIXED_CONNECTOR_LENGTH = "12";
        public static final String TOOLTIP_TYPE = "tooltipType";
        /**
         * Upper-case, unlike the other values in this group, so a case-sensitive equals check
         * against a lowercase form does not match.
         */
        public static final String WRAP_TOOLTIP_TYPE = "WRAP";
    }

    public static class JSMaker {
        /**
         * Each value starts with the javascript: URL scheme followed by a bare name, with no
         * parentheses or arguments.
         */
        public static final String JS_FUNCTION_FOCUS_ELEMENT = "javascript:focus";
        public static final String JS_FUNCTION_GET_ASSIST_BOUNDS = "javascript:getAssistBounds";
        public static final String JS_FUNCTION_PERFORM_CLICK = "javascript:click";
    }

    /**
     * Visual types, action types and animation names, all as upper-case strings.
     */
    public static class Visual {
        public static final String ACTION_TYPE_CLICK = "CLICK";
        /**
         * The ANIMATION_SWIPE_* strings equal the VISUAL_TYPE_SWIPE_* ones, so a value alone
         * cannot tell an animation from a visual type.
         */
        public static final String ANIMATION_SWIPE_DOWN = "SWIPE_DOWN";
        public static final String ANIMATION_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String ANIMATION_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String ANIMATION_SWIPE_UP = "SWIPE_UP";
        public static final String VISUAL_TYPE_BEACON = "BEACON";
        public static final String VISUAL_TYPE_BOTTOMUP = "BOTTOMUP";
        public static final String VISUAL_TYPE_CAROUSEL = "CAROUSEL";
        public static final String VISUAL_TYPE_DELIGHT = "DELIGHT";
        public static final String VISUAL_TYPE_DRAWER = "DRAWER";
        public static final String VISUAL_TYPE_FINGER_RIPPLE = "FINGER_RIPPLE";
        public static final String VISUAL_TYPE_FULLSCREEN = "FULLSCREEN";
        public static final String VISUAL_TYPE_HIGHLIGHT_WITH_DESC = "HIGHLIGHT_WITH_DESC";
        public static final String VISUAL_TYPE_LABEL = "LABEL";
        public static final String VISUAL_TYPE_NONE = "NONE";
        public static final String VISUAL_TYPE_NOTIFICATION = "NOTIFICATION";
        public static final String VISUAL_TYPE_PING = "PING";
        public static final String VISUAL_TYPE_POPUP = "POPUP";
        public static final String VISUAL_TYPE_SLIDE_IN = "SLIDE_IN";
        public static final String VISUAL_TYPE_SPOT = "SPOT";
        public static final String VISUAL_TYPE_SWIPE_DOWN = "SWIPE_DOWN";
        public static final String VISUAL_TYPE_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String VISUAL_TYPE_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String VISUAL_TYPE_SWIPE_UP = "SWIPE_UP";
        public static final String VISUAL_TYPE_TOOLTIP = "TOOLTIP";
    }

    /**
     * Context event names as plain strings; most begin with "on".
     */
    public static class LeapContextEvent {
        public static final String CONFIG_UPDATE = "configUpdate";
        public static final String ON_ACTIVITY_WINDOW_DETECTED = "onActivityWindowDetected";
        public static final String ON_ASSIST_DETECTED = "onAssistDetected";
        public static final String ON_ASSIST_NOT_DETECTED = "onAssistNotDetected";
        public static final String ON_LEAP_CONTEXT_NOT_DETECTED = "onLeapContextNotDetected";
        public static final String ON_NON_ACTIVITY_WINDOW_DETECTED = "onNonActivityWindowDetected";
        public static final String ON_PLATFORM_INJECTION_CHANGED = "onPlatformInjectionChanged";
        public static final String RESET = "reset";
        /**
         * Named SUCCESS, but its value is onSuccess.
         */
        public static final String SUCCESS = "onSuccess";
    }
}
