/*
 * Parses one stage of a flow from JSON into a LeapContext subclass that carries a type, an
 * instruction, a frequency and a success flag. fromJson first reads the required id, name and
 * type, then the identifier lists. The instruction's assist info may then add its identifier to
 * the web or native list, and only after that is at least one list required. Remaining optional
 * fields get defaults, and the type string later decides whether the stage counts as a sequence or
 * a manual sequence.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stage extends LeapContext {

    /**
     * These keys are checked up front; the identifier lists are validated separately, further
     * down.
     */
    private static final String[] requiredKeys = new String[]{"id", "name", "type"};

    public final Instruction instruction;
    public final boolean successful;
    public final String type;
    public final DiscoveryFrequency frequency;

    public Stage(int id, String name, String type, DiscoveryFrequency frequency, List<String> nativeIdentifiers,
                  List<String> webIdentifiers, Instruction instruction,
                  boolean successful, int weight, boolean logTraversal, TaggedEvents taggedEvents,
                  boolean enableLogTraversalOnLeapdrop, Trigger trigger) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, logTraversal, taggedEvents, enableLogTraversalOnLeapdrop, trigger);
        this.type = type;
        this.frequency = frequency;
        this.instruction = instruction;
        this.successful = successful;
    }

    /**
     * logTraversal comes from the caller rather than the JSON and is passed straight to the
     * superclass.
     */
    public static Stage fromJson(JSONObject json, boolean logTraversal) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredKeys);

        // Parse the required fields
        int id = json.getInt("id");
        String name = json.getString("name");
        String type = json.getString("type");

        // Parse at least one of the required fields
        List<String> androidIdentifiers = JsonUtils.getStringList(json, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);

        JSONObject instructionJson = json.optJSONObject("instruction");
        Instruction instruction = Instruction.fromJson(instructionJson, type);
        if (instruction != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo != null) {
                // For manual sequence stages autoFocus is set to true on the parsed AssistInfo,
                // whatever value was parsed.
                if ("MANUAL_SEQUENCE".equals(type)) {
                    assistInfo.autoFocus = true;
                }

                String identifier = assistInfo.identifier;
                if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                    // isWeb decides which list receives the identifier. The list is created if the
                    // JSON gave none, and duplicates are skipped; for example, web identifier "a"
                    // with no webIdentifiers yields the list ["a"].
                    if (assistInfo.isWeb) {
                        if (webIdentifiers == null) {
                            webIdentifiers = new ArrayList<>();
                        }
                        if (!webIdentifiers.contains(identifier)) {
                            webIdentifiers.add(identifier);
                        }
                    } else {
                        if (androidIdentifiers == null) {
                            androidIdentifiers = new ArrayList<>();
                        }
                        if (!androidIdentifiers.contains(identifier)) {
                            androidIdentifiers.add(identifier);
                        }
                    }
                }
            }
        }
        // Checked after the instruction is read, so an assist identifier alone can supply a list.
        if ((androidIdentifiers == null) && (webIdentifiers == null)) {
            throw new JSONException("Invalid Stage Object. Must have a native_identifiers or web_identifiers");
        }

        // A missing isSuccess reads as false.
        boolean isSuccessful = json.optBoolean("isSuccess");

        int weight = json.optInt("weight", 1);
        // Zero or negative weights are clamped to 1, and a missing weight also becomes 1; for
        // example, -3 becomes 1 while 5 stays 5.
        if (weight <= 0) {
            weight = 1;
        }

        JSONObject frequencyObject = json.optJSONObject("frequency");
        DiscoveryFrequency frequency = DiscoveryFrequency.fromJson(frequencyObject);

        JSONObject taggedEventsJson = json.optJSONObject("tagged_events");
        TaggedEvents taggedEvents = TaggedEvents.fromJson(taggedEventsJson);

        // The JSON key checkpoint feeds the enableLogTraversalOnLeapdrop flag, which defaults to
        // false.
        boolean enableLogTraversalOnLeapdrop = json.optBoolean("checkpoint", false);
        JSONObject triggerJson = json.optJSONObject("trigger");
        Trigger trigger = Trigger.fromJson(triggerJson);
        return new Stage(id, name, type, frequency, androidIdentifiers, webIdentifiers, instruction, isSuccessful,
                weight, logTraversal, taggedEvents, enableLogTraversalOnLeapdrop, trigger);
    }

    /**
     * True only when the inherited native identifier list is non-null and has at least one entry.
     */
    @Override
    public boolean hasNativeIdentifiers() {
        return nativeIdentifiers != null && nativeIdentifiers.size() > 0;
    }

    /**
     * Only SEQUENCE and MANUAL_SEQUENCE stages can count as assisted, and then only when the
     * instruction exists and reports auto dismiss; any other type gives false.
     */
    public boolean hasAssistedInstruction() {
        if (isSequence() || isManualSequence()) {
            return instruction != null && instruction.hasAutoDismiss();
        }
        return false;
    }

    public boolean isSequence() {
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }
}
