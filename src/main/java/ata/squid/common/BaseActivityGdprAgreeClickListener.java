/*
 * Click handler for a GDPR agree button: it reports acceptance through the activity's core GDPR
 * manager and grants consent on the AppLovin video manager.
 */
package ata.squid.common;

import android.view.View;

public final class BaseActivityGdprAgreeClickListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final Runnable runnable;

    public BaseActivityGdprAgreeClickListener(BaseActivity baseActivity, Runnable runnable) {
        this.activity = baseActivity;
        this.runnable = runnable;
    }

    // records the GDPR consent, then continues
    public final void onClick(View view) {
        this.activity.core.gdprManager.sendGDPRAcceptance();
        this.activity.core.appLovinVideoManager.setHasUserConsent(true, this.activity);
        // The continuation runs last, so consent is already recorded and passed to the video
        // manager before it runs.
        this.runnable.run();
    }
}
