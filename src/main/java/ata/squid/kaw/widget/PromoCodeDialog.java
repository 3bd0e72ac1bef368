/*
 * Dialog fragment for typing a promo token and redeeming it. The ARGS_TOKEN and ARGS_SUCCESS
 * arguments decide how onCreateView draws it: with an editable input, or in a read-only done
 * state. Pressing OK passes the typed text to core.crossPromoManager.redeemToken and dismisses the
 * dialog at once. When a redeemed result comes back, the callback replaces the arguments and shows
 * the same fragment again, so onCreateView redraws it in the done state.
 */
package ata.squid.kaw.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.cross_promo.IncomingCrossPromoCampaign;
import ata.squid.kaw.R;

public class PromoCodeDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String ARGS_TOKEN = "token";
    private static final String ARGS_SUCCESS = "success";

    private EditText tokenInput;
    private TextView message;
    private TextView okButton;
    private TextView cancelButton;
    private TextView doneButton;

    public static PromoCodeDialog instance(IncomingCrossPromoCampaign token){
        PromoCodeDialog dialog = new PromoCodeDialog();
        Bundle args = new Bundle();
        // Only a redeemed campaign's token goes into the arguments, with no success flag, so the
        // dialog opens saying "Code already redeemed." Otherwise the bundle stays empty and the
        // dialog opens in input mode.
        if (token != null && token.redeemed)
            args.putString(ARGS_TOKEN, token.token);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
            case R.id.done:
                dismiss();
                break;
            case R.id.ok:
                final FragmentManager manager = getParentFragmentManager();
                // Kept in a local so the anonymous callback can rewrite the arguments of this
                // fragment and show it again after the dismiss() below has run.
                final PromoCodeDialog dialog = this;
                core.crossPromoManager.redeemToken(tokenInput.getText().toString(), new ProgressCallback<IncomingCrossPromoCampaign>(getBaseActivity(), getString(R.string.settings_page_account_redeem_token_progress)) {
                    @Override
                    protected void onResult(IncomingCrossPromoCampaign result) {
                        Bundle args = new Bundle();
                        if (result != null && result.redeemed) {
                            args.putString(ARGS_TOKEN, result.token);
                            args.putBoolean(ARGS_SUCCESS, true);
                        }
                        // Replaces the whole bundle, so a null or unredeemed result leaves it
                        // empty, and the success check in onComplete then reads false.
                        dialog.setArguments(args);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // The dialog is already dismissed, so it comes back only when onResult
                        // stored a success flag. With no success flag it stays closed.
                        if (dialog.getArguments().getBoolean(ARGS_SUCCESS))
                            dialog.show(manager, null);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                        super.onFailure(e);
                    }
                });

                // Runs straight after the request is handed off, without waiting for any callback.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String token = args.getString(ARGS_TOKEN);
        // getBoolean returns false when the key is absent. The boxed value is unboxed in the check
        // below.
        Boolean success = args.getBoolean(ARGS_SUCCESS);

        View root =  inflater.inflate(R.layout.promo_code, container, false);
        tokenInput = (EditText)root.findViewById(R.id.token_input);
        message = (TextView)root.findViewById(R.id.message);
        cancelButton = (TextView)root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        okButton = (TextView)root.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        doneButton = (TextView)root.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        // With a token present, the message depends on the success flag. Either way the view
        // switches to the read-only done state.
        if (token != null && !token.isEmpty()) {
            if (success) {
                message.setText("Code redeemed successfully!");
                message.setTextColor(Color.GREEN);
            } else
                message.setText("Code already redeemed.");
            setDone(token);
        }

        return root;
    }

    /**
     * Puts the code into the input and disables it, then swaps OK and Cancel for Done. INVISIBLE
     * hides the two buttons but keeps their layout space.
     */
    public void setDone(String code) {
        tokenInput.setText(code);
        tokenInput.setEnabled(false);
        doneButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }
}
