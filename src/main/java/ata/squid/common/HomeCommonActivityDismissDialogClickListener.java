/*
 * Click handler that dismisses one info dialog, ignoring which view was clicked.
 */
package ata.squid.common;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;

public final class HomeCommonActivityDismissDialogClickListener implements View.OnClickListener {
    /**
     * Set once at construction, so every click acts on this same dialog instance.
     */
    public final InfoAlertDialog dialog;

    public HomeCommonActivityDismissDialogClickListener(InfoAlertDialog infoAlertDialog) {
        this.dialog = infoAlertDialog;
    }

    public final void onClick(View view) {
        String prefs = HomeCommonActivity.HOME_PREFS;
        this.dialog.dismiss();
    }
}
