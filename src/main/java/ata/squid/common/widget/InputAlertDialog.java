/*
 * An abstract dialog that asks for a line of text, with subclasses supplying okRoutine and
 * cancelRoutine. As in InfoAlertDialog, the setters store fields and onCreate builds the layout
 * from them, so they have to run before creation. Either button dismisses the dialog first and
 * then calls its routine, which can read the typed text through getMessage.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.R;

public abstract class InputAlertDialog extends AlertDialog {
    CharSequence hint;
    CharSequence okText = "OK";
    CharSequence cancelText = "Cancel";
    CharSequence titleText;
    CharSequence prefilledText = "";
    Integer maxLength;
    boolean cancelable = true;
    SquidEditText inputView;
    View.OnClickListener okListener = null;
    View.OnClickListener cancelListener = null;

    public InputAlertDialog(Context context) {
        super(context);
    }

    public InputAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.cancelable = cancelable;
        // The base setCancelable is called directly because the override below only stores the
        // field.
        super.setCancelable(cancelable);
    }

    public InputAlertDialog(Context context, int res) {
        super(context, res);
    }

    private void initialize() {
        View content = getLayoutInflater().inflate(R.layout.input_alert_dialog, null);
        inputView = (SquidEditText) content.findViewById(R.id.message);
        inputView.setHint(hint);
        inputView.setText(prefilledText);

        TextView ok = (TextView) content.findViewById(R.id.ok);

        TextView cancel = (TextView) content.findViewById(R.id.cancel);
        TextView title = (TextView) content.findViewById(R.id.title);

        // A LengthFilter caps how many characters can be typed; with no max length the input has
        // no cap.
        if (maxLength != null) {
            inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // inputView stays assigned after dismiss, so okRoutine can still read the text
                // through getMessage.
                InputAlertDialog.this.dismiss();
                okRoutine(view);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputAlertDialog.this.dismiss();
                cancelRoutine(view);
            }
        });

        ok.setText(okText);
        cancel.setText(cancelText);

        if (titleText == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }

        if (!cancelable) {
            cancel.setVisibility(View.GONE);
        }

        setCanceledOnTouchOutside(false);

        setContentView(content);
    }

    /**
     * Needs onCreate to have run, since inputView is set in initialize.
     */
    public String getMessage() {
        return inputView.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    public void setCancelButton(CharSequence text) {
        setCancelText(text);
    }

    public void setCancelText(CharSequence cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * Overrides Dialog.setCancelable so that it only hides or shows the cancel button and leaves
     * the back key unchanged.
     */
    @Override public void setCancelable(boolean cancellable) {
        this.cancelable = cancellable;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setOkButton(CharSequence text) {
        setOkText(text);
    }

    public void setOkText(CharSequence okText) {
        this.okText = okText;
    }

    public void setPrefilledText(CharSequence prefilledText) {
        this.prefilledText = prefilledText;
    }

    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    abstract public void okRoutine(View view);

    abstract public void cancelRoutine(View view);

    /**
     * Callback that takes the clicked view and the text that was entered.
     */
    public interface OnConfirmClickListener {
        public void handleMessage(View view, String message);
    }
}
