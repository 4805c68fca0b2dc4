/*
 * Tracks which assists may be shown, with separate native and web lists, the current assist, and
 * the last assist of each kind. setCurrentAssist marks an id as shown for the session and counts
 * it once toward a stored session total. setAssistList drops assists already shown this session
 * unless preview mode is on. It then points the current assist at the new list's object and
 * removes assists whose stored session or dismiss counts reached their termination limits. When a
 * project ends on its session limit, that is reported once through the listener. The completion
 * methods remove finished or dismissed assists from the stored lists.
 */
package is.leap.android.core.contextdetection;

import android.util.SparseBooleanArray;

import is.leap.android.core.util.JsStrings;
import leap.core.PreferencesHolder;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParameters;

import java.util.ArrayList;
import java.util.List;

public class AssistManager {
    private static final String logTag = "AssistManager";

    /**
     * Either list may be null, because filterDismissed turns a null or empty input into null.
     */
    private List<LeapAssist> assists, webAssists;
    /**
     * lastAssist and lastWebAssist hold the latest assist of each kind; currentAssist holds the
     * latest of either kind.
     */
    private LeapAssist lastAssist, lastWebAssist, currentAssist;
    /**
     * In-memory ids of assists shown in this object's lifetime; resetFrequencies clears a single
     * id.
     */
    private final SparseBooleanArray sessionShown = new SparseBooleanArray();
    private final ContextListener reporter;

    public AssistManager(ContextListener reporter) {
        this.reporter = reporter;
    }

    public List<LeapAssist> getAssists(boolean isWebAssist) {
        return isWebAssist ? webAssists : assists;
    }

    /**
     * The current assist is kept even though it was marked shown, so a list refresh never drops
     * what is on screen.
     */
    private List<LeapAssist> filterDismissed(List<LeapAssist> assists) {
        if (assists == null || assists.isEmpty()) return null;
        List<LeapAssist> result = new ArrayList<>();
        for (LeapAssist assist : assists) {
            if (sessionShown.get(assist.id) && (currentAssist == null || currentAssist.id != assist.id)) continue;
            result.add(assist);
        }
        return result;
    }

    private boolean isRemovable(LeapAssist assist) {
        return assist != null && (assist.isSequence() || assist.isSequenceReady());
    }

    public LeapAssist getCurrentAssist() {
        return currentAssist;
    }

    /**
     * A null argument is ignored, so this cannot clear the current assist; reset does that.
     */
    public void setCurrentAssist(LeapAssist currentAssist) {
        if (currentAssist == null) {
            return;
        }

        // Called before the assignment; the sessionShown check inside means repeated calls for the
        // same id count only once per session.
        incrementSessionCount(currentAssist);
        this.currentAssist = currentAssist;

        if (currentAssist.isWeb) {
            this.lastWebAssist = currentAssist;
        } else {
            this.lastAssist = currentAssist;
        }
    }

    public void setAssistList(List<LeapAssist> assistList, boolean web) {
        if (!LeapCoreCache.isPreviewModeON) {
            //drop assists already shown in this session, except the current one
            assistList = filterDismissed(assistList);
        }
        if (web) {
            webAssists = assistList;
        } else {
            assists = assistList;
        }

        //update current
        if (currentAssist != null && currentAssist.isWeb == web) {
            // A list of the current assist's kind keeps the same ID but picks up the new list's
            // object; if the ID is gone, the current assist becomes null.
            currentAssist = findCurrent(assistList);

            if (web) {
                lastWebAssist = currentAssist;
            } else {
                lastAssist = currentAssist;
            }
        }

        // Nothing else to do for an empty list, but the current-assist update above has already
        // run.
        if (assistList == null || assistList.isEmpty()) return;

        //assist close frequency routine
        int size = assistList.size();
        // Walks backwards because removeAssist shortens the stored list, which is this same list,
        // and indices not yet visited stay valid.
        for (int n = size - 1; n >= 0; n--) {
            LeapAssist assist = assistList.get(n);
            int assistId = assist.id;

            // A value of -1 means no session limit.
            int nSession = assist.terminationFrequency != null ? assist.terminationFrequency.sessionCount : -1;
            if (nSession != -1 && PreferencesHolder.getInstance().getSessionFrequency(assistId) >= nSession) {
                //n session limit reach, remove assist
                LeapLogger.logCore(logTag + " : setAssistList(): nSession limit reach : removing assist(id) : " + assistId);

                ProjectParameters cachedAssist = loadCachedAssist(assist.id);
                String projectId = cachedAssist.projectId;

                //report the termination once, then clear the pending flag
                if (PreferencesHolder.getInstance().isProjectActive(projectId)) {
                    // A limit of 3 gives "After 3 sessions".
                    String freq = String.format("After %s sessions", nSession);
                    reporter.onProjectTerminated(freq, cachedAssist);

                    PreferencesHolder.getInstance().terminateProject(projectId);
                }
                removeAssist(assist);
                // Skips the dismiss check so an assist removed for sessions is not handled a
                // second time.
                continue;
            }

            int nDismissedByUser = assist.terminationFrequency != null ? assist.terminationFrequency.dismissedCount : -1;
            if (nDismissedByUser != -1 && PreferencesHolder.getInstance().getDismissFrequency(assistId) >= nDismissedByUser) {
                //n manual dismiss limit reach, remove assist
                LeapLogger.logCore(logTag + " : setAssistList(): nDismissedByUser limit reach : removing assist(id) : " + assistId);
                removeAssist(assist);
            }
        }
    }

    /**
     * Compares against the last assist of that kind, not against currentAssist.
     */
    public boolean isCurrentAssist(int id, boolean web) {
        LeapContext assist = getAssist(web);
        return assist != null && assist.id == id;
    }

    public LeapAssist getAssist(boolean web) {
        return web ? lastWebAssist : lastAssist;
    }

    public String getCurrentName() {
        return currentAssist == null ? null : currentAssist.name;
    }

    private LeapAssist findCurrent(List<LeapAssist> list) {
        if (list == null) return null;
        for (LeapAssist assist : list) {
            // Called only when currentAssist is non-null, so the id read is safe.
            if (currentAssist.id != assist.id) continue;
            return assist;
        }
        return null;
    }

    public ProjectParameters getCurrentCachedAssist() {
        LeapAssist assist = getCurrentAssist();
        if (assist == null) return null;
        return loadCachedAssist(assist.id);
    }

    private ProjectParameters loadCachedAssist(int id) {
        return LeapCoreCache.getDiscovery(id, true);
    }

    /**
     * Clears every discovery flag, then re-enables discovery only for the current assist's id.
     */
    public void closeCurrent(boolean web) {
        LeapAssist currentAssist = getCurrentAssist();
        if (currentAssist == null) return;
        LeapCoreCache.clearDiscoveryFlags();
        LeapCoreCache.setDiscoveryEnabled(currentAssist.id, true, web);
    }

    private void removeAssist(LeapAssist assist) {
        if (assist == null) return;
        List<LeapAssist> list;
        // A web assist is searched in webAssists only when that list has entries; otherwise the
        // native list is used.
        if (!assist.isWeb || webAssists == null || webAssists.isEmpty()) {
            if (assists == null || assists.isEmpty()) return;
            list = assists;
        } else {
            list = webAssists;
        }
        for (LeapContext leapAssist : list) {
            if (assist.id != leapAssist.id) continue;
            // Once an id match is found, the passed object is removed and the search stops.
            list.remove(assist);
            break;
        }
    }

    private void incrementDismissCount(LeapAssist leapAssist) {
        // A missing rule or a dismiss limit of -1 leaves the stored count untouched.
        if (leapAssist.terminationFrequency == null || leapAssist.terminationFrequency.dismissedCount == -1) return;

        int nUserDismiss = PreferencesHolder.getInstance().getDismissFrequency(leapAssist.id);
        PreferencesHolder.getInstance().putInt(PreferencesHolder.getInstance().leapEditor, JsStrings.concat("n_dismiss_by_user_assist_frequency_", leapAssist.id), nUserDismiss + 1);

        // With a limit of 2, the event fires on the second dismissal.
        if (nUserDismiss + 1 >= leapAssist.terminationFrequency.dismissedCount) {
            reporter.onProjectTerminated("At Assist dismiss by user", loadCachedAssist(leapAssist.id));
        }

        LeapLogger.logCore(logTag + " incrementNDismissByUserFreq() : for assist(id) : " + leapAssist.id);
    }

    private void incrementSessionCount(LeapAssist assist) {
        // Counted only when a session limit exists and the id has not been shown yet this session.
        if ((assist.terminationFrequency != null ? assist.terminationFrequency.sessionCount : -1) != -1 && !sessionShown.get(assist.id)) {
            int nSession = PreferencesHolder.getInstance().getSessionFrequency(assist.id);
            PreferencesHolder.getInstance().putInt(PreferencesHolder.getInstance().leapEditor, JsStrings.concat("n_session_assist_frequency_", assist.id), nSession + 1);
        }
        sessionShown.put(assist.id, true);
    }

    /**
     * Stores -1 in both counters and forgets the session mark, so the next setCurrentAssist counts
     * this id again.
     */
    public void resetFrequencies(int id) {
        PreferencesHolder.getInstance().putInt(PreferencesHolder.getInstance().leapEditor, JsStrings.concat("n_dismiss_by_user_assist_frequency_", id), -1);
        PreferencesHolder.getInstance().putInt(PreferencesHolder.getInstance().leapEditor, JsStrings.concat("n_session_assist_frequency_", id), -1);
        sessionShown.delete(id);
    }

    /**
     * Removes normal assists marked shown, walking backwards. It stops once removals equal the
     * number of shown ids, since no more can match.
     */
    public void purgeDismissed() {
        int size = sessionShown.size();
        if (size == 0) return;

        if (assists != null) {
            for (int i = assists.size() - 1; i >= 0; i--) {
                LeapAssist assist = assists.get(i);
                if (assist.isNormal() && sessionShown.get(assist.id)) {
                    assists.remove(assist);
                    size--;
                }
                if (size == 0) return;
            }
        }

        if (webAssists != null) {
            for (int i = webAssists.size() - 1; i >= 0; i--) {
                LeapAssist webAssist = webAssists.get(i);
                if (webAssist.isNormal() && sessionShown.get(webAssist.id)) {
                    webAssists.remove(webAssist);
                    size--;
                }
                if (size == 0) return;
            }
        }
    }

    public void completeLastAssist() {
        // The web assist takes priority; each call handles at most one of the two.
        if (lastWebAssist != null && lastWebAssist.isManualSequence()) {
            incrementDismissCount(lastWebAssist);
            removeAssist(lastWebAssist);
        } else if (lastAssist != null && lastAssist.isManualSequence()) {
            incrementDismissCount(lastAssist);
            removeAssist(lastAssist);
        }
    }

    public void onAssistComplete() {
        if (isRemovable(lastWebAssist)) {
            LeapLogger.logCore(logTag + " onAssistComplete() : removeAssist() : " + lastWebAssist.id);
            removeAssist(lastWebAssist);
        } else if (isRemovable(lastAssist)) {
            LeapLogger.logCore(logTag + " onAssistComplete() : removeAssist() : " + lastAssist.id);
            removeAssist(lastAssist);
        }
    }

    /**
     * Always closes with the native flag. The lists and the session marks are kept, so only the
     * tracked assists are cleared.
     */
    public void reset() {
        LeapLogger.logCore(logTag + " reset()");
        closeCurrent(false);

        lastAssist = null;
        lastWebAssist = null;

        currentAssist = null;
    }
}
