package ata.squid.common;

import android.view.View;

public final class _$$Lambda$HomeCommonActivity$gPL88SSUyo0BsSNaHIXUyHA_Z9E implements View.OnClickListener {
    public static final _$$Lambda$HomeCommonActivity$gPL88SSUyo0BsSNaHIXUyHA_Z9E INSTANCE = new _$$Lambda$HomeCommonActivity$gPL88SSUyo0BsSNaHIXUyHA_Z9E();

    private _$$Lambda$HomeCommonActivity$gPL88SSUyo0BsSNaHIXUyHA_Z9E() {
    }

    public final void onClick(View view) {
        String str = HomeCommonActivity.HOME_PREFS;
    }
}
