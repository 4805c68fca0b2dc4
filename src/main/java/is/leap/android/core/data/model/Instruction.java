/*
 * Represents one step of a flow: a sound name and an optional assist parsed from JSON, along with
 * per-language sound info, downloaded content URIs and weak links to the on-screen views found for
 * it. fromJson sets the dismiss flags from the sequence type and the assist's auto-dismiss delay,
 * and gives every parse a fresh random id. The view links are weak references, so an Instruction
 * does not keep those views alive.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction {
    public final String soundName;
    public final AssistInfo assistInfo;

    /*--------------------------------------------------------*
     * Flags
     *--------------------------------------------------------*/

    /**
     * When {@code True}, The current instruction can be auto dismissed.
     * When {@code False}, it need to be manually dismissed.
     */
    public final boolean dismissible;
    /**
     * Set for manual sequences whose {@link Instruction#assistInfo (assistInfo)}
     * has an auto-dismiss delay.
     * @see #hasAutoDismiss()
     * @see AssistInfo#autoDismissDelay
     */
    public final boolean dismissibleOnUserInput;

    /*--------------------------------------------------------*/

    public Map<String, SoundInfo> soundInfoMap = new HashMap<>();
    /**
     * setContentFileUriMap replaces this whole map rather than merging into it.
     */
    public Map<String, String> contentFileUriMap = new HashMap<>();
    public final String uniqueId;
    /**
     * Each of these references is null until its matching setter runs.
     */
    private WeakReference<View> pointerRef;
    private WeakReference<View> scrollRef;
    private WeakReference<View> appBarRef;

    // *********** JSON Factory Methods **********

    public static Instruction fromJson(JSONObject json, String sequenceType) throws JSONException {
        if (json == null) return null;
        String soundName = json.optString("soundName");
        AssistInfo assistInfo = AssistInfo.fromJson(json.optJSONObject("assistInfo"));

        // Example: "SEQUENCE" gives dismissible true and dismissibleOnUserInput false.
        // "MANUAL_SEQUENCE" with an autoDismissDelay of 3000 gives both true, while the default of
        // -1, or any other type, leaves both false.
        boolean dismissible = "SEQUENCE".equals(sequenceType);
        boolean dismissibleOnUserInput = false;
        if ("MANUAL_SEQUENCE".equals(sequenceType) && assistInfo != null) {
            if (assistInfo.autoDismissDelay >= 0) {
                dismissible = true;
                dismissibleOnUserInput = true;
            }
        }

        // So two parses of the same JSON get different uniqueIds.
        String instUid = StringUtils.getRandomUUID();

        return new Instruction(soundName, assistInfo, dismissible, dismissibleOnUserInput, instUid);
    }

    /**
     * @param assistInfo             assist to show, may be null
     * @param dismissible            When true, the current instruction can be auto dismissed
     * @param dismissibleOnUserInput see {@link #dismissibleOnUserInput}
     */
    public Instruction(String soundName,
                       AssistInfo assistInfo,
                       boolean dismissible,
                       boolean dismissibleOnUserInput,
                       String instUid) {
        this.soundName = soundName;
        this.assistInfo = assistInfo;
        this.dismissible = dismissible;
        this.dismissibleOnUserInput = dismissibleOnUserInput;
        this.uniqueId = instUid;
    }

    /**
     * A null step, or a step without an assist, counts as non-dialog.
     */
    public static boolean isAssistNotDailogType(Instruction step) {
        return step == null || (step.assistInfo == null || step.assistInfo.isNotDialogType());
    }

    /**
     * A later call with the same lang replaces the earlier SoundInfo.
     */
    public void putSoundInfo(String lang, SoundInfo soundInfo) {
        soundInfoMap.put(lang, soundInfo);
    }

    public void setContentFileUriMap(Map<String, String> contentFileUriMap) {
        this.contentFileUriMap = contentFileUriMap;
    }

    public void setPointerView(View view) {
        this.pointerRef = new WeakReference<>(view);
    }

    public void setScrollView(View scrollView) {
        this.scrollRef = new WeakReference<>(scrollView);
    }

    public View getPointerView() {
        return AppUtils.getView(this.pointerRef);
    }

    public View getScrollView() {
        return AppUtils.getView(this.scrollRef);
    }

    public SoundInfo getSoundInfoByLocale(String locale) {
        // Returns null both for an empty map and for a locale that has no entry.
        if (soundInfoMap == null || soundInfoMap.isEmpty()) {
            return null;
        }
        return soundInfoMap.get(locale);
    }


    public void setAppBarLayoutView(View view) {
        this.appBarRef = new WeakReference<>(view);
    }

    public View getAppBarLayoutView() {
        return AppUtils.getView(this.appBarRef);
    }

    /**
     * An auto dismissible {@code Instruction} with defined {@link AssistInfo}
     *
     * @see AssistInfo#autoDismissDelay
     */
    public boolean hasAutoDismiss() {
        return assistInfo != null && assistInfo.autoDismissDelay >= 0;
    }

    /**
     * Returns 0 when there is no assist. With an assist it returns the raw delay, which is -1 when
     * the JSON gave none.
     */
    public long getAutoDismissDelay() {
        if (assistInfo != null) {
            return assistInfo.autoDismissDelay;
        }
        return 0;
    }

    /**
     * Requires an exact, case-sensitive match on "CLICK".
     */
    public boolean isAssistClickType() {
        return assistInfo != null && "CLICK".equals(assistInfo.type);
    }

}
