/*
 * A flow page built on LeapContext that adds a previous-page link and stages split into native and
 * web lists. parse checks id, name and the identifier lists, puts every stage into one list
 * according to the page-level isWeb flag, and normalises the weight. The copy constructor copies
 * the stage lists.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.List;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page extends LeapContext {
    private static final String[] REQUIRED_KEYS = {"id", "name"};

    public final Integer prevId;
    public final Boolean mustHavePrevPage;
    public final List<Stage> nativeStages;
    public final List<Stage> webStages;

    public Page(int id, String name, Integer prevId, Boolean mustHavePrevPage,
            List<String> webIdentifiers,
            List<String> nativeIdentifiers,
            List<Stage> nativeStages, List<Stage> webStages,
            int weight,
            boolean isWeb, TaggedEvents events,
            boolean checkpoint) {

        // LeapContext takes native identifiers before web ones, the reverse of this constructor's
        // parameter order. Its last argument is passed as null.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, events, checkpoint, null);

        this.prevId = prevId;
        this.mustHavePrevPage = mustHavePrevPage;

        this.nativeStages = nativeStages;
        this.webStages = webStages;
    }

    public Page(Page page) {
        super(page);

        this.prevId = page.prevId;
        this.mustHavePrevPage = page.mustHavePrevPage;

        // These are new lists holding the same Stage objects, so editing a stage affects both
        // pages.
        this.nativeStages = page.nativeStages != null ? new ArrayList<>(page.nativeStages) : null;
        this.webStages = page.webStages != null ? new ArrayList<>(page.webStages) : null;
    }

    @Override
    public boolean hasNativeIdentifiers() {
        // True only for a non-null, non-empty inherited nativeIdentifiers list.
        return nativeIdentifiers != null && nativeIdentifiers.size() > 0;
    }

    public static Page parse(JSONObject page) throws JSONException {
        JsonUtils.checkMandatoryKeys(page, REQUIRED_KEYS);

        int id = page.getInt("id");
        String name = page.getString("name");

        Integer prevId = JsonUtils.getIntegerOrNull(page, "prevId");
        Boolean mustHavePrevPage = JsonUtils.getBooleanOrNull(page,
                "mustHavePrevPage");

        List<String> webIdentifiers = JsonUtils.getStringList(page, "webIdentifiers", true);
        List<String> nativeIdentifiers = JsonUtils.getStringList(page, "nativeIdentifiers", true);

        // checks
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Page Object. Must have a native_identifiers or web_identifiers");
        }

        List<Stage> nativeStages = null;
        List<Stage> webStages = null;
        JSONArray stagesJ = page.optJSONArray("stages");
        boolean isWeb = page.optBoolean("isWeb", false);

        if (stagesJ != null) {
            nativeStages = new ArrayList<>();
            webStages = new ArrayList<>();
            for (int i = 0; i < stagesJ.length(); i++) {
                JSONObject stageObject = stagesJ.getJSONObject(i);
                // isWeb is read once per page, so all stages of a page land in the same list and
                // the other stays empty. Both lists are null when stages is absent.
                Stage stage = Stage.fromJson(stageObject, isWeb);
                if (isWeb) {
                    webStages.add(stage);
                } else {
                    nativeStages.add(stage);
                }
            }
        }

        // by default, the weight is 1 (if not provided)
        int weight = page.optInt("weight", 1);
        // Zero or negative weights become 1: weight 0 or -3 becomes 1, while weight 4 stays 4.
        if (weight <= 0)
            weight = 1;

        boolean checkpoint = page.optBoolean("checkpoint", false);

        // Events are passed as null for every page built by parse.
        return new Page(
                id,
                name,
                prevId,
                mustHavePrevPage,
                webIdentifiers,
                nativeIdentifiers,
                nativeStages,
                webStages,
                weight,
                isWeb,
                null,
                checkpoint
        );
    }
}
