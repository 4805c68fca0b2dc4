/*
 * Builds a pruned tree of ViewNode objects from an Android view hierarchy, then searches that tree
 * for the view a NativeIdentifier describes. buildViewTree walks the hierarchy depth-first. It
 * drops hidden, transparent, zero-sized, offscreen, empty or Leap-owned views, gives each kept
 * child its global and computed bounds, and removes siblings covered by higher-z siblings.
 * findMatchingView then checks each node against id, tag, content description, text, hint and
 * class criteria. On a match it can follow an index path or a relative path and check view
 * properties; otherwise it descends only into children whose subtree can hold the wanted id or
 * tag. The text checks all go through matchesMappedText, which returns true on a mismatch.
 */
package is.leap.android.core.contextdetection.l;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.ElementSelector;
import is.leap.android.core.data.model.NativeIdParams;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.RgbaColor;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewProps;
import is.leap.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Has no fields; every method is static, so the tree and search results pass only through
 * arguments and return values.
 */
public class ViewFinder {

    /**
     * Returns null for a null root, for a ViewGroup that keeps no children and is neither
     * clickable, focusable nor long-clickable, and for a non-group view that isInteresting
     * rejects. The root's own globalBounds is not set here; each parent sets it on its children.
     */
    public static ViewNode buildViewTree(View root, Resources resources, int screenWidth) {
        if (root == null) {
            return null;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            List<ViewNode> children = new ArrayList<>();

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Bounds are taken before the ignore check because shouldIgnoreView tests their
                // width, height and horizontal position.
                Rect bounds = AppUtils.getViewBounds(child);
                if (shouldIgnoreView(child, screenWidth, bounds, resources) ) {
                    LeapLogger.logViewFinder("Ignoring View : "+child.toString());
                    continue;
                }

                ViewNode childNode = buildViewTree(child, resources, screenWidth);
                if (childNode != null) {
                    // globalBounds must be set before the bounds loop below, because computeBounds
                    // clips each child's union to it.
                    childNode.globalBounds = bounds;
                    children.add(childNode);
                }
            }

            // Let each child compute its bounds
            for (ViewNode childNode : children) {
                // Runs only after every child is collected, so each child's subtree already has
                // its own bounds and globalBounds.
                childNode.bounds = computeBounds(childNode);
            }

            // Optionally sort and filter
            if (children.size() > 1) {
                // Sorting puts the highest z last; filterOverlapping walks from the end, so higher
                // views get to remove the siblings beneath them.
                sortByZ(children);
                filterOverlapping(children);
            }

            boolean hasClickOrFocusable = root.isClickable() ||
                    root.isFocusable() || root.isLongClickable();

            if (children.isEmpty() && !hasClickOrFocusable) {
                return null;
            } else {
                return new ViewNode(root, children);
            }

        } else if (isInteresting(root)) {
            return new ViewNode(root); // leaf node with no children

        } else {
            LeapLogger.logViewFinder("Invalid view: removed: "+root.toString());
            return null;
        }
    }

    /**
     * A clickable or long-clickable view keeps its global bounds. Any other node gets the union of
     * its children's bounds, clipped to its own global bounds. For example, children (0,0,50,50)
     * and (40,40,120,80) inside a node at (0,0,100,100) give the union (0,0,120,80), clipped to
     * (0,0,100,80).
     */
    private static Rect computeBounds(ViewNode node) {
        if (node != null) {
            View view = node.getView();
            if (view != null && (view.isClickable() || view.isLongClickable())) {
                return node.globalBounds;
            }
        }
        // A node with no children list has nothing to union, so it gets no bounds.
        if (node == null || node.children == null) {
            return null;
        }

        // Union of the children's bounds
        Rect union = new Rect();
        boolean first = true;
        for (ViewNode childNode : node.children) {
            Rect childBounds = childNode.bounds;
            if (childBounds == null) {
                // A child whose bounds were not filled in yet is computed on demand, recursing
                // down its own subtree.
                childBounds = computeBounds(childNode);
            }
            if (childBounds == null) {
                continue;
            }
            union.left = first ? childBounds.left : Math.min(union.left, childBounds.left);
            union.top = first ? childBounds.top : Math.min(union.top, childBounds.top);
            union.right = first ? childBounds.right : Math.max(union.right, childBounds.right);
            union.bottom = first ? childBounds.bottom : Math.max(union.bottom, childBounds.bottom);
            first = false;
        }
        // If every child lacked bounds the rectangle stays (0,0,0,0). Any union with zero or
        // negative width or height also counts as empty and yields null.
        if (union.isEmpty()) {
            return null;
        }

        // Clip to the node's own bounds
        Rect globalBounds = node.globalBounds;
        if (union.left < globalBounds.left) {
            union.left = globalBounds.left;
        }
        if (union.top < globalBounds.top) {
            union.top = globalBounds.top;
        }
        if (union.right > globalBounds.right) {
            union.right = globalBounds.right;
        }
        if (union.bottom > globalBounds.bottom) {
            union.bottom = globalBounds.bottom;
        }
        return union;
    }



    /**
     * Reads the number after the S or C prefix: "S3" gives 3, "C12" gives 12, a bare "S" or "C"
     * gives 0, and anything else gives -1. A non-numeric suffix such as "Sx" makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private static int parseChildIndex(String value) {
        if (value == null) return -1;
        if (value.length() == 1) return 0; // a bare "S" or "C" means index 0
        if (value.startsWith("S") || value.startsWith("C") ) {
            return Integer.parseInt(value.substring(1));
        }
        return -1;
    }


    /**
     * Returns the view when every criterion set in idParams holds, otherwise null. The id-type
     * check runs first, then the hint, text and class-name checks; language selects which entry of
     * the hint and text maps to compare.
     */
    private static View matchViewCriteria(View view, Resources resources, String language, String appPackage, NativeIdParams idParams){

        String idType = idParams.identifierType;
        if (idType != null) {
            String resourceId = idParams.rId;

            // AR_ID names a framework id, so the name comes from arId and is resolved in the
            // "android" package instead of the app package.
            if("AR_ID".equals(idType)){
                resourceId = idParams.arId;
                appPackage = "android";
            }

            boolean checkContentDesc = true;
            // CONTENT_DESC checks only the content description. R_ID and AR_ID compare the view id
            // and then fall into the tag check. TAG checks the tag and content description. Any
            // other type skips all three checks.
            switch (idType) {
                case "CONTENT_DESC":
                    break;

                case "R_ID":
                case "AR_ID":
                    int viewID = resources.getIdentifier(resourceId, "id", appPackage);
                    int currentViewId = view.getId();
                    if (currentViewId != viewID) {
                        return null;
                    }
                    // fall through: the tag is checked as well

                case "TAG":
                    if (idParams.tag != null && !valueMatches(idParams.tag, view.getTag())) {
                        return null;
                    }
                    break;

                default:
                    checkContentDesc = false;
                    break;
            }

            if (checkContentDesc && idParams.contentDesc != null && !equalsText(idParams.contentDesc, view.getContentDescription())) {
                return null;
            }
        }


        if (idParams.hintMap != null) {
            String hint = getHint(view);
            // matchesMappedText returns true when the text does not match, so a mismatch or a
            // missing hint rejects the view.
            if(hint == null || matchesMappedText(hint, idParams.hintMap, idParams.textMatchMode, language)){
                return null;
            }
        }

        if (idParams.textMap != null) {
            // Text is compared with the hint as fallback, so a TextView with null text can be
            // matched through its hint.
            String text = getTextOrHint(view);
            if (text == null || matchesMappedText(text, idParams.textMap, idParams.textMatchMode, language)) {
                return null;
            }

        }

        if (idParams.className != null) {
            String className = view.getClass().getCanonicalName();
            // Anonymous and local classes have a null canonical name, and for them the class-name
            // check passes.
            if (className != null && !className.equals(idParams.className)) {
                return null;
            }
        }

        return view;
    }

    /**
     * Follows a dash-separated list of child indexes from root. For example, "0-2-1" takes child
     * 0, then its child 2, then that view's child 1. Reaching a non-group, an out-of-range index,
     * or a step that is not a number ends the search with null.
     */
    private static View findViewByPath(View root, String path) {
        String[] indices = path.split("-");
        try {
            View current = root;
            for (String idxStr : indices) {
                if (current instanceof ViewGroup) {

                    current = ((ViewGroup) current).getChildAt(Integer.parseInt(idxStr));

                    if (current == null) return null; // Path ended before completion
                } else {
                    return null; // Not a ViewGroup, can't navigate further
                }
            }
            return current;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves from anchor one step at a time: "P" goes to the parent, "S<n>" to the n-th child of
     * the current view's parent, and "C<n>" to the n-th child of the current view. current starts
     * as null, which stands for the anchor. For example, ["P","C2"] reaches the third child of the
     * anchor's parent. A null or empty path returns the anchor itself.
     */
    private static View resolvePathList(View anchor, List<String> path) {
        if (anchor == null || path == null || path.isEmpty()) return anchor;

        View current = null;

        for (String step : path) {
            if (step.equals("P")) {
                // Parent step
                current = (current == null) ? (View) anchor.getParent() : (View) current.getParent();
            } else if (step.startsWith("S")) {
                // Sibling step
                ViewGroup parent = (ViewGroup) (current == null ? anchor.getParent() : current.getParent());
                int index = parseChildIndex(step);
                if (index != -1) current = parent.getChildAt(index);
            } else if (step.startsWith("C")) {
                // Child step
                View base = (current == null) ? anchor : current;
                if (base instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) base;
                    int index = parseChildIndex(step);
                    if (index != -1) current = group.getChildAt(index);
                }
            }

            // An unrecognised step, or an index of -1, leaves current unchanged. If that happens
            // on the first step, current is still null here and the whole path fails.
            if (current == null) return null; // path resolution failed
        }

        return current;
    }



    /**
     * Depth-first search over the built tree that returns the first matching view or null. A
     * node's own view is tried before any of its children, and children are tried in their sorted
     * order.
     */
    public static View findMatchingView(ViewNode node, Resources resources, String packageName, NativeIdentifier nativeIdentifier, String language){

        //get view associated with current node
        if(node == null) return null;
        View targetView = node.getView();
        if(targetView == null) return null;

        targetView = matchViewCriteria(targetView, resources, language, packageName, nativeIdentifier.idParams);
        if (targetView != null) {
            if(nativeIdentifier.hasNesting()){
                // Nesting is an index path below the matched view; see findViewByPath.
                targetView = findViewByPath(targetView, nativeIdentifier.nesting);
                if (targetView == null) {
                    return null;
                }
            }

            if(!matchesAttributes(targetView, nativeIdentifier.viewProps, language)){
                return null;
            }

            // When the anchor is the target, the relative path and the target selector are
            // skipped.
            if(nativeIdentifier.anchorSameAsTarget) {
                return targetView;
            }

            // relationToTarget leads from the matched anchor to the view actually wanted, which
            // must then satisfy the target selector. If it fails, the search still goes on into
            // the children.
            View relativeView = resolvePathList(targetView, nativeIdentifier.relationToTarget);

            if(relativeView != null && matchesCriteria(relativeView, resources, language, packageName, nativeIdentifier.target)) {
                return relativeView;
            }
        }

        List<ViewNode> childNodes = node.children;

        // Don't search if there are no children.
        if (childNodes == null || childNodes.isEmpty()) {
            return null;
        }

        View view = null;
        for (ViewNode currentChildNode : childNodes) {
            // recurse only if search node is present in the subtree
            // This prunes the recursion. findViewWithTag and findViewById also look at the view
            // itself and its descendants, so a child is skipped only when no view in its subtree
            // carries the id or tag.
            if (!matchesSelector(currentChildNode.getView(), nativeIdentifier.idParams, resources, packageName))
                continue;
            view = findMatchingView(currentChildNode, resources, packageName, nativeIdentifier, language);
            if (view != null) {
                return view;
            }
        }
        return null;
    }



    /**
     * Any one of these conditions drops the child and its whole subtree from the tree.
     */
    private static boolean shouldIgnoreView(View child, int screenWidth, Rect bounds, Resources resources) {

        return child.getAlpha() <= 0.0f
                || child.getVisibility() != View.VISIBLE
                || isLeapView(child)
                || (child instanceof ViewGroup && isEmptyContainer((ViewGroup) child))
                || bounds.width() == 0
                || bounds.height() == 0
                || isOffscreen(bounds, screenWidth);


    }

    /**
     * Decides whether a non-group view is kept as a leaf. Text and image views and interactive
     * views always qualify. Any other view qualifies only with a ColorDrawable background whose
     * colour is not all zero.
     */
    private static boolean isInteresting(View view) {
        return view instanceof TextView
                || view instanceof ImageView
                || view.isClickable()
                || view.isFocusable()
                || view.isLongClickable()
                || !isTransparent(view);
    }


    /**
     * A null selector matches anything. idParams are checked only when present, and viewProps are
     * always checked last.
     */
    private static boolean matchesCriteria(View view, Resources resources, String language, String packageName, ElementSelector selector){
        if (selector == null) return true;
        if(selector.idParams != null) {
            View matchedView= matchViewCriteria(view, resources, language, packageName, selector.idParams);
            if( matchedView == null) return false;
        }

        return matchesAttributes(view, selector.viewProps, language);
    }

    /**
     * Tells whether the view or any of its descendants carries the wanted id or tag, so
     * findMatchingView can skip subtrees that cannot contain it. A null type and CONTENT_DESC
     * always return true. Any other unlisted type returns false, which stops the descent.
     */
    private static boolean matchesSelector(View view, NativeIdParams idParams, Resources resources, String packageName) {

        String idType = idParams.identifierType;

        if (idType == null) return true;
        String resourceId = idParams.rId;

        if("AR_ID".equals(idType)){
            resourceId = idParams.arId;
            packageName = "android";
        }

        switch (idType) {
            case "TAG":
                try {
                    return view != null && view.findViewWithTag(idParams.tag) != null;
                } catch (Exception e) {
                    return false;
                }


            case "AR_ID":
            case "R_ID":
                try {
                    int viewId = resources.getIdentifier(resourceId, "id", packageName);
                    return view != null && view.findViewById(viewId) != null;
                } catch (Exception e) {
                    return false;
                }
            case "CONTENT_DESC":
                return true;

        }
        return false;
    }


    private static synchronized boolean isOffscreen(Rect bounds, int screenWidth){
        // Only horizontal position is tested. With screenWidth 1080, a view ending at x=5 or
        // starting at x=1080 counts as offscreen.
        return bounds.right <= 5 || bounds.left >= screenWidth;
    }

    private static void sortByZ(List<ViewNode> nodes) {
        // Ascending z. Collections.sort is stable, so siblings with equal z keep their child
        // order. Nodes without a view compare as equal.
        Collections.sort(nodes, new Comparator<ViewNode>() {
            @Override
            public int compare(ViewNode first, ViewNode second) {
                View v1 = first.getView();
                View v2 = second.getView();
                if (v1 == null || v2 == null) return 0;
                return Float.compare(v1.getZ(), v2.getZ());
            }
        });
    }


    /**
     * Starting from the highest-z node, compares each node with every lower one and removes
     * covered nodes in place. Removing an entry at j leaves lower indexes unchanged, but it shifts
     * the outer node down, so i is clamped to the last index on each pass. For example, with
     * [A,B,C] in rising z and C's bounds containing A's global bounds, C's pass removes A and
     * leaves [B,C].
     */
    private static void filterOverlapping(List<ViewNode> nodes) {

        int i = nodes.size();
        while (--i > 0) {
            if(i > nodes.size() - 1){
                i = nodes.size() - 1;
            }
            if(i == 0){
                break;
            }
            ViewNode firstNode = nodes.get(i);

            for (int j = i-1; j >= 0; j--) {

                ViewNode secondNode = nodes.get(j);

                // A null bounds means computeBounds found nothing to measure. Such a node is then
                // removed itself when its global bounds cover a lower sibling's global bounds.
                if(firstNode.bounds == null){
                    if(firstNode.globalBounds.contains(secondNode.globalBounds)){
                        nodes.remove(firstNode);
                        break;
                    }
                }else if (firstNode.bounds.contains(secondNode.globalBounds) || ( secondNode.bounds != null && firstNode.bounds.contains(secondNode.bounds))) {
                    // And remove this conflicting entry.
                    LeapLogger.logViewFinder("TAG filterOverlapping Removing Sibling :"+secondNode.getView().toString() + " : by : " +firstNode.getView().toString());
                    nodes.remove(secondNode);
                }
            }
        }
    }


    /**
     * Depth-first search that returns the first view, parent included, whose canonical class name
     * equals className. It skips invisible, Leap-owned and empty children the way shouldIgnoreView
     * does, but without the size and offscreen tests.
     */
    public static View findViewByClassName(View parent, String className) {
        if (parent == null){
            return null;
        } else if (className.equals(parent.getClass().getCanonicalName())) {
            return parent;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {

                View child = group.getChildAt(i);

                if (child.getAlpha() <= 0.0f || child.getVisibility() != View.VISIBLE || isLeapView(child)
                        || (child instanceof ViewGroup && isEmptyContainer((ViewGroup) child))) {
                    continue;
                }

                View result = findViewByClassName(child, className);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }


    /**
     * A null view fails and null props pass. Every property that is set must hold, and the first
     * failure returns false.
     */
    private static boolean matchesAttributes(View view, ViewProps viewProps, String language) {

        if(view == null) {
            return false;
        }
        if(viewProps == null) {
            return true;
        }

        if (viewProps.checked != null) {
            // checked can only be tested on a CompoundButton; any other view fails when checked is
            // set.
            if(!(view instanceof CompoundButton)) {
                return false;
            }

            boolean checked = ((CompoundButton) view).isChecked();
            if(viewProps.checked != checked) {
                return false;
            }
        }
        if (viewProps.selected != null && viewProps.selected != view.isSelected()) { return false; }
        if (viewProps.enabled != null && viewProps.enabled != view.isEnabled()) { return false; }

        if (viewProps.focused != null) {
            // focused applies only to LinearLayout and EditText. hasFocus is true when the view or
            // one of its descendants holds focus.
            if(!(view instanceof LinearLayout) && !(view instanceof EditText)) {
                return false;
            }
            if(viewProps.focused != view.hasFocus()) {
                return false;
            }
        }

        if (viewProps.className != null && !viewProps.className.equals(view.getClass().getCanonicalName())) {
            return false;
        }

        // Verify if the view contains the given text.
        if (viewProps.text != null) {
            String contentText = getTextOrHint(view);
            // textRegex is passed as the match mode, such as "textContains", not as a pattern.
            if (contentText == null || matchesMappedText(contentText, viewProps.text, viewProps.textRegex, language)) {
                return false;
            }
        }

        // Verify if the view contains the given hint.
        if (viewProps.hint != null) {
            String contentText = getHint(view);
            if (contentText == null || matchesMappedText(contentText, viewProps.hint, viewProps.textRegex, language)) {
                return false;
            }
        }

        // Any non-null checkError requires a TextView that currently shows an error.
        if (viewProps.checkError != null) {
            if(!(view instanceof TextView)) {
                return false;
            }
            if(((TextView) view).getError() == null) {
                return false;
            }
        }


        // Checks the background color of the view.
        if (viewProps.bgColor != null) {
            RgbaColor currentColor = getBackgroundColor(view);
            if(currentColor == null || !viewProps.bgColor.matches(currentColor)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only String tags count; other tag types give null.
     */
    private static String getTagString(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            return tag.toString();
        }

        return null;
    }

    public static String getHint(View view) {
        if (view instanceof TextView) {
            CharSequence hint = ((TextView) view).getHint();
            if (hint != null) {
                return hint.toString();
            }
        }

        return null;
    }


    /**
     * Non-null text is returned as is, even when empty, and the hint is used only when the text is
     * null or the view is not a TextView.
     */
    public static String getTextOrHint(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null) {
                return text.toString();
            }
        }
        return getHint(view);
    }

    /**
     * Only ColorDrawable backgrounds yield a colour; gradients, images and other drawables give
     * null.
     */
    private static RgbaColor getBackgroundColor(View v) {
        Drawable drawable = v.getBackground();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return new RgbaColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }

        return null;
    }

    /**
     * Returns whether the view is transparent.
     */
    private static boolean isTransparent(View view) {
        // A missing view, or a background that is not a ColorDrawable, counts as transparent. A
        // ColorDrawable counts only when all four channels are zero, so alpha 0 with red 255 does
        // not.
        if(view == null){
            return true;
        }
        RgbaColor color = getBackgroundColor(view);
        if(color == null){
            return true;
        }
        return color.red == 0 && color.green == 0 && color.blue == 0 && color.alpha == 0;
    }


    private static boolean isEmptyContainer(ViewGroup viewGroup) {
        if(viewGroup == null) return false;
        // A group with no children that cannot be clicked, focused or long-clicked has nothing to
        // show or interact with.
        return viewGroup.getChildCount() == 0 && !viewGroup.isClickable() && !viewGroup.isFocusable() && !viewGroup.isLongClickable();
    }

    /**
     * Compares a tag with the target string by the tag's type. A Boolean tag matches parseBoolean,
     * so "TRUE" equals true and anything else equals false. An Integer tag 7 matches "7" and also
     * "07". All other types fail.
     */
    private static boolean valueMatches(String target, Object contentValue) {
        if (contentValue instanceof String) {
            return ((String) contentValue).equals(target);
        } else if (contentValue instanceof Boolean) {
            return (Boolean) contentValue == Boolean.parseBoolean(target);
        } else if (contentValue instanceof Integer) {
            Integer number = (Integer) contentValue;
            try {
                return number.equals(Integer.parseInt(target));
            } catch (NumberFormatException nfex) {
                return false;
            }
        }
        return false;
    }

    private static boolean equalsText(String target, CharSequence text){
        // Exact, case-sensitive comparison; a null text never matches.
        return text != null && text.toString().equals(target);
    }

    private static boolean isLeapView(View view) {
        if(view == null) return false;
        // Views tagged "LeapView" or whose class lies under is.leap.android.aui are left out of
        // the tree and the class search.
        if ("LeapView".equals(getTagString(view))) return true;

        String canonicalName = view.getClass().getCanonicalName();
        return canonicalName != null && (canonicalName.startsWith("is.leap.android.aui"));
    }

    // Returns true when the content text does not match the expected text(s).
    private static boolean matchesMappedText(String contentText, Map<String, String> texts, String matchMode, String targetMapping) {
        if (contentText == null) {
            return true;
        }
        contentText = contentText.trim();
        // With a null language any entry may match; otherwise only that language's entry is used.
        // Both sides are trimmed first. For example, content " Save " against {en:"Save",
        // fr:"Enregistrer"} with "fr" and textEquals compares "Save" with "Enregistrer" and
        // returns true, meaning a mismatch.
        if (targetMapping == null) {
            // Match content with any text.
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                String targetText = entry.getValue().trim();
                if (matchText(matchMode, contentText, targetText)) {
                    return false;
                }
            }
            return true;
        } else {
            // Match content with specified mapping text; with no text for it, nothing matches.
            String targetText = texts.get(targetMapping);
            return targetText == null || !matchText(matchMode, contentText, targetText.trim());
        }
    }

    /**
     * matchMode must be non-null, since switching on a null String throws NullPointerException.
     * Unknown modes fall back to exact equality.
     */
    private static boolean matchText(String matchMode, String contentText, String targetText) {
        if (contentText == null) {
            return false;
        }
        switch (matchMode) {
            case "textContains":            return contentText.contains(targetText);
            case "textEquals":              return contentText.equals(targetText);
            case "textEqualsIgnoreCase":    return contentText.equalsIgnoreCase(targetText);
            case "textEndsWith":            return contentText.endsWith(targetText);
            case "textStartsWith":          return contentText.startsWith(targetText);
            default:                        return contentText.equals(targetText);
        }
    }

}
