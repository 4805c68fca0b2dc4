/*
 * Holds a base URL and a list of content entries, built either from JSON by parse or by folding
 * several sources into one with merge.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSource {
    public final String baseUrl;
    public final List<String> content;

    public ContentSource(String baseUrl, List<String> content){
        this.baseUrl = baseUrl;
        this.content = content;
    }

    /**
     * Concatenates each source's content in list order and keeps the baseUrl of the last source,
     * so (u1,[a]) and (u2,[b,c]) give (u2,[a,b,c]). Null or empty input gives null.
     */
    public static ContentSource merge(List<ContentSource> sources){
        if(sources == null || sources.isEmpty()){
            return null;
        }

        String baseUrl = null;
        List<String> content = new ArrayList<>();

        for(ContentSource source : sources){
            baseUrl = source.baseUrl;
            content.addAll(source.content);
        }

        return new ContentSource(baseUrl, content);
    }

    public static ContentSource parse(JSONObject json) throws JSONException {
        if(json == null){
            return null;
        }

        String baseUrl = json.getString("baseUrl");
        List<String> content = JsonUtils.getStringList(json, "content", false);
        return new ContentSource(baseUrl, content);
    }
}
