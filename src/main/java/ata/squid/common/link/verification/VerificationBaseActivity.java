/*
 * Runs a six-box verification code screen shared by several account flows. onLogin reads the
 * request token and code expiry from the start intent, then sets up the instructions, the inputs
 * and the resend countdown. Each box moves focus forward on input and back on delete. Once all six
 * boxes hold text, the joined code goes to the subclass's onInputVerificationCode. Typed digits
 * are saved on pause and restored in setupInputs. Resend stays disabled until the expiry passes by
 * server time, and a new code restarts the countdown.
 */
package ata.squid.common.link.verification;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.VerificationCodeInfo;

public abstract class VerificationBaseActivity extends BaseActivity {

    /**
     * These are intent extra keys for the starter. A missing token reads as an empty string. A
     * missing expiry reads as zero, which shows the resend button at once.
     */
    public static final String ATA_VERIFICATION_REQUEST_AUTH_TOKEN = "ATA_VERIFICATION_REQUEST_AUTH_TOKEN";
    public static final String ATA_VERIFICATION_CODE_EXPIRATION = "ATA_VERIFICATION_CODE_EXPIRATION";
    /**
     * Passed unchanged to every account manager call and to the login result.
     */
    protected String requestAuthToken;
    /**
     * Expiry of the current code in seconds of server time, compared with getCurrentServerTime;
     * zero means none is known.
     */
    protected long verificationCodeExpiration;

    @Injector.InjectView(R.id.ata_account_verify_create_instructions)
    protected TextView verificationInstructions;

    @Injector.InjectView(R.id.verification_code_1)
    protected EditText verificationCode1;
    @Injector.InjectView(R.id.verification_code_2)
    protected EditText verificationCode2;
    @Injector.InjectView(R.id.verification_code_3)
    protected EditText verificationCode3;
    @Injector.InjectView(R.id.verification_code_4)
    protected EditText verificationCode4;
    @Injector.InjectView(R.id.verification_code_5)
    protected EditText verificationCode5;
    @Injector.InjectView(R.id.verification_code_6)
    protected EditText verificationCode6;
    @Injector.InjectView(R.id.error_message_text)
    protected TextView errorMessageText;
    @Injector.InjectView(R.id.resend_code_text)
    protected TextView resendCodeText;
    @Injector.InjectView(R.id.resend_code_timer)
    protected TextView resendCodeTimer;
    @Injector.InjectView(R.id.resend_code_button)
    protected TextView resendCodeButton;
    @Injector.InjectView(R.id.resend_code_disabled_button)
    protected TextView resendCodeDisabledButton;
    @Injector.InjectView(R.id.change_email_view)
    protected LinearLayout changeEmailView;
    @Injector.InjectView(R.id.change_email_button)
    protected TextView changeEmailButton;

    /**
     * Starts empty so the loops in saveVerificationCode and checkAndSubmit do nothing if they run
     * before setupInputs fills it.
     */
    protected EditText[] verificationCodeInputs = new EditText[] {};
    /**
     * Holds one character per box, with a space for each empty box; it is null until the first
     * pause.
     */
    private StringBuilder savedVerificationCode;
    /**
     * Holds the running resend countdown; it is cancelled on pause, on destroy and before a
     * replacement starts.
     */
    private CountDownTimer resendTimeRemaining;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a still-running timer from updating views of a destroyed activity.
        if (resendTimeRemaining != null) {
            resendTimeRemaining.cancel();
            resendTimeRemaining = null;
        }
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_enter_verification);
        setTitle(R.string.settings_page_account_activity_title);
        Bundle bundle = getIntent().getExtras();
        requestAuthToken = bundle.getString(ATA_VERIFICATION_REQUEST_AUTH_TOKEN, "");
        // If onLogin runs again, an expiry already set, for example by a resend, is kept rather
        // than replaced by the intent's original value.
        if (verificationCodeExpiration==0) {
            verificationCodeExpiration = bundle.getLong(ATA_VERIFICATION_CODE_EXPIRATION, 0);
        }

        setupVerificationInstructions();
        setupInputs();
        setupResendCodeView();
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whatever screen started this one.
                finish();
            }
        });
        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewVerificationCode();
            }
        });
    }

    private void requestNewVerificationCode() {
        core.ataAccountManager.requestNewVerificationCode(requestAuthToken,  new ProgressCallback<VerificationCodeInfo>("Loading...") {
            @Override
            protected void onResult(final VerificationCodeInfo verificationCodeInfo) {
                // The new code's expiry replaces the old one, and the countdown is rebuilt from
                // it.
                verificationCodeExpiration = verificationCodeInfo.codeExpirationTime;
                setupResendCodeView();
            }
        });
    }
    
    @Override
    public void onPause() {
        // Digits are captured on every pause so setupInputs can put them back. The timer is not
        // restarted on resume; only setupResendCodeView starts one.
        saveVerificationCode();
        super.onPause();
        if (resendTimeRemaining != null) {
            resendTimeRemaining.cancel();
            resendTimeRemaining = null;
        }
    }
    
    private void saveVerificationCode() {
        savedVerificationCode = new StringBuilder();
        for (EditText verificationCodeInput: verificationCodeInputs) {
            // Example: boxes "1", "", "3", "4", "", "" save as "1 34  ", keeping each digit at its
            // box index.
            if (verificationCodeInput.getText().toString().isEmpty()) {
                savedVerificationCode.append(" ");
            }
            savedVerificationCode.append(verificationCodeInput.getText().toString());
        }
    }
    
    private void restoreSavedVerificationCode() {
        if (savedVerificationCode == null) {
            return;
        }
        for (int i=0; i<savedVerificationCode.length(); i++) {
            char digit = savedVerificationCode.charAt(i);
            // Index i maps to box i. Spaces are skipped so empty boxes stay empty, and characters
            // beyond the box count are ignored.
            if (i < verificationCodeInputs.length && digit != ' ') {
                  verificationCodeInputs[i].setText(String.valueOf(digit));
            }
        }
    }
    
    private void setupResendCodeView() {
        if (resendTimeRemaining != null) {
            // Cancelling first keeps two timers from writing to the same views.
            resendTimeRemaining.cancel();
        }
        // Example: expiry 1000 and server time 940 leave 60 s, so the timer runs and only the
        // disabled button shows. A zero or past expiry goes straight to the enabled button.
        if ((verificationCodeExpiration - SquidApplication.sharedApplication.getCurrentServerTime() > 0 && verificationCodeExpiration != 0)) {
            resendCodeText.setVisibility(View.VISIBLE);
            resendCodeTimer.setVisibility(View.VISIBLE);
            resendCodeDisabledButton.setVisibility(View.VISIBLE);
            resendCodeButton.setVisibility(View.GONE);

            // The duration is converted from seconds to milliseconds, and the timer ticks once a
            // second.
            resendTimeRemaining = new CountDownTimer((verificationCodeExpiration - SquidApplication.sharedApplication.getCurrentServerTime())*1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining time is recomputed from the server clock on each tick rather than
                    // from millisUntilFinished, and is clamped so it never shows below zero.
                    long secondsRemaining = verificationCodeExpiration - SquidApplication.sharedApplication.getCurrentServerTime();
                    if (secondsRemaining < 0) {
                        secondsRemaining = 0;
                    }
                    String formattedTime = Utility.formatMMSS(secondsRemaining);
                    resendCodeTimer.setText(formattedTime);
                }
                @Override
                public void onFinish() {
                    // Leaves the same view state as the else branch below.
                    resendCodeText.setVisibility(View.INVISIBLE);
                    resendCodeTimer.setVisibility(View.INVISIBLE);
                    resendCodeDisabledButton.setVisibility(View.GONE);
                    resendCodeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        } else {
            resendCodeText.setVisibility(View.INVISIBLE);
            resendCodeTimer.setVisibility(View.INVISIBLE);
            resendCodeDisabledButton.setVisibility(View.GONE);
            resendCodeButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Clearing the boxes fires their watchers, but checkAndSubmit returns at the first empty box,
     * so nothing is resubmitted.
     */
    protected void setErrorMessageText(String errorMessage) {
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(errorMessage);
        // Focus moves first, and empty text never moves focus forward, so the cursor stays in the
        // first box.
        verificationCode1.requestFocus();
        for (EditText verificationCodeInput: verificationCodeInputs) {
            verificationCodeInput.setText("");
        }
    }
    
    /**
     * Returns at the first empty box; otherwise it joins the box texts in array order. Because
     * every text change calls it, the code is sent as soon as the last empty box is filled,
     * whichever box that is.
     */
    private void checkAndSubmit() {
        StringBuilder verificationCode = new StringBuilder();
        for (EditText verificationCodeInput: verificationCodeInputs) {
            if (verificationCodeInput.getText().toString().isEmpty()) {
                return;
            } 
            verificationCode.append(verificationCodeInput.getText().toString());
        }
        onInputVerificationCode(verificationCode.toString());
    }

    protected abstract void onInputVerificationCode(String verificationCode);
    
    protected abstract void setupVerificationInstructions();
    
    protected void setupInputs() {
        verificationCode1.requestFocus();
        // Array order sets both the digit order of the code and the focus chain.
        verificationCodeInputs = new EditText[] {
                verificationCode1, verificationCode2, verificationCode3, verificationCode4, verificationCode5, verificationCode6};
        for (int i=0; i<verificationCodeInputs.length; i++) {
            final EditText input = verificationCodeInputs[i];
            // The first box gets leftIndex -1 and no key listener. The last box gets rightIndex 6
            // and keeps focus.
            final int leftIndex = i-1;
            final int rightIndex = i+1;
            if (leftIndex >= 0) {
                final EditText leftInput = verificationCodeInputs[leftIndex];
                input.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        String text = input.getText().toString();
                        boolean isKeyDown = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
    
                        // Delete in an empty box moves focus left and clears that box too, so one
                        // press erases the previous digit. Acting only on key down stops the
                        // key-up event from erasing a second digit, and returning true consumes
                        // the press.
                        if (keyCode == KeyEvent.KEYCODE_DEL && isKeyDown && text.isEmpty()) {
                            leftInput.requestFocus();
                            leftInput.setText("");
                            return true;
                        }
    
                        return false;
                    }
                });
            }
    
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (rightIndex < verificationCodeInputs.length) {
                        EditText rightInput = verificationCodeInputs[rightIndex];
                        String text = input.getText().toString();
                        // Only non-empty text moves focus, so clearing a box, as the delete path
                        // does, does not jump forward.
                        if (!text.isEmpty()) {
                            rightInput.requestFocus();
                        }
                    }
                    // This also runs for programmatic setText calls from restore and error
                    // clearing.
                    checkAndSubmit();
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        
        // Restoring after the watchers are attached means restored digits move focus. If all six
        // were saved, the code is submitted again immediately.
        restoreSavedVerificationCode();
    }
}
