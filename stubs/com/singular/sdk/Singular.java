// Stand-in for the Singular attribution SDK: checks its keys and reports nothing, as no attribution service is reached.
package com.singular.sdk;

import android.content.Context;

public class Singular {
    public static boolean init(Context context, SingularConfig config) {
        return config.apiKey != null && !config.apiKey.isEmpty() && config.secret != null && !config.secret.isEmpty();
    }

    public static void setCustomUserId(String customUserId) {
    }
}
