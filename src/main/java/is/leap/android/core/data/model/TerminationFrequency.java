/*
 * Holds session and user-dismissal limits read from JSON.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class TerminationFrequency{


	public final int sessionCount;
	public final int dismissedCount;

	public TerminationFrequency(int sessionCount, int dismissedCount){
		this.sessionCount = sessionCount;
		this.dismissedCount = dismissedCount;
	}

	public static TerminationFrequency parse(JSONObject json){
		if(json == null)
			return null;

		// Missing keys become -1, while a null object gives no instance at all.
		int sesCount = json.optInt("nSession", -1);
		int dismissCount = json.optInt("nDismissedByUser", -1);

		return new TerminationFrequency(sesCount, dismissCount);

	}
}
