/*
 * Callback for a clicked view's context and whether it is assistive.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.LeapContext;

public interface ViewClickListener {
    void onViewClicked(LeapContext context, boolean isAssistive);
}
