// Stand-in for the reCAPTCHA SDK: hands out a client at once.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Recaptcha {
    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        // Ready at once, with siteKey ignored; the SDK sets its client up in the background.
        return Tasks.forResult(new RecaptchaTasksClient());
    }
}
