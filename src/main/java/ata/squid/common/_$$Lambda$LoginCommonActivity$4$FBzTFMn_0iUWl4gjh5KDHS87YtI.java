package ata.squid.common;

import android.view.View;

public final class _$$Lambda$LoginCommonActivity$4$FBzTFMn_0iUWl4gjh5KDHS87YtI implements View.OnClickListener {
    public final LoginCommonActivity$4 callback;

    public _$$Lambda$LoginCommonActivity$4$FBzTFMn_0iUWl4gjh5KDHS87YtI(LoginCommonActivity$4 callback) {
        this.callback = callback;
    }

    public final void onClick(View view) {
        this.callback.this$0.attemptAtaLogin();
    }
}
