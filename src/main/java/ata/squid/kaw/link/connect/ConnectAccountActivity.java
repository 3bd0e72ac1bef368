/*
 * Adds this app's look to the shared connect-account screen by restyling the create and login tabs
 * for the current action and setting the Asul regular font on the username, password and confirm
 * fields. Both overrides call the base method first, so the base setup runs before this styling.
 */
package ata.squid.kaw.link.connect;

import android.graphics.Typeface;

import ata.squid.common.link.connect.AtaAccountAction;
import ata.squid.common.link.connect.ConnectAccountCommonActivity;
import ata.squid.kaw.R;

public class ConnectAccountActivity extends ConnectAccountCommonActivity {

    @Override
    protected void setCurrentActionViews() {
        super.setCurrentActionViews();

        // The tab for the current action gets the active background and white text, and the other
        // tab gets the inactive background and beige text. Any action other than these two leaves
        // the base styling untouched.
        if (currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            newAccountTab.setBackgroundResource(R.drawable.bt_tap_active);
            loginTab.setBackgroundResource(R.drawable.bt_tap_nonactive);
            newAccountTab.setTextColor(getResources().getColor(R.color.white));
            loginTab.setTextColor(getResources().getColor(R.color.beige));

        } else if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
            newAccountTab.setBackgroundResource(R.drawable.bt_tap_nonactive);
            loginTab.setBackgroundResource(R.drawable.bt_tap_active);
            newAccountTab.setTextColor(getResources().getColor(R.color.beige));
            loginTab.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void setupInputFields() {
        super.setupInputFields();

        //Set font for edit texts
        Typeface guideFont = Typeface.createFromAsset(getAssets(), "fonts/Asul-Regular.ttf");
        usernameInput.setTypeface(guideFont);
        passwordInput.setTypeface(guideFont);
        confirmPasswordInput.setTypeface(guideFont);
    }
}
