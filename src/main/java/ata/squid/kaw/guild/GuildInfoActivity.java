/*
 * Fills the guild description field, either from text saved for the "guildDescription" key or from
 * the server profile, and then makes it either an editable field or a read-only one. If the
 * viewer's role may edit guild info, the field becomes a focused text box of at most 1000
 * characters with a live remaining-characters count. Otherwise it is disabled and the edit panel
 * is hidden.
 */
package ata.squid.kaw.guild;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import ata.common.ActivityUtils;
import ata.squid.common.guild.GuildInfoCommonActivity;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildInfoActivity extends GuildInfoCommonActivity {

	@Override
	protected void updateProfileView(GuildProfile guildProfile) {
		//load saved clan description if it exist
		if (!loadEditTextState(guildDescription, "guildDescription")) {
			//if nothing saved - set it from server
			guildDescription.setText(guildProfile.guild.description);
		}
		// Runs before the role check, so the counter matches restored or server text even for
		// read-only viewers.
		updateRemaining(guildDescription.getText());
		if (GuildMember.GuildMemberRole.canEditGuildInfo(guildProfile.role)) {
			// Remaining count is 1000 minus the current length, so a 240-character description
			// shows 760.
			charsRemained.setText(ActivityUtils.tr(
					R.string.input_dialog_chars_remained, 1000 - guildDescription.length()));
			guildDescription.setEnabled(true);
			guildDescription.setFocusableInTouchMode(true);
			// LengthFilter stops typed and pasted input at 1000 characters, the same limit the
			// counter subtracts from.
			guildDescription.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
			guildDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
			guildDescription.requestFocus();
			// afterTextChanged recalculates the counter after every edit.
			guildDescription.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					updateRemaining(s);
				}
			});
		} else {
			guildDescription.clearFocus();
			guildDescription.setEnabled(false);
			guildDescription.setFocusableInTouchMode(false);
			editPanel.setVisibility(View.GONE);
		}
	}
	
}
