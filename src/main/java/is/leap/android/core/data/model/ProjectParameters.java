/*
 * Carries project and deployment identifiers read from the projectParameters JSON object. parse
 * fills every field with optString, and isLink reports whether the deployment type is LINK.
 * AppConfig stores the result keyed by an assist or discovery id.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class ProjectParameters {

    private static final String PROJECT_NAME = "projectName";
    private static final String DEPLOYMENT_NAME = "deploymentName";
    private static final String PROJECT_ID = "projectId";
    private static final String DEPLOYMENT_ID = "deploymentId";
    private static final String DEPLOYMENT_VERSION = "deploymentVersion";
    private static final String DEPLOYMENT_TYPE = "deploymentType";
    private static final String PROJECT_TYPE = "projectType";

    public final String projectName;
    public final String deploymentName;
    public final String projectId;
    public final String deploymentId;
    public final String deploymentVersion;
    public final String deploymentType;
    public final String projectType;
    /**
     * A mutable flag that starts false; neither parse nor the constructor changes it.
     */
    public boolean inUse = false;
    private ProjectParameters(String projectName, String deploymentName,
                              String projectId, String deploymentId,
                              String deploymentVersion, String deploymentType,
                              String projectType) {
        this.projectName = projectName;
        this.deploymentName = deploymentName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentType = deploymentType;
        this.projectType = projectType;
    }

    public static ProjectParameters parse(JSONObject json) {
        // Null JSON gives null. A missing key yields an empty string for its field, as optString
        // does, so the parsed fields are not null.
        if (json == null) return null;

        String projectName = json.optString(PROJECT_NAME);
        String deploymentName = json.optString(DEPLOYMENT_NAME);
        String projectId = json.optString(PROJECT_ID);
        String deploymentId = json.optString(DEPLOYMENT_ID);
        String deploymentVersion = json.optString(DEPLOYMENT_VERSION);
        String deploymentType = json.optString(DEPLOYMENT_TYPE);
        String projectType = json.optString(PROJECT_TYPE);

        return new ProjectParameters(projectName, deploymentName, projectId, deploymentId, deploymentVersion, deploymentType, projectType);
    }

    public boolean isLink() {
        // An exact, case-sensitive match, so an empty or lowercase type gives false.
        return "LINK".equals(deploymentType);
    }
}
