// Stand-in for Firebase's app options.
package com.google.firebase;

public class FirebaseOptions {
    private final String projectId;

    /**
     * The SDK builds its options only through its Builder.
     */
    public FirebaseOptions(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }
}
