/*
 * Resolves native views for identifiers through LeapCoreCache and ViewFinder, and groups and ranks
 * contexts for the detectors. Identifiers that LeapCoreCache reports as hidden are searched in the
 * tree, and each result, found or missing, is written back to LeapCoreCache.viewMap.
 * applyInstruction fills an instruction's pointer, scroll and app bar views. findScrollTarget
 * signals a collapsing toolbar through the collapsingToolbarFound field, which applyInstruction
 * reads and resets right after each call.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.l.ViewFinder;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.CachedView;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.ViewNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewResolver {

    /**
     * Set by findScrollTarget and reset by applyInstruction; if it stayed true, the next
     * instruction would also get an app bar lookup.
     */
    public boolean collapsingToolbarFound = false;

    /**
     * With timedTriggerOnly false, only contexts with a timed trigger are kept; with true, every
     * context with an instruction is kept. A web context in a web run targets its identifier
     * string; any other context targets the pointer view, which applyInstruction must have set
     * beforehand.
     */
    public static Map<LeapContext, ContextViewInfo> createTargets(
            List<? extends LeapContext> contexts,
            boolean isWeb,
            boolean timedTriggerOnly) {

        Map<LeapContext, ContextViewInfo> result = new HashMap<>();

        for (LeapContext ctx : contexts) {
            if (!timedTriggerOnly && !ctx.hasTimedTrigger()) continue;

            Instruction inst = LeapContext.getInstruction(ctx);
            if (inst == null) continue;

            ContextViewInfo info;
            if (isWeb && ctx.isWeb) {
                info = new ContextViewInfo(inst.assistInfo.identifier, timedTriggerOnly);
            } else {
                info = new ContextViewInfo(inst.getPointerView(), timedTriggerOnly);
            }
            result.put(ctx, info);
        }

        return result;
    }

    /**
     * Walks up from view: a collapsing toolbar stops the search with null and sets the flag;
     * horizontal-only groups are skipped; the first vertically scrollable group wins. Example: a
     * button in a horizontal list inside a vertical ScrollView yields the ScrollView. The result
     * is null once a parent is not a ViewGroup.
     */
    public View findScrollTarget(View view) {
        if (view == null) return null;

        if (isCollapsingToolbar(view)) {
            collapsingToolbarFound = true;
            return null;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            if (isHorizontalOnly(vg)) {
                return findScrollableParent(view);
            }

            if (isVerticallyScrollable(vg)) {
                return vg;
            }
        }

        return findScrollableParent(view);
    }

    /**
     * Unknown identifiers yield null. Hidden ones are searched under flowRoot, and a hit is cached
     * through a WeakReference so the cache does not keep the view alive. Otherwise a cached miss
     * yields null, and any other identifier is read from the cache.
     */
    public View resolveView(String identifier, ViewNode flowRoot, String language) {
        NativeIdentifier ni = LeapCoreCache.nativeIdentifiers.get(identifier);
        if (ni == null) return null;

        if (LeapCoreCache.isViewHidden(identifier)) {
            View found = ViewFinder.findMatchingView(flowRoot, LeapCoreInternal.getResources(), LeapCoreCache.packageName, ni, language);
            if (found != null) {
                CachedView cachedFound = new CachedView(true, new WeakReference<>(found));
                LeapCoreCache.viewMap.put(identifier, cachedFound);
                return found;
            } else {
                CachedView cachedMissing = new CachedView(true);
                LeapCoreCache.viewMap.put(identifier, cachedMissing);
                return null;
            }
        }

        if (LeapCoreCache.isViewMissing(identifier)) return null;
        return LeapCoreCache.getView(identifier);
    }

    /**
     * The comparison is strict and starts at 0, so ties keep the earliest context and weights of 0
     * or below never win. Example: weights [3, 5, 5] pick the second; [0, -1] give null.
     */
    public LeapContext selectHeaviest(List<? extends LeapContext> contexts) {
        int maxWeight = 0;
        LeapContext winner = null;

        for (int i = 0; i < contexts.size(); i++) {
            LeapContext ctx = contexts.get(i);
            if (ctx != null && ctx.weight > maxWeight) {
                maxWeight = ctx.weight;
                winner = ctx;
            }
        }
        return winner;
    }

    public List<Integer> matchIds(Map<Integer, List<String>> idMap, ViewNode flowRoot) {
        return matchIdsForScreen(idMap, flowRoot, LeapCoreCache.currentLanguage);
    }

    /**
     * With no current activity nothing matches. A key is kept only when all of its identifiers
     * match, and keys come back in the map's order, which for collectIdentifiers' output is
     * context order.
     */
    public List<Integer> matchIdsForScreen(Map<Integer, List<String>> idMap, ViewNode flowRoot, String language) {
        List<Integer> matchedIds = new ArrayList<>();
        Set<Integer> keys = idMap.keySet();
        Activity activity = LeapCoreInternal.getCurrentActivity();
        if (activity == null) return matchedIds;

        String activityName = activity.getClass().getSimpleName();

        for (int key : keys) {
            List<String> mappings = idMap.get(key);
            if (mappings != null) {
                boolean matched = matchesIdentifiers(mappings, flowRoot, language, activityName);
                if (matched) matchedIds.add(key);
            }
        }

        return matchedIds;
    }

    /**
     * Returns null, not an empty map, for null or empty input. A web run takes every web context,
     * using an empty list when it has no web identifiers. A native run skips contexts without
     * native identifiers. Contexts that share an id keep only the last one's list.
     */
    public Map<Integer, List<String>> collectIdentifiers(List<? extends LeapContext> inputContexts, boolean isWeb) {
        if (inputContexts == null || inputContexts.isEmpty()) return null;

        Map<Integer, List<String>> result = new LinkedHashMap<>();

        for (LeapContext ctx : inputContexts) {
            if (ctx == null) continue;

            List<String> ids = new ArrayList<>();
            boolean ctxIsWeb = ctx.isWeb;

            if (isWeb) {
                if (!ctxIsWeb) {
                    if (ctx instanceof LeapFlowDiscovery) {
                        LeapFlowDiscovery.isWebFlowEmpty((LeapFlowDiscovery) ctx);
                    }
                    continue;
                }
                ids = (ctx.webIdentifiers != null) ? ctx.webIdentifiers : new ArrayList<>();
            } else {
                if (ctxIsWeb) {
                    if (ctx instanceof LeapFlowDiscovery) {
                        LeapFlowDiscovery.isNativeFlowEmpty((LeapFlowDiscovery) ctx);
                    }
                    continue;
                }
                if (ctx.nativeIdentifiers == null || ctx.nativeIdentifiers.isEmpty()) continue;
                ids = ctx.nativeIdentifiers;
            }

            result.put(ctx.id, ids);
        }

        return result;
    }

    /**
     * With no assist info the instruction is left alone. A missing pointer view clears only the
     * pointer view, and the scroll view keeps its value. When a collapsing toolbar is found, the
     * scroll target is null and the app bar ancestor is recorded instead.
     */
    public void applyInstruction(ViewNode root, Instruction instr, boolean isWeb, WebView webView) {
        AssistInfo ai = instr.assistInfo;
        if (ai == null) return;

        if (isWeb && ai.isWeb) {
            instr.setScrollView(webView);
            return;
        }

        String language = LeapCoreCache.currentLanguage;
        View pointerView = resolveView(ai.identifier, root, language);

        if (pointerView == null) {
            instr.setPointerView(null);
        } else {
            instr.setPointerView(pointerView);
            View scrollTarget = findScrollTarget(pointerView);

            if (collapsingToolbarFound) {
                instr.setAppBarLayoutView(findAppBarAncestor(pointerView));
                collapsingToolbarFound = false;
            }

            instr.setScrollView(scrollTarget);
        }
    }

    /**
     * Every identifier must pass. Ones unknown for this activity fail, and ones without idParams
     * pass without a tree check. Hidden ones are searched and cached, and the rest fail on a
     * cached miss. An empty list passes when the screen has any identifiers; a screen with none
     * always fails.
     */
    public boolean matchesIdentifiers(List<String> ids, ViewNode flowRoot, String language, String activityClassName) {
        Map<String, NativeIdentifier> flowMap = LeapCoreCache.nativeIdentifiersByScreen.get(activityClassName);
        if (flowMap == null || flowMap.isEmpty()) return false;

        for (String id : ids) {
            NativeIdentifier ni = flowMap.get(id);
            if (ni == null) return false;
            if (ni.idParams == null) continue;

            if (LeapCoreCache.isViewHidden(id)) {
                View found = ViewFinder.findMatchingView(flowRoot, LeapCoreInternal.getResources(), LeapCoreCache.packageName, ni, language);
                if (found != null) {
                    CachedView cachedFound = new CachedView(true, new WeakReference<>(found));
                    LeapCoreCache.viewMap.put(id, cachedFound);
                } else {
                    CachedView cachedMissing = new CachedView(true);
                    LeapCoreCache.viewMap.put(id, cachedMissing);
                    return false;
                }
            } else {
                if (LeapCoreCache.isViewMissing(id)) return false;
            }
        }

        return true;
    }

    /**
     * Mirrors collectIdentifiers by returning null for empty input; ClickDispatcher.dispatchClicks
     * accepts null.
     */
    public Map<LeapContext, ContextViewInfo> createTargetsFor(List<? extends LeapContext> pendingContexts, boolean isWeb) {
        return (pendingContexts == null || pendingContexts.isEmpty())
                ? null
                : createTargets(pendingContexts, isWeb, false);
    }

    /**
     * Keeps horizontal carousels from being picked as the scroll container, so the search
     * continues to a vertical parent.
     */
    private boolean isHorizontalOnly(View view) {
        return isHorizontallyScrollable(view) && !isVerticallyScrollable(view);

    }

    private boolean isHorizontallyScrollable(View view) {
        return view.canScrollHorizontally(1) || view.canScrollHorizontally(-1);
    }

    private boolean isVerticallyScrollable(View view) {
        return view.canScrollVertically(1) || view.canScrollVertically(-1);
    }

    /**
     * Checks the view itself first, then each ViewGroup parent, by canonical class name; the
     * result is null when no ancestor matches.
     */
    private View findAppBarAncestor(View view) {
        if (view == null) return null;

        String className = view.getClass().getCanonicalName();
        if ("com.google.android.material.appbar.AppBarLayout".equals(className) ||
                "com.google.android.material.appbar.AppBarLayout".equals(className)) {
            return view;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            return findAppBarAncestor((View) parent);
        }

        return null;
    }

    private boolean isCollapsingToolbar(View view) {
        String className = view.getClass().getCanonicalName();
        return "com.google.android.material.appbar.CollapsingToolbarLayout".equals(className) ||
                "com.google.android.material.appbar.CollapsingToolbarLayout".equals(className);
    }

    /**
     * Continues the search at the parent through findScrollTarget, so the toolbar and scroll
     * checks apply at every level.
     */
    private View findScrollableParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            return findScrollTarget((View) parent);
        }
        return null;
    }
}
