/*
 * Supplies the title and the send step for PostMessageActivity's message form. The text goes to
 * core.userManager.setStatusMessage, and SendMessageCallback shows "Setting status..." while the
 * request runs.
 */
package ata.squid.common.profile;

import ata.squid.common.PostMessageActivity;

/**
 * Sets the player's status message, shown on the profile.
 */
public class SetStatusMessageCommonActivity extends PostMessageActivity {
    @Override
    protected CharSequence getMessageTitle() {
        return "Status message";
    }

    @Override
    protected void sendMessage(String message) {
        core.userManager.setStatusMessage(message, new SendMessageCallback<Void>("Setting status..."));
    }
}
