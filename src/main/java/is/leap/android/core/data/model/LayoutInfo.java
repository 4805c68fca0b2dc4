/*
 * Builds the layout of an assist from JSON, handing the style and dismissAction objects to
 * Style.fromJson and DismissAction.fromJson. getAlignment turns an alignment name into Gravity
 * flags for placing the assist. Any missing part is stored as null, so callers check each field.
 */
package is.leap.android.core.data.model;

import android.view.Gravity;

import is.leap.android.core.Constants;

import org.json.JSONObject;

/**
 * Layout of an assist: its alignment, style and dismiss rules.
 */
public class LayoutInfo {
    public final String alignment;
    public final Style style;
    public final DismissAction dismissAction;

    public LayoutInfo(String alignment, Style style, DismissAction dismissAction) {
        this.alignment = alignment;
        this.style = style;
        this.dismissAction = dismissAction;
    }

    /**
     * A null object gives null, and each optional part is null when its key is missing or not an
     * object.
     */
    public static LayoutInfo build(JSONObject json) {
        if (json == null) return null;
        return new LayoutInfo(json.optString("alignment", null),
                Style.fromJson(json.optJSONObject("style")),
                DismissAction.fromJson(json.optJSONObject("dismissAction")));
    }

    /**
     * Gravity flags for one of the Constants.Alignment values; unknown values centre.
     */
    public static int getAlignment(String alignment) {
        // A null name gives the same CENTER result as an unknown one.
        if (alignment == null) return Gravity.CENTER;
        // String cases match exactly and case-sensitively, and several names share one result; for
        // example, BOTTOM and BOTTOM_CENTER both give BOTTOM | CENTER_HORIZONTAL.
        switch (alignment) {
            case Constants.Alignment.BOTTOM:
            case Constants.Alignment.BOTTOM_CENTER:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case Constants.Alignment.BOTTOM_LEFT:
                // START and END follow the layout direction, so BOTTOM_LEFT lands on the right in
                // a right-to-left layout.
                return Gravity.BOTTOM | Gravity.START;
            case Constants.Alignment.BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.END;
            case Constants.Alignment.TOP:
            case Constants.Alignment.TOP_CENTER:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case Constants.Alignment.TOP_LEFT:
                return Gravity.TOP | Gravity.START;
            case Constants.Alignment.TOP_RIGHT:
                return Gravity.TOP | Gravity.END;
            case Constants.Alignment.LEFT:
            case Constants.Alignment.LEFT_CENTER:
            case Constants.Alignment.START:
                return Gravity.START | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.RIGHT:
            case Constants.Alignment.RIGHT_CENTER:
            case Constants.Alignment.END:
                return Gravity.END | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.VERTICAL:
                // Only vertical centring is set here; no horizontal bits are included.
                return Gravity.CENTER_VERTICAL;
            default:
                return Gravity.CENTER;
        }
    }
}
