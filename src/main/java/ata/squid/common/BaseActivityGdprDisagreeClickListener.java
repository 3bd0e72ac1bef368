package ata.squid.common;

import android.view.View;

public final class BaseActivityGdprDisagreeClickListener implements View.OnClickListener {
    public static final BaseActivityGdprDisagreeClickListener INSTANCE = new BaseActivityGdprDisagreeClickListener();

    private BaseActivityGdprDisagreeClickListener() {
    }

    public final void onClick(View view) {
        int activitiesCreated = BaseActivity.activitiesCreated;
    }
}
