/*
 * Click handler that retries sign-in by calling attemptAtaLogin on the login activity it was built
 * with; the clicked view is ignored.
 */
package ata.squid.common;

import android.view.View;

public final class LoginCommonActivityRetryLoginClickListener implements View.OnClickListener {
    public final LoginCommonActivity callback;

    public LoginCommonActivityRetryLoginClickListener(LoginCommonActivity callback) {
        this.callback = callback;
    }

    public final void onClick(View view) {
        this.callback.attemptAtaLogin();
    }
}
