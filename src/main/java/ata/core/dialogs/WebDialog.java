/*
 * Abstract base for a dialog built around a URL, a JavaScript flag, a dismissible flag and up to
 * four texts (title and left, right and bottom buttons), all kept in fields for subclasses to
 * render. Cancellation is reported through the nested listener interface, which also declares
 * callbacks for the three buttons.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class WebDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = WebDialog.class.getCanonicalName(); //$NON-NLS-1$

    protected static final int WEBVIEW_DIMENSION = 280;
    protected String url;
    protected String titleText;
    protected String btnLeftText;
    protected String btnRightText;
    protected String btnBottomText;
    protected boolean useJs;
    protected boolean dismissible;

    protected WebDialogListener listener;

    public interface WebDialogListener {
        void onCancel(boolean dismissed);

        void onLeftButton(boolean dismissed);

        void onRightButton(boolean dismissed);

        void onBottomButton(boolean dismissed);
    }

    public WebDialog(Context context,
                     WebDialogListener listener,
                     String url,
                     boolean useJs,
                     boolean dismissible,
                     String titleText,
                     String btnLeftText,
                     String btnRightText,
                     String btnBottomText,
                     int styleID) {
        super(context, styleID);

        this.listener = listener;
        this.url = url;
        this.useJs = useJs;
        this.dismissible = dismissible;

        // Non-null texts are upper-cased once here, and null ones stay null, so subclasses must
        // check for null before showing a text.
        if (titleText != null) this.titleText = titleText.toUpperCase();
        if (btnLeftText != null) this.btnLeftText = btnLeftText.toUpperCase();
        if (btnRightText != null) this.btnRightText = btnRightText.toUpperCase();
        if (btnBottomText != null) this.btnBottomText = btnBottomText.toUpperCase();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is told first and receives the dismissible flag; a dialog that is not
        // dismissible is reported but stays showing.
        if (listener != null) listener.onCancel(dismissible);

        if (dismissible) dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
