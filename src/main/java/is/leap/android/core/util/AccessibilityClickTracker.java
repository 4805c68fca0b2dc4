/*
 * Hooks views so that the first click on each one is reported to a ViewClickListener with its
 * LeapContext and assistive flag. attachClickDetection wraps a view's current accessibility
 * delegate in a ClickDetectingDelegate. It records the prior delegate and a weak view reference
 * under one shared integer key. For a non-clickable view it also posts a one-shot click listener
 * on the main thread. A later restoreDelegates puts every recorded delegate back and empties that
 * bookkeeping, and both reporting paths drop their listener after the first report.
 */
package is.leap.android.core.util;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.ContextViewInfo;
import is.leap.android.core.data.model.LeapContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessibilityClickTracker {
    private final ViewClickListener clickListener;
    /**
     * Keyed by the order in which views are wrapped, so every wrapped view, also a second one for
     * the same context, has its prior delegate saved and restored.
     */
    private final Map<Integer, View.AccessibilityDelegate> savedDelegates = new HashMap<>();
    /**
     * Weak references let wrapped views be collected while tracked; each key here matches the key
     * of the same view's entry in savedDelegates.
     */
    private final Map<Integer, WeakReference<View>> viewRefs = new HashMap<>();
    /**
     * Views that were given a ClickListenerWrapper; restoreDelegates only empties this list.
     */
    private final List<WeakReference<View>> trackedViews = new ArrayList<>();



    public AccessibilityClickTracker(final ViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Reads the current delegate through reflection and returns null when the method is missing,
     * is inaccessible or throws; only the throw is logged. With null, the new
     * ClickDetectingDelegate falls back to the default handling itself.
     */
    private View.AccessibilityDelegate readAccessibilityDelegate(View view) {
        try {
            Method method = view.getClass().getMethod("getAccessibilityDelegate");
            method.setAccessible(true);
            return (View.AccessibilityDelegate) method.invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            // Not an error, existing delegate cannot be addressed normally
        } catch (InvocationTargetException e) {
            LeapLogger.logException("getAccessibilityDelegate threw an exception when called.", e);
        }
        return null;
    }

    /**
     * Reinstates each saved delegate on its view, including a null one, which leaves the view with
     * no custom delegate; views already collected are skipped. Both maps are then emptied, so keys
     * start again at 0.
     */
    public void restoreDelegates() {
        if (trackedViews.size() > 0) {
            trackedViews.clear();
        }
        if (savedDelegates != null && !savedDelegates.isEmpty()) {
            for (Map.Entry<Integer, View.AccessibilityDelegate> delegateEntry : savedDelegates.entrySet()) {
                int key = delegateEntry.getKey();
                View.AccessibilityDelegate delegate = delegateEntry.getValue();
                View view = viewRefs.get(key).get();
                if (view == null)
                    continue;
                view.setAccessibilityDelegate(delegate);
            }
            savedDelegates.clear();
            viewRefs.clear();
        }
    }

    /**
     * Does nothing for a missing view. A view already wrapped returns before anything is recorded,
     * so attaching twice neither nests delegates nor saves a second entry. The non-clickable
     * branch runs before that check, so a repeat call posts another listener.
     */
    public void attachClickDetection(final LeapContext context, final ContextViewInfo info) {
        final View view = info.getView();
        if (view == null)
            return;
        if (!view.isClickable()) {
            // The listener is set later on the main thread; setOnClickListener also makes the view
            // clickable, so it can produce clicks to report.
            LeapCoreInternal.getAppExecutors().mainThread().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setOnClickListener(new ClickListenerWrapper(clickListener, context, info.isAssistive));
                    trackedViews.add(new WeakReference<View>(view));
                }
            });
        }

        View.AccessibilityDelegate existingDelegate = readAccessibilityDelegate(view);
        if (existingDelegate instanceof ClickDetectingDelegate)
            return;

        view.setAccessibilityDelegate(new ClickDetectingDelegate(
                existingDelegate,
                clickListener,
                context,
                info.isAssistive
        ));
        // Example: after two views are wrapped, viewRefs holds keys 0 and 1, so the next view gets
        // key 2, and the same key ties that view to its saved delegate.
        int key = viewRefs.size();
        viewRefs.put(key, new WeakReference<>(view));
        savedDelegates.put(key, existingDelegate);
    }

    /**
     * Forwards each event to the wrapped delegate, or to the default handling when there is none,
     * and reports the first click once.
     */
    public static class ClickDetectingDelegate extends View.AccessibilityDelegate {
        private final LeapContext context;
        private final boolean isAssistive;
        private View.AccessibilityDelegate originalDelegate;
        private ViewClickListener listener;

        private ClickDetectingDelegate(View.AccessibilityDelegate delegate,
                                       ViewClickListener listener,
                                       LeapContext context,
                                       boolean isAssistive) {
            this.originalDelegate = delegate;
            this.listener = listener;
            this.context = context;
            this.isAssistive = isAssistive;
        }

        /**
         * A TYPE_VIEW_FOCUSED event on an EditText counts as a click, as does TYPE_VIEW_CLICKED on
         * any view. The report goes out once per delegate, since listener is nulled after it,
         * while the wrapped delegate still receives every event after the check.
         */
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // The wrapped delegate does the default handling itself.
            if (originalDelegate == null) {
                super.sendAccessibilityEvent(host, eventType);
            }

            boolean focused = AccessibilityEvent.TYPE_VIEW_FOCUSED == eventType;
            boolean isEditTextView = host instanceof EditText;

            //for edit texts simulate click accessibility events
            focused = focused && isEditTextView;

            if (focused || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                LeapLogger.logLeapContext("Pointer: clicked!");
                if (listener != null) {
                    listener.onViewClicked(context, isAssistive);
                    listener = null;
                }
            }

            if (originalDelegate != null) {
                originalDelegate.sendAccessibilityEvent(host, eventType);
            }
        }
    }

    /**
     * Reports the first onClick only, then drops its listener, so later clicks do nothing.
     */
    public static class ClickListenerWrapper implements View.OnClickListener {
        private final LeapContext context;
        private final boolean isAssistive;
        private ViewClickListener listener;

        public ClickListenerWrapper(ViewClickListener listener,
                                    LeapContext context,
                                    boolean isAssistive) {
            this.listener = listener;
            this.context = context;
            this.isAssistive = isAssistive;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onViewClicked(context, isAssistive);
                listener = null;
            }
        }
    }
}
