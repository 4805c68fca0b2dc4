package is.leap.android.aui.f.i.i;

import is.leap.android.core.data.model.WebContentAction;

/**
 * Receives actions raised by web content shown in an assist, and the user's own actions on the
 * assist (an opt-out names its way, such as "outsideClick", in its detail).
 */
public interface WebContentListener {
    void onWebContentAction(WebContentAction webContentAction);

    void onUserAction(String action, Object detail);

    void onUserAction(String action);
}
