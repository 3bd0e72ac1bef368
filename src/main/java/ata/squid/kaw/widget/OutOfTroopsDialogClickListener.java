/*
 * Click listener that calls finish() on the dialog it was constructed with whenever the attached
 * view is clicked.
 */
package ata.squid.kaw.widget;

import android.view.View;

public final class OutOfTroopsDialogClickListener implements View.OnClickListener {

    public final OutOfTroopsDialog dialog;

    public OutOfTroopsDialogClickListener(OutOfTroopsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.finish();
    }
}
