/*
 * Describes one view in a captured view hierarchy: identity, text, state flags, position, bounds
 * and its child nodes. toJson turns a node and, recursively, all its children into nested
 * JSONObjects, so serializing the root yields the whole tree. Keys are snake_case and differ from
 * the field names, for example locationX becomes "location_x_on_screen".
 */
package is.leap.android.creator.model.a;

import android.graphics.Rect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode {

    public ViewNode() {
    }

    public String id;
    public String uuid;
    public String text;
    public String tag;
    public String accessLabel;
    public String contentDesc;
    public String packageName;
    public String className;
    public String scrollContainerId;
    public boolean isChecked;
    public boolean isSelected;
    public boolean isActivated;
    public boolean isFocused;
    public boolean isFocusable;
    public boolean isEnabled;
    public boolean isClickable;
    public boolean isLongClickable;
    public boolean isScrollContainer;
    public int nodeIndex;
    public int locationY;
    public int locationX;
    public float alpha;
    /**
     * bgColor stores a colour in a Rect, with left, top, right and bottom carrying the r, g, b and
     * a channels, as toJson writes them.
     */
    public Rect bounds, clickableBounds, bgColor;
    public boolean isHorizontalScrollView;
    /**
     * Null and empty lists are treated alike: both serialize as an empty "children" array.
     */
    public List<ViewNode> children;
    public String tint;
    public String hint;
    public boolean isWebview;
    public boolean isRecyclerView;
    public boolean isLeapReactNativeScreen;
    public String webChildren;
    public float zIndex;

    /**
     * Recurses into each child, so nesting depth follows the tree depth. A JSONException from any
     * descendant propagates and aborts the whole tree. String fields that are null are dropped by
     * putOpt, while the boolean and numeric fields are always present.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject object = new JSONObject();
        object.putOpt("id", id);
        object.putOpt("uuid", uuid);
        object.putOpt("tag", tag);
        object.putOpt("content_desc", contentDesc);
        object.putOpt("access_label", accessLabel);
        // "bg_color" is always written, as an empty object when bgColor is null, unlike "bounds"
        // and "clickable_bounds".
        JSONObject bgObject = new JSONObject();
        if (bgColor != null) {
            bgObject.putOpt("r", bgColor.left);
            bgObject.putOpt("g", bgColor.top);
            bgObject.putOpt("b", bgColor.right);
            bgObject.putOpt("a", bgColor.bottom);
        }
        object.putOpt("bg_color", bgObject);
        object.putOpt("text", text);
        object.putOpt("package", packageName);
        object.putOpt("class", className);
        object.putOpt("is_selected", isSelected);
        object.putOpt("is_focused", isFocused);
        object.putOpt("is_focusable", isFocusable);
        object.putOpt("is_enabled", isEnabled);
        object.putOpt("is_activated", isActivated);
        object.putOpt("is_scroll_container", isScrollContainer);
        object.putOpt("is_checked", isChecked);
        object.putOpt("is_clickable", isClickable);
        object.putOpt("is_long_clickable", isLongClickable);
        object.putOpt("node_index", nodeIndex);
        object.putOpt("location_y_on_screen", locationY);
        object.putOpt("location_x_on_screen", locationX);
        object.putOpt("alpha", alpha);
        object.putOpt("scrollcontainer_id", scrollContainerId);
        object.putOpt("is_horizontal_scrollview", isHorizontalScrollView);

        JSONArray array = new JSONArray();
        // Children are serialized in list order, so the array index matches the list index.
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++)
                array.put(children.get(i).toJson());
        }

        object.putOpt("children", array);
        JSONObject boundsObject = new JSONObject();
        // The "bounds" key appears only when bounds is set; consumers must handle it being absent.
        // The same holds for "clickable_bounds" below.
        if (bounds != null) {
            boundsObject.putOpt("left", bounds.left);
            boundsObject.putOpt("top", bounds.top);
            boundsObject.putOpt("right", bounds.right);
            boundsObject.putOpt("bottom", bounds.bottom);
            object.putOpt("bounds", boundsObject);
        }
        JSONObject clickableBoundsObject = new JSONObject();
        if (clickableBounds != null) {
            clickableBoundsObject.putOpt("left", clickableBounds.left);
            clickableBoundsObject.putOpt("top", clickableBounds.top);
            clickableBoundsObject.putOpt("right", clickableBounds.right);
            clickableBoundsObject.putOpt("bottom", clickableBounds.bottom);
            object.putOpt("clickable_bounds", clickableBoundsObject);
        }

        object.putOpt("tint", tint);
        object.putOpt("hint", hint);
        object.putOpt("is_webview", isWebview);
        object.putOpt("web_children", webChildren);
        // zIndex is written under the short key "z".
        object.putOpt("z", zIndex);
        object.putOpt("is_recyclerview", isRecyclerView);
        object.putOpt("is_leap_react_native_screen", isLeapReactNativeScreen);
        return object;
    }
}
