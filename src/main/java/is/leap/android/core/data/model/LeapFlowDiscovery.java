/*
 * Models a discovery parsed from JSON by fromJson. Parsing requires native or web identifiers and
 * derives some settings from the instruction and trigger: a PING aui turns on the icon, and an
 * opt-in trigger makes the anchor clickable. The trigger and termination frequencies are read only
 * outside OTA list calls. The flow emptiness checks look up the flow in LeapCoreCache by flowId.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapFlowDiscovery extends LeapContext {

	public static final String SINGLE_FLOW_TRIGGER = "SINGLE_FLOW_TRIGGER";
	public static final String MULTI_FLOW_TRIGGER = "MULTI_FLOW_TRIGGER";

	private static final String[] REQUIRED_KEYS = new String[]{"id", "name", "triggerMode"};

	public final String triggerMode;
	public final boolean autoStart;
	public final FlowTerminationFrequency flowTerminationFrequency;
	public final List<String> localeCodes;
	public final boolean enableIcon;
	public final Integer flowId;
	public final TriggerFrequency triggerFrequency;
	public final boolean hideKeyboard;
	public final LanguageOption languageOption;
	/**
	 * Set after parsing through setContentAUIFileUriMap and null until then.
	 */
	private Map<String, String> contentAUIFileUriMap;

	public Instruction instruction;

	public LeapFlowDiscovery(int id,
							 String name,
							 String triggerMode,
							 List<String> nativeIdentifiers,
							 List<String> webIdentifiers,
							 boolean autoStart,
							 Instruction instruction,
							 FlowTerminationFrequency flowTerminationFrequency,
							 boolean isWeb, Trigger trigger, Integer flowId, int weight,
							 TaggedEvents taggedEvents, TriggerFrequency triggerFrequency,
							 boolean enableIcon, List<String> localeCodes,
							 boolean hideKeyboard, LanguageOption languageOption) {
		super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, false,trigger);

		this.triggerMode = triggerMode;
		this.autoStart = autoStart;
		this.instruction = instruction;
		this.flowTerminationFrequency = flowTerminationFrequency;
		this.flowId = flowId;
		this.triggerFrequency = triggerFrequency;
		this.enableIcon = enableIcon;
		this.localeCodes = localeCodes;
		this.hideKeyboard = hideKeyboard;
		this.languageOption = languageOption;
	}


	/**
	 * Parses a discovery from JSON. Frequencies are skipped when isOta is set.
	 */
	public static LeapFlowDiscovery fromJson(JSONObject json, boolean isOta) throws JSONException {
		JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);
		int id = json.getInt("id");
		String name = json.getString("name");
		String triggerMode = json.getString("triggerMode");

		List<String> nativeIdentifiers = JsonUtils.getStringList(json, "nativeIdentifiers", true);
		List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);
		// Either identifier list may be absent, but not both; such an object is rejected with a
		// JSONException.
		if(nativeIdentifiers == null && webIdentifiers == null)
			throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");

		// Both flags default to false; enableIcon may still be forced on below.
		boolean autoStart = json.optBoolean("autoStart", false);
		boolean enableIcon = json.optBoolean("enableIcon", false);

		Instruction instruction = null;
		JSONObject jsonInst = json.optJSONObject("instruction");
		if(jsonInst != null) {
			// The instruction is always parsed with the MANUAL_SEQUENCE type, whatever the
			// discovery's triggerMode is.
			instruction = Instruction.fromJson(jsonInst, "MANUAL_SEQUENCE");

			//Make enableIcon true if ping type aui is supposed to be shown.
			if (instruction != null
					&& instruction.assistInfo != null
					&& "PING".equals(instruction.assistInfo.type) ){
				enableIcon = true;
			}
		}
		//Get Trigger Frequency
		TriggerFrequency triggerFrequency = null;
		// OTA list calls leave the trigger frequency null, so getTriggerFrequencyType then returns
		// null.
		if(!isOta){
			JSONObject triggerFrequencyJson = json.optJSONObject("triggerFrequency");
			triggerFrequency = TriggerFrequency.fromJson(triggerFrequencyJson);
		}

		boolean isWeb = json.optBoolean("isWeb", false);

		FlowTerminationFrequency flowTerminationFrequency = null;

		//Skipped during Ota list call
		if(!isOta){
			JSONObject terminationFreqJson = json.optJSONObject("flowTerminationFrequency");
			flowTerminationFrequency = FlowTerminationFrequency.fromJson(terminationFreqJson);
		}

		// optInt gives 0 when the key is missing, and the value is boxed, so flowId from this
		// parser is never null.
		Integer flowId = json.optInt("flowId");

		Trigger trigger = Trigger.fromJson(json.optJSONObject("trigger"));

		//Update the weight. Avoid 0 or negative weights.
		int weight = json.optInt("weight", 1);
		// A weight of 0 or -3 in the JSON becomes 1, and a missing weight also defaults to 1.
		if(weight <= 0){
			weight = 1;
		}

		TaggedEvents taggedEvents = TaggedEvents.fromJson(json.optJSONObject(LeapContext.TAGGED_EVENTS));

		List<String> localeCodes = JsonUtils.getStringList(json, "localeCodes", true);

		//An opt-in trigger makes the anchor clickable.
		if (trigger != null && trigger.isOptIn() && instruction != null
				&& instruction.assistInfo != null) {
			// Depends on the trigger parsed above; only an existing instruction with assist info
			// is changed.
			instruction.assistInfo.anchorClickable = true;
		}
		boolean hideKeyboard = json.optBoolean("hideKeyboard", false);

		LanguageOption languageOption = LanguageOption.fromJson(json.optJSONObject("languageOption"));

		return new LeapFlowDiscovery(id, name, triggerMode, nativeIdentifiers, webIdentifiers,
				autoStart, instruction, flowTerminationFrequency,isWeb, trigger, flowId,
				weight, taggedEvents, triggerFrequency, enableIcon, localeCodes, hideKeyboard,
				languageOption);
	}

	/**
	 * Sets the Content Aui FileUriPath map of the discovery context
	 */
	public void setContentAUIFileUriMap(Map<String,String> contentAUIFileUriPathMap){
		this.contentAUIFileUriMap = contentAUIFileUriPathMap;
	}

	/**
	 * A discovery without a parsed instruction counts as invalid.
	 */
	public boolean isValidDiscovery() {
		return instruction != null;
	}

	//<editor-fold desc="Helper Methods">

	@Override
	public boolean isTriggerReady(){
		// Unlike the base class, a missing trigger means not ready.
		return (trigger != null && trigger.isDelayOrInstant());
	}

	@Override
	public boolean hasNativeIdentifiers() {
		return (this.nativeIdentifiers != null && !this.nativeIdentifiers.isEmpty());
	}

	public static boolean isNativeFlowEmpty(LeapFlowDiscovery discovery) {
		// Looks up the cached flow by flowId; a missing flow and a null or empty page list both
		// count as empty.
		Flow flow = LeapCoreCache.getFlow(discovery.flowId);
		return flow == null || flow.nativePages == null || flow.nativePages.isEmpty();
	}

	public static boolean isWebFlowEmpty(LeapFlowDiscovery discovery) {
		// Same lookup as isNativeFlowEmpty, checked against the web pages instead.
		Flow flow = LeapCoreCache.getFlow(discovery.flowId);
		return flow == null || flow.webPages == null || flow.webPages.isEmpty();
	}

	//</editor-fold>

	//<editor-fold desc="Getters and Setters">

	public Map<String,String> getContentAUIFileUriMap(){
		return this.contentAUIFileUriMap;
	}
	public int getSingleFlowId() {
		// -1 marks an absent flow id when the object was built with a null flowId.
		return (flowId == null) ? -1 : flowId;
	}

	public boolean isMultiFlow() {
		// Any triggerMode other than MULTI_FLOW_TRIGGER, including null, reads as not multi-flow.
		return MULTI_FLOW_TRIGGER.equals(triggerMode);
	}

	public String getTriggerFrequencyType(){
		return triggerFrequency == null? null : triggerFrequency.type;
	}
	//</editor-fold>
}
