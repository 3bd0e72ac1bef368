package ata.squid.common;

import androidx.activity.result.ActivityResultCallback;

public final class HomeCommonActivityIgnoreResultCallback implements ActivityResultCallback {
    public static final HomeCommonActivityIgnoreResultCallback INSTANCE = new HomeCommonActivityIgnoreResultCallback();

    private HomeCommonActivityIgnoreResultCallback() {
    }

    public final void onActivityResult(Object obj) {
        Boolean bool = (Boolean) obj;
        String str = HomeCommonActivity.HOME_PREFS;
    }
}
