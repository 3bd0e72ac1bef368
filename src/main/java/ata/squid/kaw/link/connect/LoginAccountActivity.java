/*
 * Once the shared login screen has set up its input fields, this applies the Asul regular font to
 * the username and password inputs.
 */
package ata.squid.kaw.link.connect;

import android.graphics.Typeface;

import ata.squid.common.link.connect.LoginAccountCommonActivity;

public class LoginAccountActivity extends LoginAccountCommonActivity {

    @Override
    protected void setupInputFields() {
        super.setupInputFields();

        //Set font for edit texts
        Typeface guideFont = Typeface.createFromAsset(getAssets(), "fonts/Asul-Regular.ttf");
        usernameInput.setTypeface(guideFont);
        passwordInput.setTypeface(guideFont);
    }
}
