package is.leap.android.aui.ui.web;

import android.view.ViewGroup;

/**
 * Told when an assist's content scrolls and when its content is attached and laid out.
 */
public interface AssistStatsReporter {
    void onOffsetChanged(float offset);

    void onContentAttached(ViewGroup root);
}
