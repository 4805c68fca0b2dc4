/*
 * Base type shared by discoveries, assists and flow stages, holding identifiers, weight, tagged
 * events, an optional trigger and a download alias. Its helpers answer questions about the trigger
 * and dispatch on the concrete subtype to fetch its instruction or a type name.
 */
package is.leap.android.core.data.model;

import java.util.List;

/**
 * LeapContext is the base class(contract) for Discoveries, Assists and Flow elements.
 * currently they have some common member variables that are shared.
 * The {@link #trigger} used to express their trigger.
 * Triggers are optional.
 */
public class LeapContext {


    public static final String TAGGED_EVENTS = "tagged_events";
    public final String[] key = new String[] {"id", "name"};
    public final List<String> nativeIdentifiers;
    public final List<String> webIdentifiers;
    public final int weight;
    public final boolean isWeb;
    public final int id;
    public final String name;
    private String downloadAlias;
    public boolean checkPoint = false;


    public TaggedEvents taggedEvents;
    public Trigger trigger;

    /**
     * Basic Constructor
     */
    public LeapContext(int id, String name, List<String> nativeIdentifiers, List<String> webIdentifiers,
                       int weight, boolean isWeb, TaggedEvents taggedEvents,
                       boolean checkPoint, Trigger trigger){
        this.id = id;
        this.name = name;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.weight = weight;
        this.isWeb = isWeb;
        this.taggedEvents = taggedEvents;
        this.checkPoint = checkPoint;
        this.trigger = trigger;
    }

    /**
     * Copy Constructor
     */
    public LeapContext(LeapContext leapContext){
        // Copies each field by reference, so the identifier lists, tagged events and trigger are
        // shared with the source object rather than duplicated.
        this.id = leapContext.id;
        this.nativeIdentifiers = leapContext.nativeIdentifiers;
        this.weight = leapContext.weight;
        this.isWeb = leapContext.isWeb;
        this.webIdentifiers = leapContext.webIdentifiers;
        this.name = leapContext.name;
        this.downloadAlias = leapContext.downloadAlias;
        this.taggedEvents = leapContext.taggedEvents;
        this.checkPoint = leapContext.checkPoint;
        this.trigger = leapContext.trigger;
    }

    /**
     * Returns the instruction of a LeapFlowDiscovery, LeapAssist or Stage, and null for any other
     * type or for null input, since instanceof is false for null.
     */
    public static Instruction getInstruction(LeapContext leapContext){
        Instruction instruction = null;
        if(leapContext instanceof LeapFlowDiscovery) {
            instruction = ((LeapFlowDiscovery) leapContext).instruction;
        }
        if(leapContext instanceof LeapAssist) {
            instruction = ((LeapAssist) leapContext).instruction;
        }
        if(leapContext instanceof Stage) {
            instruction = ((Stage) leapContext).instruction;
        }
        return instruction;
    }

    /**
     * Gives "discovery", "assist" or "flow" by subtype, and null for a plain LeapContext.
     */
    public String getTypeName(){
        if(this instanceof LeapFlowDiscovery){
            return "discovery";
        }
        else if(this instanceof LeapAssist){
            return "assist";
        }
        else if(this instanceof Stage){
            return "flow";
        }
        return null;
    }

    public void setDownloadAlias(String alias){
        this.downloadAlias = alias;
    }

    /**
     * True only when a trigger exists and its isShowAui check passes.
     */
    public boolean hasTimedTrigger(){
        return (trigger != null && trigger.isShowAui());
    }

    /**
     * With no trigger the context counts as ready; LeapAssist and LeapFlowDiscovery override this
     * to require a trigger.
     */
    public boolean isTriggerReady(){
        return (trigger == null || trigger.isDelayOrInstant());
    }

    public boolean hasNativeIdentifiers() {
        return (this.nativeIdentifiers != null && !this.nativeIdentifiers.isEmpty());
    }

    //<editor-fold desc="Getters and Setters">
    public String getDownloadAlias(){ return this.downloadAlias; }

    /**
     * Returns -1 when there is no trigger or it is not a delay trigger, otherwise the trigger's
     * delay.
     */
    public long getTriggerDelay(){
        return (trigger != null && trigger.isDelay()) ? trigger.getDelay() : -1;
    }
    //</editor-fold>
}
