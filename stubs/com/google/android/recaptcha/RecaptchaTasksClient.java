// Stand-in for the reCAPTCHA SDK's client: each token is made from the action, for the server to assess.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class RecaptchaTasksClient {
    RecaptchaTasksClient() {
    }

    /**
     * The timeout is ignored, and the string is not a token that reCAPTCHA issued.
     */
    public Task<String> executeTask(RecaptchaAction action, long timeout) {
        return Tasks.forResult(action.getAction() + ":" + UUID.randomUUID());
    }
}
