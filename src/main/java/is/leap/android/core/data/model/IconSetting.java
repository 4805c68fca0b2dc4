/*
 * Holds the display settings of a floating icon, either parsed from JSON by build or filled with
 * defaults by createDefault, and can be copied field by field. enabled and showLanguageOption are
 * never read from JSON; they change only through their setters or a copy.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IconSetting {
    public boolean dismissible;
    public boolean leftAlign;
    public String bgColor;
    public String htmlUrl;
    public List<String> contentUrls;
    private boolean enabled;
    public int iconBottomMargin;
    public Map<String, String> contentFileUriMap = new HashMap<>();

    private boolean showLanguageOption;

    /**
     * Used both by the private default constructor and when the JSON omits "iconBottomMargin".
     */
    public static final int DEFAULT_ICON_BOTTOM_MARGIN = 40;

    private IconSetting() {
        this.dismissible = false;
        this.leftAlign = true;
        this.bgColor = "#FF0000";
        this.htmlUrl = null;
        this.contentUrls = null;
        this.enabled = false;
        this.iconBottomMargin = DEFAULT_ICON_BOTTOM_MARGIN;
    }

    /**
     * With this constructor, enabled and showLanguageOption stay false and contentFileUriMap
     * starts as a new empty map.
     */
    public IconSetting(boolean dismissible, boolean leftAlign, String bgColor, String htmlUrl, List<String> contentUrls, int iconBottomMargin) {
        this.dismissible = dismissible;
        this.leftAlign = leftAlign;
        this.bgColor = bgColor;
        this.htmlUrl = htmlUrl;
        this.contentUrls = contentUrls;
        this.iconBottomMargin = iconBottomMargin;

    }

    /**
     * The copy shares the source's contentUrls list and contentFileUriMap, so changes to either
     * collection show in both objects. A null source leaves every field at its Java default, apart
     * from the empty map, rather than at createDefault's values; for example, leftAlign is false
     * and the margin is 0.
     */
    public IconSetting(IconSetting copy) {
        if (copy == null) return;
        this.dismissible = copy.dismissible;
        this.leftAlign = copy.leftAlign;
        this.bgColor = copy.bgColor;
        this.htmlUrl = copy.htmlUrl;
        this.enabled = copy.enabled;
        this.contentUrls = copy.contentUrls;
        this.iconBottomMargin = copy.iconBottomMargin;
        this.contentFileUriMap = copy.contentFileUriMap;
        this.showLanguageOption = copy.showLanguageOption;
    }

    /**
     * True for null or base64 inline content, where there is no file to download.
     */
    public boolean shouldNotDownloadIcon() {
        return this.htmlUrl == null || this.htmlUrl.startsWith("base64:");
    }

    public static IconSetting build(JSONObject json) throws JSONException {
        // A missing settings object yields the default settings rather than null.
        if (json == null) return createDefault();
        boolean dismissible = json.optBoolean("dismissible");
        // Absent booleans default to false here, unlike createDefault, which sets leftAlign to
        // true.
        boolean leftAlign = json.optBoolean("leftAlign");
        String color = json.optString("bgColor");
        // An absent or empty "bgColor" falls back to the same red as the default.
        if (color.isEmpty()) {
            color = "#FF0000";
        }
        String htmlUrl = json.optString("htmlUrl");
        List<String> contentUrls = JsonUtils.getStringList(json, "contentUrls", true);
        int iconBottomMargin = json.optInt("iconBottomMargin", DEFAULT_ICON_BOTTOM_MARGIN);

        return new IconSetting(dismissible, leftAlign, color, htmlUrl, contentUrls, iconBottomMargin);
    }

    public static IconSetting createDefault() {
        return new IconSetting();
    }

    // **** FLAGS **********************************************

    public boolean isEnable() {
        return enabled;
    }

    public boolean isShowLanguageOption() {
        return showLanguageOption;
    }

    // **** POJO ***********************************************

    public void setEnable(boolean showIcon) {
        this.enabled = showIcon;
    }

    public void setShowLanguageOption(boolean showLanguageOption) {
        this.showLanguageOption = showLanguageOption;
    }
}
