// Stand-in for Firebase's default app: its options come from the app's "project_id" string resource.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            // The real app is set up at start from the same resource that the build writes from the project's settings.
            Application application = ActivityThread.currentApplication();
            int projectId = application.getResources().getIdentifier("project_id", "string", application.getPackageName());
            if (projectId == 0) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process " + application.getPackageName());
            }
            // Only the project id is kept, where the SDK's options also hold the application id,
            // the API key and other values.
            instance = new FirebaseApp(new FirebaseOptions(application.getString(projectId)));
        }
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
