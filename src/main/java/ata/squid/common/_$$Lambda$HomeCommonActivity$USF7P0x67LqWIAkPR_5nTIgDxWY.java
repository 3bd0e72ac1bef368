package ata.squid.common;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;

public final class _$$Lambda$HomeCommonActivity$USF7P0x67LqWIAkPR_5nTIgDxWY implements View.OnClickListener {
    public final InfoAlertDialog dialog;

    public _$$Lambda$HomeCommonActivity$USF7P0x67LqWIAkPR_5nTIgDxWY(InfoAlertDialog infoAlertDialog) {
        this.dialog = infoAlertDialog;
    }

    public final void onClick(View view) {
        String prefs = HomeCommonActivity.HOME_PREFS;
        this.dialog.dismiss();
    }
}
