/*
 * After the shared change-password activity finishes its login handling, this sets the Asul
 * regular font on the current, new and confirm password fields.
 */
package ata.squid.kaw.link;

import android.graphics.Typeface;

import ata.squid.common.link.AtaChangePasswordCommonActivity;

public class AtaChangePasswordActivity extends AtaChangePasswordCommonActivity {
    @Override
    protected void onLogin() {
        super.onLogin();

        Typeface guideFont = Typeface.createFromAsset(getAssets(), "fonts/Asul-Regular.ttf");
        currentPassword.setTypeface(guideFont);
        newPassword.setTypeface(guideFont);
        confirmPassword.setTypeface(guideFont);
    }
}
