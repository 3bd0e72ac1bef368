/*
 * Shows the guild management screen: the guild name, the viewer's role name, and action buttons
 * whose panels, icons, labels and enabled state follow the viewer's role permissions. Button
 * clicks open other guild screens or show confirmation dialogs that call the guild manager.
 * onLogin fills the role-name table before delegating to the superclass. updateProfileView caches
 * the guild being shown, and the click handlers read its id from that cache. After the join
 * setting changes, the view is redrawn from guildProfile. After leaving or disbanding, the
 * player's guild state is cleared through core, the profile is reloaded and the screen closes.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildManageCommonActivity;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.common.guild.GuildInfoCommonActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.kaw.R;

import java.util.HashMap;

public class GuildManageActivity extends GuildManageCommonActivity {
	
	@Injector.InjectView(R.id.guild_avatar) public ImageView guildAvatar;
	@Injector.InjectView(R.id.guild_name) public TextView guildName;
	@Injector.InjectView(R.id.guild_role) public TextView guildRole;
	
	@Injector.InjectView(R.id.guild_manage_view_applicants) public ImageButton viewApplicantsButton;
	@Injector.InjectView(R.id.guild_manage_join_requests) public ImageButton joinRequestButton;
	@Injector.InjectView(R.id.guild_manage_view_applicants_panel) public View viewApplicantsPanel;
	@Injector.InjectView(R.id.guild_manage_join_requests_panel) public View joinRequestPanel;
	
	@Injector.InjectView(R.id.guild_manage_join_requests_desc) public TextView joinRequestDesc;
	
	@Injector.InjectView(R.id.guild_manage_update_info) public ImageButton updateInfoButton;
	@Injector.InjectView(R.id.guild_manage_update_info_desc) public TextView updateInfoDesc;
	@Injector.InjectView(R.id.guild_manage_update_info1) public ImageButton changeName;
	@Injector.InjectView(R.id.guild_manage_leave) public ImageButton leaveGuildButton;
	
	@Injector.InjectView(R.id.guild_manage_leave_desc) public TextView leaveGuildDesc;
	
    /**
     * Built from the runtime class, so log lines carry the concrete class's canonical name.
     */
    private final String TAG = getClass().getCanonicalName();	
    /**
     * Null until updateProfileView runs; every click handler reads guild.id, so each relies on a
     * profile having been rendered first.
     */
    protected Guild guild = null;
    
    // role id -> displayed role name
    private HashMap<Integer, String> roleNames = new HashMap<Integer, String>();
	
	/**
	 * Matches the clicked view by identity against the injected buttons. The three navigation
	 * branches pass the cached guild id under "guild_id", and a view that matches none of them
	 * only logs an error.
	 */
	public void onButtonClick(View v){
		if(v == viewApplicantsButton){
			Intent intent = ActivityUtils.appIntent(GuildApplicantsCommonActivity.class);
        	intent.putExtra("guild_id", this.guild.id);
        	startActivity(intent);
		} else if (v == joinRequestButton){
			onChangeAllowJoinRequest();
		} else if (v == updateInfoButton){
			Intent intent = ActivityUtils.appIntent(GuildInfoCommonActivity.class);
        	intent.putExtra("guild_id", this.guild.id);
        	startActivity(intent);
		} else if (v == changeName) {
            Intent intent = ActivityUtils.appIntent(GuildNameActivity.class);
            intent.putExtra("guild_id", guild.id);
            startActivity(intent);
		} else if (v == leaveGuildButton){
			onLeaveGuild();
		} else {
			DebugLog.e(TAG, "Getting click for unknown button!!");
		}
	}
	
	/**
	 * Wording follows the current allowJoin flag: when joins are allowed, the dialog offers to
	 * disable them, and otherwise to enable them.
	 */
	public void onChangeAllowJoinRequest(){
		CharSequence prompt;
		CharSequence alertMsg;
		if(guildProfile.guild.allowJoin){
			alertMsg = ActivityUtils.tr(R.string.guild_manage_join_requests_disable_alert);
			prompt = ActivityUtils.tr(R.string.guild_manage_join_requests_disabling);
		} else {
			alertMsg = ActivityUtils.tr(R.string.guild_manage_join_requests_enable_alert);	
			prompt = ActivityUtils.tr(R.string.guild_manage_join_requests_enabling);	
		}
		ActivityUtils.showConfirmationDialog(this, alertMsg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the negation of the current flag, so confirming always flips the
					// setting. On success the screen is redrawn from guildProfile, not from the
					// returned Guild.
					core.guildManager.setAllowJoin(guild.id, !guild.allowJoin, new BaseActivity.ProgressCallback<Guild>(prompt) {
						
						@Override
						protected void onResult(Guild object) {
							updateProfileView(guildProfile);
						}
					});
				}
		});
	}
	
	/**
	 * The owner check picks the disband or leave wording here and is repeated at confirm time to
	 * choose between deleting and leaving the guild.
	 */
	public void onLeaveGuild(){
		CharSequence prompt;
		CharSequence alertMsg;
		if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
			alertMsg = ActivityUtils.tr(R.string.guild_manage_disband_alert);	
			prompt = ActivityUtils.tr(R.string.guild_manage_disbanding);
		} else {
			alertMsg = ActivityUtils.tr(R.string.guild_manage_leave_alert);	
			prompt = ActivityUtils.tr(R.string.guild_manage_leaving);
		}
		ActivityUtils.showConfirmationDialog(this, alertMsg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One callback serves both the delete and the leave request: it calls
					// core.playerLeaveGuild, reloads the profile from the server, then finishes
					// this activity.
					BaseActivity.ProgressCallback<GuildInfo> callback = new BaseActivity.ProgressCallback<GuildInfo>(prompt) {
						@Override
						protected void onResult(GuildInfo result) throws RemoteClient.FriendlyException {
							core.playerLeaveGuild();
							guildProfile.loadFromServer();
							finish();
						}					
					};
					if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
						core.guildManager.deleteGuild(guild.id, callback);
					} else {
						core.guildManager.leaveGuild(guild.id, callback);
					}
				}
		});
	}
	
	/**
	 * Maps numeric role ids to localized names. An id not put here, such as 2, makes roleNames.get
	 * return null in updateProfileView. The table is filled before super.onLogin, so it is ready
	 * for whatever that login step starts.
	 */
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
		super.onLogin();
	}
	
	@Override
	protected void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_manage);
        setTitle(R.string.guild_manage_title);  	
	}
	
	@Override
	protected void updateProfileView(GuildProfile profile) {
		// Cached for the click handlers, which use its id in intents and requests.
		guild = profile.guild;
		guildName.setText(guild.name);
		// profile.role is boxed for the lookup; a role missing from the table leaves the label
		// text null.
		String roleString = roleNames.get(profile.role);
		guildRole.setText(roleString);
		// The label and icon show the action a click would take: when joins are allowed, they
		// offer to disable.
		if(profile.guild.allowJoin){
			joinRequestDesc.setText(ActivityUtils.tr(R.string.guild_manage_join_requests_disable));
			joinRequestButton.setImageResource(R.drawable.title_disable);
		} else {
			joinRequestDesc.setText(ActivityUtils.tr(R.string.guild_manage_join_requests_enable));
			joinRequestButton.setImageResource(R.drawable.title_enable);
		}
		// canRecruit gates both the applicants panel and the join-request panel together; without
		// it, both are hidden and their buttons disabled.
		if(GuildMember.GuildMemberRole.canRecruit(profile.role)){
			viewApplicantsPanel.setVisibility(View.VISIBLE);
			joinRequestPanel.setVisibility(View.VISIBLE);
			viewApplicantsButton.setEnabled(true);
			joinRequestButton.setEnabled(true);
		} else {
			viewApplicantsPanel.setVisibility(View.GONE);
			joinRequestPanel.setVisibility(View.GONE);
			viewApplicantsButton.setEnabled(false);
			joinRequestButton.setEnabled(false);
		}
		// The same button either edits or only views the info, yet onButtonClick opens
		// GuildInfoCommonActivity in both cases.
		if(GuildMember.GuildMemberRole.canEditGuildInfo(profile.role)){
			updateInfoDesc.setText(R.string.guild_manage_info);
			updateInfoButton.setImageResource(R.drawable.title_edit_clan_info);
		} else {
			updateInfoDesc.setText(R.string.guild_view_info);
			updateInfoButton.setImageResource(R.drawable.title_view_clan_info);
		}
		// Owners see disband instead of leave, and only owners get the rename button enabled.
		if(GuildMember.GuildMemberRole.isGuildOwner(profile.role)) {
			leaveGuildButton.setImageResource(R.drawable.title_disband);
			leaveGuildDesc.setText(ActivityUtils.tr(R.string.guild_manage_disband));
			changeName.setEnabled(true);
		} else {
			leaveGuildButton.setImageResource(R.drawable.title_leave);
			leaveGuildDesc.setText(ActivityUtils.tr(R.string.guild_manage_leave));
            changeName.setEnabled(false);
		}
	}

}
