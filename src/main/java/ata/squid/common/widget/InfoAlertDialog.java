/*
 * An AlertDialog with its own layout, where the setters only store values in fields. onCreate then
 * calls initialize, which inflates dialog_warning and applies them, so setters have to run before
 * the dialog is first created. A null message, title or image hides the matching view, a
 * non-cancelable dialog hides its cancel button, and taps outside never close it.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;

public class InfoAlertDialog extends AlertDialog {
    TextView cancelButton;
    CharSequence message;
    CharSequence okText = "OK";
    CharSequence cancelText = "Cancel";
    CharSequence titleText;
    TextView messageView;
    ImageView image;
    ImageView topImage;
    /**
     * Null means no image, and the ImageView is hidden.
     */
    Integer imageResource;
    Integer topImageResource;
    /**
     * This only controls whether the cancel button is shown; the back key is governed separately
     * through backButtonEnabled.
     */
    boolean cancelable = true;
    View.OnClickListener okListener = null;
    View.OnClickListener cancelListener = null;

    public InfoAlertDialog(Context context) {
        super(context);
    }

    public InfoAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // Stored too, so the cancel button is hidden for a non-cancelable dialog.
        this.cancelable = cancelable;
    }

    public InfoAlertDialog(Context context, int res) {
        super(context, res);
    }

    private void initialize() {
        View content = getLayoutInflater().inflate(R.layout.dialog_warning, null);
        this.messageView = (TextView) content.findViewById(R.id.message);
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        TextView ok = (TextView)content.findViewById(R.id.ok);

        cancelButton = (TextView)content.findViewById(R.id.cancel);
        TextView title = (TextView) content.findViewById(R.id.title);
        image = (ImageView) content.findViewById(R.id.image);
        topImage = (ImageView) content.findViewById(R.id.top_image);

        // This code does not dismiss the dialog on click; whatever each supplied listener does is
        // all that happens.
        ok.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);

        ok.setText(okText);
        cancelButton.setText(cancelText);

        if (titleText == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }

        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }

        if (imageResource != null) {
            image.setImageResource(imageResource);
        } else {
            image.setVisibility(View.GONE);
        }

        if (topImageResource != null) {
            topImage.setImageResource(topImageResource);
        } else {
            topImage.setVisibility(View.GONE);
        }

        // Taps outside the dialog never close it, whatever the cancelable setting is.
        setCanceledOnTouchOutside(false);

        setContentView(content);
    }

    /**
     * Maps to Dialog.setCancelable, which affects the back key but not the cancel button.
     */
    public void backButtonEnabled(boolean isEnabled) {
        this.setCancelable(isEnabled);
    }

    /**
     * Null until onCreate has run initialize.
     */
    public ImageView getTopImageView() {
        return topImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built only after the base dialog has been created.
        initialize();
    }

    /**
     * This changes only the cancel button's visibility, and only if it is called before creation.
     */
    public void setCancel(boolean cancellable) {
        this.cancelable = cancellable;
    }

    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        setCancelListener(listener);
        setCancelText(text);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCancelText(CharSequence cancelText) {
        this.cancelText = cancelText;
    }

    public void setImage(int resourceId) {
        this.imageResource = resourceId;
    }

    /**
     * Overridden so the message is stored and shown in the custom layout at creation, not passed
     * to AlertDialog.
     */
    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setOkButton(CharSequence text, View.OnClickListener listener) {
        setOkListener(listener);
        setOkText(text);
    }

    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setOkText(CharSequence okText) {
        this.okText = okText;
    }

    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    public void setTopImage(int resourceId) {
        this.topImageResource = resourceId;
    }
}
