package ata.squid.common;

import android.view.View;

public final class HomeCommonActivityAccountDeletionOkClickListener implements View.OnClickListener {
    public static final HomeCommonActivityAccountDeletionOkClickListener INSTANCE = new HomeCommonActivityAccountDeletionOkClickListener();

    private HomeCommonActivityAccountDeletionOkClickListener() {
    }

    public final void onClick(View view) {
        String str = HomeCommonActivity.HOME_PREFS;
    }
}
