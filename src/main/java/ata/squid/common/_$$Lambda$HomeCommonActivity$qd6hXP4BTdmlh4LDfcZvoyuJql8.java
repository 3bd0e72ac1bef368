package ata.squid.common;

import androidx.activity.result.ActivityResultCallback;

public final class _$$Lambda$HomeCommonActivity$qd6hXP4BTdmlh4LDfcZvoyuJql8 implements ActivityResultCallback {
    public static final _$$Lambda$HomeCommonActivity$qd6hXP4BTdmlh4LDfcZvoyuJql8 INSTANCE = new _$$Lambda$HomeCommonActivity$qd6hXP4BTdmlh4LDfcZvoyuJql8();

    private _$$Lambda$HomeCommonActivity$qd6hXP4BTdmlh4LDfcZvoyuJql8() {
    }

    public final void onActivityResult(Object obj) {
        Boolean bool = (Boolean) obj;
        String str = HomeCommonActivity.HOME_PREFS;
    }
}
