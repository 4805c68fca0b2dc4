package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.ProjectParameters;

public interface ContextListener {

    /**
     * Receives the reason a project is terminated and the matching project parameters.
     */
    void onProjectTerminated(String reason, ProjectParameters projectParameters);
}
