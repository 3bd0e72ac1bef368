/*
 * Shows a form for choosing a new username once the user is logged in and sends it to the points
 * manager when the accept button is tapped. A counter shows how many characters remain, turning
 * red below zero. Input filters limit the length and pass text through UsernameInputFilter. A
 * boolean extra in the launching intent chooses whether a name token is used. Subclasses provide
 * the counter's normal text color.
 */
package ata.squid.common.store;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.util.UsernameInputFilter;

/**
 * Asks for a new username.
 */
public abstract class ChangeUsernameCommonActivity extends BaseActivity {
    @Override
    public void onLogin() {
        setContentView(R.layout.points_store_change_username);


        final TextView view = findTextViewById(R.id.points_store_change_username_text);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = findTextViewById(R.id.points_store_change_username_chars_left);
                // The counter is updated only if the layout has one.
                if (textView != null) {
                    // The limit comes from a resource; for example, with a limit of 20 and 23
                    // characters, charsLeft is -3 and the counter shows red.
                    int charsLeft = getResources().getInteger(R.integer.username_max_length) - s.length();
                    textView.setText(charsLeft + " characters left");
                    if (charsLeft < 0) {
                        textView.setTextColor(Color.RED);
                    }
                    else {
                        textView.setTextColor(getTextColor());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        view.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(getResources().getInteger(R.integer.username_max_length)),
            new UsernameInputFilter()
        });

        findViewById(R.id.points_store_change_username_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ActivityUtils.appIntent(PointsStoreCommonActivity.class);

                String text = findTextViewById(R.id.points_store_change_username_text).getText().toString();
                Bundle extras = getIntent().getExtras();
                // Defaults to false when the intent has no extras or the key is absent.
                boolean useNameToken = false;
                if(extras != null) {
                    useNameToken = extras.getBoolean("useNameToken", false);
                }
                // The activity finishes only when the change returns a result; the progress
                // message is shown while the request runs.
                core.pointsManager.changeUsername(text, useNameToken, new ProgressCallback<String>(getString(R.string.store_changing_username)) {
                    @Override
                    protected void onResult(String result) throws RemoteClient.FriendlyException {
                        finish();
                    }
                });
                // The OK result is set as soon as the request is sent, before the server replies,
                // so it is in place when finish() runs.
                setResult(RESULT_OK, i);
            }
        });
    }

    /**
     * Text color for the characters-left counter while the username is within the length limit.
     */
    protected abstract int getTextColor();
}
