/*
 * After the shared change-email verification screen sets up its inputs, this applies the bold Asul
 * font to each code input box.
 */
package ata.squid.kaw.link.verification;

import android.graphics.Typeface;
import android.widget.EditText;

import ata.squid.common.link.verification.ChangeEmailVerificationCommonActivity;

public class ChangeEmailVerificationActivity extends ChangeEmailVerificationCommonActivity {
    @Override
    protected void setupInputs() {
        super.setupInputs();

        //Set font for edit texts
        Typeface guideFont = Typeface.createFromAsset(getAssets(), "fonts/Asul-Bold.ttf");
        // An empty list of code inputs means nothing gets restyled.
        for (EditText verificationCodeInput : verificationCodeInputs) {
            verificationCodeInput.setTypeface(guideFont);
        }
    }
}
