/*
 * Models one flow: its id, name, type, per-key text and pages, split into native and web lists.
 * parse reads a flow from JSON and sorts each page by its isWeb flag. The copy constructor gives a
 * new flow whose page lists and Page objects are fresh copies.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flow {
    private static final String[] REQUIRED_KEYS = {"id", "name"};

    public final int id;

    public final String name;

    public final String type;

    public final Map<String, String> flowText;

    /**
     * These fields are not final, so both lists can be replaced. Both are null when the JSON had
     * no pages array.
     */
    public List<Page> nativePages;
    public List<Page> webPages;

    public Flow(int id, String name, String type,
            Map<String, String> flowText, List<Page> nativePages,
            List<Page> webPages) {

        this.id = id;
        this.name = name;
        this.type = type;
        this.flowText = flowText;

        this.nativePages = nativePages;
        this.webPages = webPages;
    }

    /**
     * Copies each non-null page with Page's copy constructor and skips null entries. flowText is
     * shared with the source flow rather than copied, and a null page list stays null in the copy.
     */
    public Flow(Flow flow) {

        this.id = flow.id;
        this.name = flow.name;
        this.type = flow.type;
        this.flowText = flow.flowText;

        List<Page> nativePages = flow.nativePages;
        if (nativePages != null) {
            this.nativePages = new ArrayList<>();
            for (Page nativePage : nativePages) {
                if (nativePage != null) {
                    this.nativePages.add(new Page(nativePage));
                }
            }
        }

        List<Page> webPages = flow.webPages;
        if (webPages != null) {
            this.webPages = new ArrayList<>();
            for (Page webPage : webPages) {
                if (webPage != null) {
                    this.webPages.add(new Page(webPage));
                }
            }
        }
    }

    public static Flow parse(JSONObject flow) throws JSONException {
        JsonUtils.checkMandatoryKeys(flow, REQUIRED_KEYS);

        int id = flow.getInt("id");
        String name = flow.getString("name");
        // optString yields an empty string, not null, when type is absent.
        String type = flow.optString("type");

        // flowText is never null: a missing flowText object leaves this map empty.
        Map<String, String> flowText = new HashMap<>();
        JSONObject flowTextJson = flow.optJSONObject("flowText");
        if (flowTextJson != null) {
            Iterator<String> iterator = flowTextJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = flowTextJson.getString(key);

                flowText.put(key, value);
            }
        }

        List<Page> nativePages = null;
        List<Page> webPages = null;
        JSONArray pagesJson = flow.optJSONArray("pages");
        // Both lists are created only when pages exists, so an empty pages array gives two empty
        // lists rather than null.
        if (pagesJson != null) {
            nativePages = new ArrayList<Page>();
            webPages = new ArrayList<Page>();

            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject page = pagesJson.getJSONObject(i);
                Page pageObject = Page.parse(page);
                if (pageObject.isWeb) {
                    webPages.add(pageObject);
                } else {
                    nativePages.add(pageObject);
                }
            }
        }

        return new Flow(
                id,
                name,
                type,
                flowText,
                nativePages, webPages
        );
    }
}
