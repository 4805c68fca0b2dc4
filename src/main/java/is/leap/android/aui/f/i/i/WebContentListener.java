package is.leap.android.aui.f.i.i;

import is.leap.android.core.data.model.WebContentAction;

/**
 * Receives actions, property changes and events raised by web content shown in an assist.
 */
public interface WebContentListener {
    void onWebContentAction(WebContentAction webContentAction);

    void onPropertyChanged(String str, Object obj);

    void onEvent2(String str);
}
