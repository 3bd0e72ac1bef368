/*
 * Once the shared change-email login handling has run, this sets the Asul regular font on the
 * password and new email fields.
 */
package ata.squid.kaw.link;

import android.graphics.Typeface;

import ata.squid.common.link.AtaChangeEmailCommonActivity;

public class AtaChangeEmailActivity extends AtaChangeEmailCommonActivity {
    @Override
    protected void onLogin() {
        super.onLogin();

        Typeface guideFont = Typeface.createFromAsset(getAssets(), "fonts/Asul-Regular.ttf");
        password.setTypeface(guideFont);
        newEmail.setTypeface(guideFont);
    }
}
