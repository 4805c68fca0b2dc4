package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapAssist extends LeapContext {

	private static final String[] REQUIRED_KEYS = new String[]{"id", "name", "type"};

	public final String type;
	public final TerminationFrequency terminationFrequency;
	public final String localeCode;

	public Instruction instruction;

	public LeapAssist(int id, String name, String type, List<String> nativeIdentifiers,
				  List<String> webIdentifiers, Instruction instruction,
				  int weight, boolean isWeb, Trigger trigger, TaggedEvents taggedEvents,
				  TerminationFrequency terminationFrequency, String localeCode) {
		super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, false, trigger);
		this.type = type;
		this.instruction = instruction;
		this.terminationFrequency = terminationFrequency;
		this.localeCode = localeCode;
	}

	/**
	 * Parses an assist from JSON. Termination frequency is skipped when isOta is set.
	 */
	public static LeapAssist fromJson(JSONObject json, boolean isOta) throws JSONException {

		JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);
		int id = json.getInt("id");
		String name = json.getString("name");
		String type = json.getString("type");
		List<String> nativeIdentifiers = JsonUtils.getStringList(json, "nativeIdentifiers", true);
		List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);

		//At least native or web identifiers must be present. both can be present as well
		if (nativeIdentifiers == null && webIdentifiers == null) {
			throw new JSONException("Invalid Assist Object. Must have a native_identifiers or web_identifiers");
		}

		Instruction instruction = Instruction.fromJson(json.optJSONObject("instruction"), type);

		if (instruction != null) {
			AssistInfo assistInfo = instruction.assistInfo;
			if (assistInfo != null) {


				// Manual-sequence assists always get autoFocus on their AUI.
				if ("MANUAL_SEQUENCE".equals(type))
					assistInfo.autoFocus = true;

				//Add the instruction's identifier to the matching identifier list.
				String instAssistIdentifier = assistInfo.identifier;
				// Adds the instruction's own target identifier so the assist matches where its AUI
				// points, without duplicates.
				if (StringUtils.isNotNullAndNotEmpty(instAssistIdentifier)) {

					//Update the identifiers if a proper identifier is present
					if (assistInfo.isWeb) {
						if (webIdentifiers == null)
							webIdentifiers = new ArrayList<>();

						if (!webIdentifiers.contains(instAssistIdentifier))
							webIdentifiers.add(instAssistIdentifier);
					} else {
						if (nativeIdentifiers == null)
							nativeIdentifiers = new ArrayList<>();
						if (!nativeIdentifiers.contains(instAssistIdentifier))
							nativeIdentifiers.add(instAssistIdentifier);
					}
				}
			}
		}

		//Update the weight. Avoid 0 or negative weights.
		int weight = json.optInt("weight", 1);
		if(weight <= 0){
			weight = 1;
		}

		boolean isWeb = json.optBoolean("isWeb", false);

		Trigger trigger = Trigger.fromJson(json.optJSONObject("trigger"));

		TaggedEvents taggedEvents = TaggedEvents.fromJson(json.optJSONObject(LeapContext.TAGGED_EVENTS));
		
		TerminationFrequency terminationFreq = null;

		//Termination frequency is skipped during Ota List Call
		if(!isOta){
			JSONObject terminationFreqJson = json.optJSONObject("terminationFrequency");
			terminationFreq = TerminationFrequency.parse(terminationFreqJson);
		}
		// localeCode is read last and is mandatory; a missing one throws after all other parsing.
		String localeCode = json.getString("localeCode");
		return new LeapAssist(id, name, type, nativeIdentifiers, webIdentifiers,
				instruction, weight, isWeb, trigger, taggedEvents, terminationFreq, localeCode);
	}
	/***********************
	 * <editor-fold desc="Helper Methods, Setters and Getters">
	 */
	@Override
	public boolean isTriggerReady(){
		return (trigger != null && trigger.isDelayOrInstant());
	}
	/**
	 * True only for sequence or manual-sequence assists whose instruction has an auto-dismiss AUI.
	 */
	public boolean isSequenceReady() {
		//A sequence is ready when its instruction has an auto-dismiss AUI.
		boolean isSequence = isSequence() || isManualSequence();
		boolean hasAutoDismiss = isSequence && instruction != null && instruction.hasAutoDismiss();
		return isSequence && hasAutoDismiss;
	}



	public boolean isSequence() {
		return "SEQUENCE".equals(type);
	}

	public boolean isManualSequence() {
		return "MANUAL_SEQUENCE".equals(type);
	}

	//to know if it is a normal assist
	public boolean isNormal() {
		return "NORMAL".equals(type);
	}

	//</editor-fold>
}
