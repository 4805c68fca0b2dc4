/*
 * Describes one sound clip parsed from JSON, with its URL suffix, name, optional text and TTS
 * flag; the full URL and local file path are filled in later through the setters.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {


	public static final String URL_NOT_AVAILABLE = "URL_NOT_AVAILABLE";

	public final String postFixUrl;
	public final String name;
	public final String text;

	public final boolean isTTSEnabled;
	public String fileUriPath;//Local file uri of the sound
	public String fullUrl;// Full URL of the sound

	public SoundInfo(String postFixUrl, String name, String text, boolean isTTSEnabled) {
		this.postFixUrl = postFixUrl;
		this.name = name;
		this.text = text;

		this.isTTSEnabled = isTTSEnabled;
	}

	public static SoundInfo parse(JSONObject jsonObject) throws JSONException {
		// The URL_NOT_AVAILABLE default marks a missing url key; both it and the literal string
		// "null" end up as a null postFixUrl.
		String postFixUrl = jsonObject.optString("url", URL_NOT_AVAILABLE);
		// A "null" string or a missing url are treated as null
		if ("null".equals(postFixUrl) || URL_NOT_AVAILABLE.equals(postFixUrl)) {
			postFixUrl = null;
		}
		String name = jsonObject.getString("name");
		String text = JsonUtils.getStringOrNull(jsonObject,"text");
		// TTS stays off unless the key says otherwise.
		boolean isTTSEnabled = jsonObject.optBoolean("isTTSEnabled", false);
		return new SoundInfo(postFixUrl, name, text, isTTSEnabled);
	}

	public void setFileUriPath(String fileUriPath) {
		this.fileUriPath = fileUriPath;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}
}
