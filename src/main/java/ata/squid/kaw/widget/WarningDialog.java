/*
 * Dialog fragment that shows a title and message with an OK button and an optional Cancel button.
 * The static instance factories pack every setting into the fragment arguments, and onCreateView
 * reads them back to build the view. On OK the dialog looks for a WarningDialogCallback, first on
 * the target fragment and otherwise on the activity. It hands that callback the optional cookies
 * bundle and dismisses unless the callback returns false. An extra subview can be embedded, but it
 * is held in a static field, so every instance shares the view passed most recently.
 */
package ata.squid.kaw.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ata.squid.common.BaseDialogFragment;
import ata.squid.kaw.R;

public class WarningDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * The return value decides dismissal: true closes the dialog, false keeps it open.
     */
    public interface WarningDialogCallback {
        /**
         * Called when the user clicks the OK button.
         */
        public boolean onOkClicked(Bundle cookies);
    }

    /**
     * Adapter for callers that ignore cookies. Being a non-static inner class, it can only be
     * created through an enclosing WarningDialog instance.
     */
    public abstract class WarningDialogSimpleCallback implements WarningDialogCallback {
        @Override
        public final boolean onOkClicked(Bundle cookies) {
            return onOkClicked();
        }

        /**
         * Called when the user clicks the OK button.
         */
        protected abstract boolean onOkClicked();
    }

    private static final String ARGS_TITLE = "title";
    private static final String ARGS_MESSAGE = "message";
    private static final String ARGS_SHOW_CANCEL_BUTTON = "show_cancel_button";
    private static final String ARGS_COOKIES = "cookies";
    private static final String ARGS_SHORT_BUTTON_STYLE = "short_button_style";
    private static final String ARGS_SHOW_SUBVIEW = "show_subview";

    /**
     * Static, so it is shared across all dialogs. It is set only by the six-argument instance and
     * is never cleared here, so a later call to that overload replaces it for every instance.
     */
    private static View dialogSubView;
	public String popup_id = "default";
    
    public static WarningDialog instance(String title, String message) {
        return instance(title, message, false, null);
    }

    public static WarningDialog instance(String title, String message, boolean showCancelButton, Bundle cookies) {
        WarningDialog dialog = new WarningDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putBoolean(ARGS_SHOW_CANCEL_BUTTON, showCancelButton);
        // False keeps a subview left in the static field by an earlier dialog from being attached
        // to this one.
        args.putBoolean(ARGS_SHOW_SUBVIEW, false);

        if (cookies != null) {
            args.putBundle(ARGS_COOKIES, cookies);
        }
        dialog.setArguments(args);
        return dialog;
    }



    /**
     * The view goes into the static dialogSubView field instead of the arguments, so the arguments
     * record only that a subview should be shown.
     */
    public static WarningDialog instance(String title, String message, boolean showCancelButton, View view,boolean smallButtonStyle, Bundle cookies) {
        WarningDialog dialog = new WarningDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putBoolean(ARGS_SHOW_CANCEL_BUTTON, showCancelButton);
        args.putBoolean(ARGS_SHOW_SUBVIEW, true);
        args.putBoolean(ARGS_SHORT_BUTTON_STYLE, smallButtonStyle);
        dialogSubView = view;

        if (cookies != null) {
            args.putBundle(ARGS_COOKIES, cookies);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.ok:
            WarningDialogCallback clicked = null;
            // A target fragment takes precedence. If one is set but does not implement the
            // callback, the activity is not consulted, and OK simply dismisses.
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                if (targetFragment instanceof WarningDialogCallback) {
                    clicked = (WarningDialogCallback)targetFragment;
                }
            } else {
                Object act = getActivity();
                if (act instanceof WarningDialogCallback) {
                    clicked = (WarningDialogCallback)act;
                }
            }

            Bundle cookies = getArguments().getBundle(ARGS_COOKIES);
            // With no callback found, OK always dismisses.
            if (clicked == null || clicked.onOkClicked(cookies)) {
                dismiss();
            }
            break;
            
        case R.id.cancel:
            dismiss();
            break;
        }
            
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARGS_TITLE);
        String message = args.getString(ARGS_MESSAGE);
        boolean showCancelButton = args.getBoolean(ARGS_SHOW_CANCEL_BUTTON);
               
        View root =  inflater.inflate(R.layout.dialog_warning, container, false);
        ((TextView)root.findViewById(R.id.title)).setText(title);
        ((TextView)root.findViewById(R.id.message)).setText(message);

        View cancel = root.findViewById(R.id.cancel);
        // GONE removes the Cancel button from the layout entirely instead of leaving an empty gap.
        cancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);
        root.findViewById(R.id.ok).setOnClickListener(this);
        if (dialogSubView!= null && args.getBoolean(ARGS_SHOW_SUBVIEW)) {

            RelativeLayout rL = (RelativeLayout) root.findViewById(R.id.subview_container);
            // A view can have only one parent, and addView throws if it already has one, so the
            // shared subview is detached from any earlier dialog first.
            if (dialogSubView.getParent() != null) {
                ((ViewGroup) dialogSubView.getParent()).removeView(dialogSubView);
            }
            rL.addView(dialogSubView);


        }

        // The shorter overloads never set this key. getBoolean would default to false anyway, so
        // the containsKey check is redundant.
        if(args.containsKey(ARGS_SHORT_BUTTON_STYLE) && args.getBoolean(ARGS_SHORT_BUTTON_STYLE))
        {
            TextView ok = (TextView) root.findViewById(R.id.ok);

            ViewGroup.LayoutParams cancelLayoutParams = cancel.getLayoutParams();
            // Shrinks the height to two thirds with integer division, for example 100 becomes 66
            // and 90 becomes 60.
            cancelLayoutParams.height = (cancelLayoutParams.height*2)/3;
            cancel.setLayoutParams(cancelLayoutParams);
            // In this style only Cancel gets the bt_yellow background, while OK keeps the
            // background from the layout.
            cancel.setBackgroundResource(R.drawable.bt_yellow);

            ViewGroup.LayoutParams okLayoutParams = ok.getLayoutParams();
            okLayoutParams.height = (okLayoutParams.height*2)/3;
            ok.setLayoutParams(okLayoutParams);
        }

        


        return root;
    }


}
