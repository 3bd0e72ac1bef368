/*
 * Click listener that dismisses the ItemDetailsCommonDialog passed to its constructor, whatever
 * view was clicked; one listener is tied to one dialog for its lifetime.
 */
package ata.squid.common.widget;

import android.view.View;

public final class ItemDetailsCommonDialogDismissListener implements View.OnClickListener{
    public final ItemDetailsCommonDialog dialog;

    public ItemDetailsCommonDialogDismissListener(ItemDetailsCommonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
