/*
 * Shows the management screen for one guild member, adding a silence toggle and localized role
 * names to the common member screen. onLogin builds the role-name table and, when no member is set
 * yet, parses the member from the "guild_member" JSON intent extra before calling the superclass
 * login. updateGuildMember enables the title, role, kick and silence buttons according to the
 * viewer's own role in guildProfile. It labels the silence button by the member's current state.
 * Silencing asks for confirmation, then calls block or unblock on the guild manager.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.guild.GuildMemberManageCommonActivity;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.kaw.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildMemberManageActivity extends GuildMemberManageCommonActivity  {

	@Injector.InjectView(R.id.guild_member_manage_silence) public ImageButton silenceButton;
	@Injector.InjectView(R.id.guild_member_manage_silence_text) public TextView silenceText;
	
	// role id -> displayed role name
	HashMap<Integer, String> roleNames = new HashMap<Integer, String>();
	
	/**
	 * Dialog, progress and success texts all follow guildMember.silence: a member who is already
	 * silenced gets the unsilence wording.
	 */
	public void changeSilence(boolean silence){
		CharSequence confirmText;
		final CharSequence progress;
		final CharSequence success;
		if(guildMember.silence){
			confirmText = ActivityUtils.tr(R.string.guild_member_manage_unsilence_alert);
			progress = ActivityUtils.tr(R.string.guild_member_manage_unsilencing);
			success = ActivityUtils.tr(R.string.guild_member_manage_unsilenced);
		} else {
			confirmText = ActivityUtils.tr(R.string.guild_member_manage_silence_alert);
			progress = ActivityUtils.tr(R.string.guild_member_manage_silencing);
			success = ActivityUtils.tr(R.string.guild_member_manage_silenced);
		}
		ActivityUtils.showConfirmationDialog(this, 
				confirmText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-checked when the user confirms: a silenced member is unblocked, any other
					// is blocked, and both requests carry the chosen progress and success texts.
					if(guildMember.silence) {
						core.guildManager.unblockGuildMember(guildId, guildMember.userId, new GuildMemberChangeCallBack(progress, success));
					} else {
						core.guildManager.blockGuildMember(guildId, guildMember.userId, new GuildMemberChangeCallBack(progress, success));
					}
				}
		});
	}
	
	@Override
	public void onButtonClick(View view){
		if(view == silenceButton) {
			changeSilence(guildMember.silence);
		} else {
			super.onButtonClick(view);
		}
	}
	
	@Override
	public void onChangeMemberRole() {
		// Sends the member in its string form under "guild_member", the same key this screen
		// parses as JSON in onLogin, and starts the role screen with request code 0.
		Intent intent = ActivityUtils.appIntent(GuildMemberManageRoleActivity.class);
	    intent.putExtra("guild_member", guildMember.toString());
	    intent.putExtra("guild_id", guildId);
	    startActivityForResult(intent, 0);
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		roleNames.put(0, getResources().getString(R.string.guild_role_dnexist));
		roleNames.put(1, getResources().getString(R.string.guild_role_owner));
		roleNames.put(4, getResources().getString(R.string.guild_role_pending));
		roleNames.put(3, getResources().getString(R.string.guild_role_member));
		roleNames.put(110, getResources().getString(R.string.guild_role_war_chief));
		roleNames.put(120, getResources().getString(R.string.guild_role_commander));
		roleNames.put(130, getResources().getString(R.string.guild_role_armsmaster));
		roleNames.put(140, getResources().getString(R.string.guild_role_captain));
		roleNames.put(150, getResources().getString(R.string.guild_role_knight));
		roleNames.put(160, getResources().getString(R.string.guild_role_recruiter));		
		roleNames.put(170, getResources().getString(R.string.guild_role_discipliner));
		
		// Parses only when no member is set yet; malformed JSON becomes a FriendlyException
		// carrying the load-failure message and the original error.
		if (guildMember == null) {
			String guildMemberJson = getIntent().getExtras().getString("guild_member");
			try {
				guildMember = Model.create(GuildMember.class, new JSONObject(guildMemberJson));
			} catch (JSONException e) {
				throw new RemoteClient.FriendlyException(getString(R.string.guild_member_load_fail), e);
			}
		}
		super.onLogin();
	}
	
	@Override
	protected void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_member_manage);
		setTitle("Manage");
	}
	
	@Override
	protected void updateGuildMember() {
		super.updateGuildMember();
		// The label uses the managed member's role, while the permission checks below use the
		// viewer's role from guildProfile.
		String roleString = roleNames.get(guildMember.role);
		playerGuildRole.setText(roleString);
		// Change-title and change-role are enabled or disabled together by one permission.
		if(GuildMember.GuildMemberRole.canChangeRole(guildProfile.role)){
			changeTitleButton.setEnabled(true);
			changeRoleButton.setEnabled(true);
		} else {
			changeTitleButton.setEnabled(false);
			changeRoleButton.setEnabled(false);
		}
		if(GuildMember.GuildMemberRole.canDropMember(guildProfile.role)){
			kickButton.setEnabled(true);
		} else {
			kickButton.setEnabled(false);
		}
		if(GuildMember.GuildMemberRole.canMuteMember(guildProfile.role)){
			silenceButton.setEnabled(true);
		} else {
			silenceButton.setEnabled(false);
		}
		// The label and icon show the action a click would take: a silenced member shows unmute.
		if(guildMember.silence){
			silenceText.setText(ActivityUtils.tr(R.string.guild_member_manage_unsilence));
			silenceButton.setImageResource(R.drawable.title_unmute);
		} else {
			silenceText.setText(ActivityUtils.tr(R.string.guild_member_manage_silence));
			silenceButton.setImageResource(R.drawable.title_mute);
		}
	}

}
