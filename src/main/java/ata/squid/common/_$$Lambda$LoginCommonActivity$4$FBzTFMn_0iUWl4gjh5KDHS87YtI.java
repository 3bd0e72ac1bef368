package ata.squid.common;

import android.view.View;

public final class _$$Lambda$LoginCommonActivity$4$FBzTFMn_0iUWl4gjh5KDHS87YtI implements View.OnClickListener {
    public final LoginCommonActivity callback;

    public _$$Lambda$LoginCommonActivity$4$FBzTFMn_0iUWl4gjh5KDHS87YtI(LoginCommonActivity callback) {
        this.callback = callback;
    }

    public final void onClick(View view) {
        this.callback.attemptAtaLogin();
    }
}
