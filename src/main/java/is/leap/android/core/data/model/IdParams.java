package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the target and its identifying parameters. At least one of rId, arId,
 * tag or className must be present. url is optional.
 *
 * Equality skips any parameter that is null on this instance.
 */
public class IdParams {
	public final String activityName;
	public final String rId;
	public final String arId;
	public final String tag;
	public final String className;
	public final String url;

	//Computed from the id parameters.
	public final String identifier;

	public IdParams(String activityName, String rId, String arId, String tag, String className, String url,
					String identifier) {
		this.activityName = activityName;
		this.rId = rId;
		this.arId = arId;
		this.tag = tag;
		this.className = className;
		this.url = url;
		this.identifier = identifier;
	}

	//Parses the id params. Returns null for a null object, throws if params are invalid
	public static IdParams parse(JSONObject jsonObject) throws JSONException {
		if(jsonObject == null)
			return null;

		String activityName = jsonObject.getString("activityName");
		String rId = JsonUtils.getStringOrNull(jsonObject,"R_ID");
		String aId = JsonUtils.getStringOrNull(jsonObject,"AR_ID");
		String tag = JsonUtils.getStringOrNull(jsonObject,"TAG");
		String className = JsonUtils.getStringOrNull(jsonObject,"className");
		String url = JsonUtils.getStringOrNull(jsonObject,"url");

		//Validate All Mandatory Fields
		if(tag == null
		   && rId == null
		   && aId == null
		   && className == null){
			throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or className");
		}

		String identifier = NativeIdParams.identifierType(rId, aId, tag, null, className);
		return new IdParams(activityName, rId, aId, tag, className, url, identifier);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Casts without a type check, so a non-IdParams argument throws ClassCastException.
		IdParams idParams = (IdParams) obj;

		if (this.activityName != null && !this.activityName.equals(idParams.activityName)) {
			return false;
		}
		if (this.className != null && !this.className.equals(idParams.className)) {
			return false;
		}
		if (this.arId != null && !this.arId.equals(idParams.arId)) {
			return false;
		}
		if (this.rId != null && !this.rId.equals(idParams.rId)) {
			return false;
		}
		if (this.tag != null && !this.tag.equals(idParams.tag)) {
			return false;
		}
		if (this.url != null && !this.url.equals(idParams.url)) {
			return false;
		}
		return true;
	}
}
