package ata.squid.common;

import android.view.View;

public final class _$$Lambda$BaseActivity$3KauLQekpr1jkj17ENS_BrEHB2o implements View.OnClickListener {
    public static final _$$Lambda$BaseActivity$3KauLQekpr1jkj17ENS_BrEHB2o INSTANCE = new _$$Lambda$BaseActivity$3KauLQekpr1jkj17ENS_BrEHB2o();

    private _$$Lambda$BaseActivity$3KauLQekpr1jkj17ENS_BrEHB2o() {
    }

    public final void onClick(View view) {
        int activitiesCreated = BaseActivity.activitiesCreated;
    }
}
