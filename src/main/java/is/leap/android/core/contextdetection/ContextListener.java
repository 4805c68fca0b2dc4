package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.ProjectParameters;

public interface ContextListener {

    /**
     * Receives the detected context name and the matching project parameters.
     */
    void onContextChanged(String contextName, ProjectParameters projectParameters);
}
