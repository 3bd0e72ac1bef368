/*
 * Shows a guild's description and lets guild admins edit and save it. updateProfileView fills the
 * field from text saved in onPause, falling back to the guild's stored description, and refreshes
 * the remaining-characters counter. For admins it enables the field with a 1000-character cap and
 * a live counter; for everyone else the field is disabled and the edit panel is hidden.
 * onSetGuildInfo sends the text through guildManager.setDescription and finishes once a result
 * comes back.
 */
package ata.squid.common.guild;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;

public class GuildInfoCommonActivity extends BaseGuildActivity {
    @Injector.InjectView(R.id.guild_info_chars_remained)
    public TextView charsRemained;

    @Injector.InjectView(R.id.guild_info_description)
    public EditText guildDescription;

    @Injector.InjectView(R.id.guild_info_edit_panel)
    public View editPanel;

    /**
     * The cap feeds both the input length filter and the remaining-characters counter.
     */
    protected final int MAX_GUILD_DESCRIPTION = 1000;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alternate_menu, menu);
        return true;
    }

    @Override
    public void onPause() {
        // Saving under the "guildDescription" key before super.onPause lets updateProfileView
        // restore an unsaved edit through loadEditTextState.
        saveEditTextState(guildDescription, "guildDescription");
        super.onPause();
    }

    /**
     * Sends the whole current text, shows the guild_setting_info progress message, and closes the
     * screen only when the call returns a result.
     */
    public void onSetGuildInfo(View v) {
        core.guildManager.setDescription(guildId,
                guildDescription.getText().toString(),
                new ProgressCallback<Guild>(ActivityUtils.tr(R.string.guild_setting_info)) {

                    @Override
                    protected void onResult(Guild result) {
                        finish();
                    }
                });
    }

    @Override
    protected void renderContentView() {
        setContentView(R.layout.guild_info);
    }

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {
        // Text restored from a saved state takes priority over the description from the profile.
        if (!loadEditTextState(guildDescription, "guildDescription"))
            guildDescription.setText(guildProfile.guild.description);

        updateRemaining(guildDescription.getText());

        if (GuildMember.GuildMemberRole.isGuildAdmin(guildProfile.role)) {
            charsRemained
                    .setText(ActivityUtils.tr(
                            R.string.input_dialog_chars_remained,
                            MAX_GUILD_DESCRIPTION - guildDescription.length()));
            guildDescription.setEnabled(true);
            guildDescription.setFocusableInTouchMode(true);
            // The length filter caps what can be entered at 1000 characters.
            guildDescription.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_GUILD_DESCRIPTION) });
            guildDescription
                    .setImeOptions(EditorInfo.IME_ACTION_DONE);
            guildDescription.requestFocus();

            // Only the afterTextChanged hook is used, so the counter updates after each edit.
            guildDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateRemaining(s);
                }
            });
        } else {
            // Non-admins get a read-only field, and the save controls in editPanel are hidden.
            guildDescription.clearFocus();
            guildDescription.setEnabled(false);
            guildDescription.setFocusableInTouchMode(false);
            editPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Remaining characters are the cap minus the current length, so 250 characters show 750.
     */
    protected void updateRemaining(Editable s) {
        charsRemained.setText(ActivityUtils.tr(R.string.input_dialog_chars_remained,
                MAX_GUILD_DESCRIPTION - s.length()));
    }
}
