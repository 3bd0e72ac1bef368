/*
 * Lets a guild officer change one member's title, change their role or kick them, with the member
 * passed in as JSON through the launching intent. onLogin parses that member, and
 * updateProfileView then fills the header and enables each action only when the viewer's own role
 * in the inherited guildProfile allows it. Role changes and kicks each go through a confirmation
 * dialog and then a guildManager call, whose progress callback either refreshes the screen or
 * closes it. Title edits are handed to GuildMemberTitleCommonActivity, and its result updates the
 * local member copy.
 */
package ata.squid.common.guild;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.GroupMember;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * abstract activity for managing a guild member
 */
public abstract class GuildMemberManageCommonActivity extends BaseGuildActivity {
    @Injector.InjectView(R.id.player_avatar)
    public ImageView playerAvatar;

    @Injector.InjectView(R.id.player_name)
    public TextView playerName;

    @Injector.InjectView(R.id.player_guild_title)
    public TextView playerGuildTitle;

    @Injector.InjectView(R.id.player_guild_role)
    public TextView playerGuildRole;

    @Injector.InjectView(R.id.guild_member_manage_change_title)
    public View changeTitleButton;

    @Injector.InjectView(R.id.guild_member_manage_change_role)
    public View changeRoleButton;

    @Injector.InjectView(R.id.guild_member_manage_kick)
    public View kickButton;

    /**
     * Null until onLogin parses the intent extra; after a role or owner change it is replaced by
     * the member object the server returns.
     */
    protected GuildMember guildMember = null;
    /**
     * Read from the "permanent_num" extra on every login and not used further in this class.
     */
    protected int permanentNum = 0;
    protected Guild guild;
    private final String TAG = getClass().getCanonicalName();

    /**
     * Request code that ties the title editor's result back to onActivityResult.
     */
    private final int TITLE_REQUEST = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The title editor returns a null title when the title was cleared; the extra is still
        // present, so the local copy also becomes null.
        if (requestCode == TITLE_REQUEST && resultCode == RESULT_OK && data.hasExtra("title")) {
            if (guildMember != null) {
                guildMember.title = data.getStringExtra("title");
            }
        }
    }

    /**
     * Dispatches by identity against the injected views, so any other view routed here is only
     * logged.
     */
    public void onButtonClick(View button) {
        if (button == changeTitleButton) {
            onChangeMemberTitle();
        } else if (button == changeRoleButton) {
            onChangeMemberRole();
        } else if (button == kickButton) {
            onKickMember();
        } else {
            DebugLog.d(TAG, "Getting click for unknown button!!");
        }
    }

    public void onChangeMemberRole() {
        CharSequence title = ActivityUtils.tr(R.string.guild_member_manage_change_role_dialog_title);
        List<CharSequence> characterSequences = new ArrayList<>();
        int currRole = guildMember.role;
        // Role values count upward from the viewer's own role to 3, so the picker lists only the
        // viewer's role and those after it; for example, viewer role 1 gives the names at indices
        // 1, 2 and 3.
        for (int i = guildProfile.role; i <= 3; i++) {
            characterSequences.add(getResources().obtainTypedArray(R.array.guild_role_names).getString(i));
        }
        CharSequence[] roles = new CharSequence[characterSequences.size()];
        roles = characterSequences.toArray(roles);
        // Picker entries are offset by the viewer's role, so a member with role 2 seen by a viewer
        // with role 1 is preselected at index 1.
        int selectedRole = currRole - guildProfile.role;

        ActivityUtils.showListPickerDialog(this, title, roles, selectedRole, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the member's current role does nothing.
                if (which == selectedRole) {
                    return;
                }

                // Undoes the offset: with viewer role 1, choosing index 2 requests role 3.
                int role = which + guildProfile.role;
                if (GuildMember.GuildMemberRole.isGuildOwner(role)) {
                    onChangeMemberRoleToOwner();
                } else {
                    onChangeMemberRoleToNonOwner(role);
                }
            }
        });
    }

    protected void onChangeMemberRoleToNonOwner(final int newRole) {
        // The warning text depends on whether the new role counts as admin.
        CharSequence message = GuildMember.GuildMemberRole.isGuildAdmin(newRole) ?
                ActivityUtils.tr(R.string.guild_member_manage_change_admin_alert) :
                ActivityUtils.tr(R.string.guild_member_manage_change_member_alert);
        ActivityUtils.showConfirmationDialog(this, message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence disclaimer = ActivityUtils.tr(R.string.guild_member_manage_changing_role);
                CharSequence result = ActivityUtils.tr(R.string.guild_member_manage_changed_role);
                // On success, GuildMemberChangeCallBack stores the returned member and recomputes
                // which buttons are enabled.
                core.guildManager.setMemberRole(guildId, guildMember.userId, newRole, new GuildMemberChangeCallBack(disclaimer, result));
            }
        });
    }

    protected void onChangeMemberRoleToOwner() {
        ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.guild_member_manage_change_owner_alert), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence disclaimer = ActivityUtils.tr(R.string.guild_member_manage_changing_owner);
                CharSequence result = ActivityUtils.tr(R.string.guild_member_manage_changed_owner);
                core.guildManager.changeGuildOwner(guildId, guildMember.userId,
                        new GuildMemberChangeCallBack(disclaimer, result) {
                            @Override
                            protected void onResult(GuildMember newGuildOwner) throws RemoteClient.FriendlyException {
                                // Sets the viewer's own cached role to 3 before the shared handler
                                // runs, so updateGuildMember recomputes permissions from the
                                // viewer's new standing; the screen then closes.
                                guildProfile.role = 3;
                                super.onResult(newGuildOwner);
                                GuildMemberManageCommonActivity.this.finish();
                            }
                        });
            }
        });
    }

    public void onChangeMemberTitle() {
        Intent changeTitleIntent = ActivityUtils.appIntent(GuildMemberTitleCommonActivity.class);
        changeTitleIntent.putExtra("guild_id", guildId);
        changeTitleIntent.putExtra("guild_member_id", guildMember.userId);
        changeTitleIntent.putExtra("guild_member_name", guildMember.username);
        changeTitleIntent.putExtra("allow_empty", true);
        changeTitleIntent.putExtra("text", guildMember.title);
        // The editor's outcome comes back through onActivityResult under TITLE_REQUEST.
        startActivityForResult(changeTitleIntent, TITLE_REQUEST);
    }

    public void onKickMember() {
        View.OnClickListener confirmationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence disclaimer = ActivityUtils.tr(R.string.guild_member_manage_kicking);
                core.guildManager.dropMember(guildId, guildMember.userId, new BaseActivity.ProgressCallback<GroupMember>(disclaimer) {
                    @Override
                    protected void onResult(GroupMember ud) throws RemoteClient.FriendlyException {
                        // Uses the username from the local copy, because the drop call returns a
                        // GroupMember rather than the updated GuildMember.
                        ActivityUtils.makeToast(GuildMemberManageCommonActivity.this, ActivityUtils.tr(R.string.guild_member_manage_kicked, guildMember.username), Toast.LENGTH_SHORT).show();
                        GuildMemberManageCommonActivity.this.finish();
                    }
                });
            }
        };
        ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.guild_member_manage_kick_alert), confirmationListener);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Keeps a member that is already loaded, so a repeat login does not overwrite a copy
        // updated by a role change with the original extra.
        if (guildMember == null) {
            // The "guild_member" extra is required; GuildMembersCommonActivity fills it with the
            // member's string form.
            String guildMemberString = getIntent().getExtras().getString("guild_member");

            try {
                guildMember = Model.create(GuildMember.class, new JSONObject(guildMemberString));
            } catch (JSONException e) {
                // A malformed JSON extra becomes a FriendlyException carrying the load-failure
                // message.
                throw new RemoteClient.FriendlyException(getString(R.string.guild_member_load_fail), e);
            }
        }
        permanentNum = getIntent().getExtras().getInt("permanent_num");

        // The member is parsed and permanentNum read before the base login continues.
        super.onLogin();
    }

    protected void updateGuildMember() {
        playerName.setText(guildMember.username);
        core.mediaStore.fetchAvatarImage(guildMember.avatarType,
                guildMember.avatarId,
                guildMember.superpowerExpireDate,
                true,
                playerAvatar);
        playerGuildTitle.setText(guildMember.title);

        // All three actions are disabled first, so each refresh starts from no permissions.
        changeTitleButton.setEnabled(false);
        changeRoleButton.setEnabled(false);
        kickButton.setEnabled(false);

        // A smaller role value than the member's, or being owner, allows title edits and kicks;
        // for example, viewer 1 over member 2 qualifies, but viewer 2 over member 2 does not.
        if (guildProfile.role < guildMember.role || GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
            changeTitleButton.setEnabled(true);
            kickButton.setEnabled(true);
        }

        // Only the owner may change roles.
        if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
            changeRoleButton.setEnabled(true);
        }
    }

    @Override
    protected void updateProfileView(GuildProfile profile) {
        guild = profile.guild;
        updateGuildMember();
    }

    /**
     * Shared progress callback for role and owner changes: it shows the given disclaimer while
     * waiting, then adopts the server's member and redraws the screen.
     */
    public class GuildMemberChangeCallBack extends BaseActivity.ProgressCallback<GuildMember> {
        final CharSequence successMessage;

        public GuildMemberChangeCallBack(CharSequence disclaimer, CharSequence success) {
            super(disclaimer);
            successMessage = success;
        }

        @Override
        protected void onResult(GuildMember guildMember) throws RemoteClient.FriendlyException {
            GuildMemberManageCommonActivity.this.guildMember = guildMember;
            updateGuildMember();
            // Passing a null success text skips the toast.
            if (successMessage != null) {
                ActivityUtils.makeToast(GuildMemberManageCommonActivity.this, successMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
