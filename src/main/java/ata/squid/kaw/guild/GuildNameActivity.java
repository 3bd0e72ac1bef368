/*
 * Lets a guild owner rename the guild. On login it fetches the rename cost and shows it on the
 * accept button, or closes the screen with a toast if that fetch fails. When the profile arrives,
 * updateProfileView fills the name field from a saved draft or from the current name. Owners get
 * an editable field capped at MAX_GUILD_NAME characters with a live remaining count; everyone else
 * sees a disabled field and a hidden edit panel. onSetGuildName sends the typed text and closes
 * the screen on success, and onPause saves the draft under "guildName" so it can be restored on
 * the next render.
 */
package ata.squid.kaw.guild;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildNameActivity extends BaseGuildActivity{

  /**
   * Cap used both by the input LengthFilter and by the remaining-character count, so a
   * 12-character name shows 40 - 12 = 28 remaining.
   */
  protected final int               MAX_GUILD_NAME              = 40;

  @Injector.InjectView(R.id.guild_info_name)
  public EditText                   guildName;

  @Injector.InjectView(R.id.guild_info_chars_remained)
  public TextView                   charsRemained;

  @Injector.InjectView(R.id.guild_info_set)
  public Button                     acceptButton;
  
  @Injector.InjectView(R.id.guild_info_edit_panel)
  public View                       editPanel;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflate = getMenuInflater();
    inflate.inflate(R.menu.alternate_menu, menu);
    return true;
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    super.onLogin();

    // The accept button's label depends on this cost: a positive cost is formatted into the label,
    // and zero or below uses the no-cost label.
    core.guildManager.getNameChangeCost(new BaseActivity.ProgressCallback<Integer>(getString(R.string.guild_manage_name_cost_progress)) {
      @Override
      public void onFailure(RemoteClient.Failure failure) {
        super.onFailure(failure);

        // Without the cost the button cannot state a price, so a failed fetch ends the screen
        // instead of leaving it half set up.
        ActivityUtils.makeToast(GuildNameActivity.this, R.string.guild_manage_name_failed, Toast.LENGTH_LONG).show();
        GuildNameActivity.this.finish();
      }

      @Override
      protected void onResult(Integer cost) throws RemoteClient.FriendlyException {
        if (cost > 0) {
          acceptButton.setText(ActivityUtils.tr(R.string.guild_manage_name_accept_button, cost));
        } else {
          acceptButton.setText(R.string.guild_manage_name_accept_button_no_cost);
        }
      }
    });
  }
  
  @Override
  public void onPause() {

    // The key must match the one read by loadEditTextState in updateProfileView, or a draft typed
    // before a pause is lost on the next profile render.
    saveEditTextState(guildName, "guildName");
    super.onPause();
  }

  public void onSetGuildName(View v) {

    // Sends the field text as typed together with the inherited guildId; on success it shows a
    // confirmation toast and closes the screen.
    core.guildManager.setName(guildId, guildName.getText().toString(), new BaseActivity.ProgressCallback<Guild>(
        ActivityUtils.tr(R.string.guild_manage_name_progress)) {

      @Override
      protected void onResult(Guild result) {
        ActivityUtils.makeToast(GuildNameActivity.this, R.string.guild_manage_name_completed, Toast.LENGTH_LONG).show();
        GuildNameActivity.this.finish();
      }
    });
  }

  @Override
  protected void renderContentView() {
    setContentView(R.layout.guild_name);
  }

  @Override
  protected void updateProfileView(GuildProfile profile) {

    // The saved draft takes priority, and the server's name is used only when no draft was
    // restored, so pausing and resuming does not overwrite the user's edits.
    if (!loadEditTextState(guildName, "guildName")) {
      guildName.setText(profile.guild.name);
    }
    // The count is set for owners and non-owners alike, before the role check below.
    updateRemaining(guildName.getText());

    if (GuildMember.GuildMemberRole.isGuildOwner(profile.role)) {
      charsRemained.setText(ActivityUtils.tr(R.string.input_dialog_chars_remained, MAX_GUILD_NAME - guildName.length()));

      guildName.setEnabled(true);
      guildName.setFocusableInTouchMode(true);
      // The filter stops typing past 40 characters, so the count reached through typing stays at
      // zero or above.
      guildName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_GUILD_NAME) });
      guildName.setImeOptions(EditorInfo.IME_ACTION_DONE);
      guildName.requestFocus();
      // Recomputes the remaining count after every edit; the other two callbacks are empty because
      // only the final text matters.
      guildName.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          updateRemaining(s);
        }
      });
    } else {
      // Non-owners cannot focus or edit the name, and the panel holding the accept button is
      // removed from the layout.
      guildName.clearFocus();
      guildName.setEnabled(false);
      guildName.setFocusableInTouchMode(false);
      editPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Remaining count is MAX_GUILD_NAME minus the current length, for example 40 - 15 = 25 for a
   * 15-character name.
   */
  protected void updateRemaining(Editable s) {

    charsRemained.setText(ActivityUtils.tr(R.string.input_dialog_chars_remained, MAX_GUILD_NAME - s.length()));
  }

}
