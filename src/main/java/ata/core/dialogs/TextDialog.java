package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Base dialog with a title, a message, a cancel label and an optional
 * label for another action. Events are reported to a
 * {@link WebDialog.WebDialogListener}.
 */
public abstract class TextDialog extends Dialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {
    public static final String TAG = TextDialog.class.getCanonicalName();

    /**
     * Listener to receive events from this dialog.
     */
    protected WebDialog.WebDialogListener listener;

    /**
     * Text for different purposes in this custom dialog.
     */
    protected String title;
    protected String message;
    protected String cancelLabel;
    protected String otherLabel;

    /**
     * Parameters to set options for this custom dialog.
     */
    protected boolean dismissible = true;
    protected boolean preventCancelMessage = false;

    public TextDialog(Context context, boolean dismissible,
                      WebDialog.WebDialogListener listener, String title, String message, String cancelLabel, String otherLabel,
                      int styleID) {
        super(context, styleID);
        this.listener = listener;

        // A null title becomes an empty string and any other title is upper-cased, so subclasses
        // never see a null title.
        if (title == null) {
            this.title = "";
        } else {
            this.title = title.toUpperCase();
        }

        // A null message becomes empty, but the message keeps its case, unlike the title and
        // labels.
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }

        // Null labels stay null, so subclasses can tell that a button is absent.
        if (cancelLabel != null) {
            this.cancelLabel = cancelLabel.toUpperCase();
        }

        if (otherLabel != null) {
            this.otherLabel = otherLabel.toUpperCase();

        }

        // Only the field is stored here; setCancelable and setCanceledOnTouchOutside are not
        // called until setDismissible runs.
        this.dismissible = dismissible;
    }

    /**
     * Makes the dialog dismissible first, then sets preventCancelMessage so onCancel does not
     * report this dismissal to the listener.
     */
    public void forceDismiss() {
        if (!dismissible) setDismissible(true);
        preventCancelMessage = true;
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener gets no cancel event once forceDismiss has run, because
        // preventCancelMessage is never reset.
        if (listener != null && !preventCancelMessage) {
            listener.onCancel(dismissible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * change whether this dialog is dismissible by back key or touching outside
     * the dialog
     *
     * @param dismissible whether it is possible to be dismissed by user interaction
     */
    public void setDismissible(boolean dismissible) {
        // Keeps the field and the platform flags in step, so back-key and outside-touch cancelling
        // follow the same setting.
        this.dismissible = dismissible;
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    /**
     * Change the listener that was paired with this dialog
     *
     * @param listener the new listener
     */
    public void setListener(WebDialog.WebDialogListener listener) {
        this.listener = listener;
    }
}
