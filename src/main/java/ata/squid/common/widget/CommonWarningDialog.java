/*
 * Dialog fragment that shows a title, a message and an OK button, with an optional cancel button.
 * All settings are kept in the fragment arguments built by buildArgs, so they are restored when
 * the fragment is recreated. Pressing OK looks for a WarningDialogCallback on the target fragment,
 * or on the activity when no target is set, and passes it the optional cookies bundle. The dialog
 * closes when no callback is found or when the callback returns true; cancel always closes it.
 */
package ata.squid.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;

public class CommonWarningDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface WarningDialogCallback {
        public boolean onOkClicked(Bundle cookies);
    }

    /**
     * Adapter that drops the cookies bundle. As a non-static inner class, it can only be created
     * through an existing CommonWarningDialog instance.
     */
    public abstract class WarningDialogSimpleCallback implements WarningDialogCallback {
        public final boolean onOkClicked(Bundle cookies) {
            return onOkClicked();
        }
        protected abstract boolean onOkClicked();
    }

    private static final String ARGS_TITLE = "title";
    private static final String ARGS_MESSAGE = "message";
    private static final String ARGS_SHOW_CANCEL_BUTTON = "show_cancel_button";
    private static final String ARGS_COOKIES = "cookies";

    protected static Bundle buildArgs(String title, String message, boolean showCancelButton, Bundle cookies) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putBoolean(ARGS_SHOW_CANCEL_BUTTON, showCancelButton);
        // Null cookies are not stored at all, so getBundle later returns null and the callback
        // receives null.
        if (cookies != null) {
            args.putBundle(ARGS_COOKIES, cookies);
        }
        return args;
    }

    /**
     * Shorthand that creates the dialog with no cancel button and no cookies.
     */
    public static CommonWarningDialog instance(String title,String message) {
        return instance(title, message, false, null);
    }

    public static CommonWarningDialog instance(String title, String message, boolean showCancelButton, Bundle cookies) {
        CommonWarningDialog dialogFragment = new CommonWarningDialog();

        dialogFragment.setArguments(buildArgs(title, message,showCancelButton, cookies));
        return dialogFragment;
    }

    @Override
    public void onClick(View v) {
        WarningDialogCallback callback = null;
        int id = v.getId();
        if (id == R.id.ok) {
            Fragment fragment = getTargetFragment();
            // A target fragment, when set, takes priority. If it does not implement the callback,
            // the activity is not consulted and OK just dismisses the dialog.
            if(fragment != null) {
                if(fragment instanceof WarningDialogCallback) {
                    callback = (WarningDialogCallback) fragment;
                }
            }
            else if(getActivity() instanceof WarningDialogCallback) {
                callback = (WarningDialogCallback) getActivity();
            }
            Bundle cookies = getArguments().getBundle(ARGS_COOKIES);
            // If onOkClicked returns false, the dialog stays open.
            if (callback == null || callback.onOkClicked(cookies)) {
                dismiss();
            }
        } else if (id == R.id.cancel) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARGS_TITLE);
        String message = args.getString(ARGS_MESSAGE);
        boolean showCancelButton = args.getBoolean(ARGS_SHOW_CANCEL_BUTTON);

        View root = inflater.inflate(R.layout.dialog_warning, container, false);
        ((TextView)root.findViewById(R.id.title)).setText(title);
        ((TextView)root.findViewById(R.id.message)).setText(message);

        View cancel = root.findViewById(R.id.cancel);
        // GONE removes the button from the layout, rather than only hiding it.
        cancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);

        root.findViewById(R.id.ok).setOnClickListener(this);

        return root;
    }
}
