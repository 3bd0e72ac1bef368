/*
 * Shows the roles one guild member can hold as a list, and lets the viewer reassign that member or
 * buy more slots for a role. onLogin parses the member from the intent and fills lookup maps keyed
 * by role code. updateProfileView then loads slot usage once and attaches an adapter over
 * roleOrder. The adapter's bindView reads those maps, the guild's limits and the viewer's own role
 * to decide each row's buttons. Role changes and cap purchases go to core.guildManager, and their
 * callbacks call updateProfileView again to rebuild the list. Among 1 and 110–170 a lower code
 * ranks higher, while 3 is handled separately as plain membership.
 */
package ata.squid.kaw.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildRoleInfo;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildMemberManageRoleActivity extends BaseGuildActivity {
    @Injector.InjectView(R.id.guild_member_manage_role_list)
    public ListView roleListView;
    @Injector.InjectView(R.id.guild_member_manage_role_player_name)
    public TextView playerName;
    private HashMap<Integer, String> roleNames = new HashMap<Integer, String>();
    /**
     * Display order of the rows. It is filled once in onLogin and passed unchanged to every
     * adapter.
     */
    private ArrayList<Integer> roleOrder = new ArrayList<Integer>();
    private HashMap<Integer, String> roleDescriptions = new HashMap<Integer, String>();
    /**
     * Used slots per role. They are seeded from the server's usedSlots on the first profile
     * update, then edited locally after each role change rather than fetched again.
     */
    private HashMap<Integer, Integer> roleSlotsUsed = new HashMap<Integer, Integer>();
    /**
     * Drawable ids per role. Every code in roleOrder needs an entry, because bindView unboxes it
     * into setImageResource.
     */
    private HashMap<Integer, Integer> roleIcons = new HashMap<Integer, Integer>();

    /**
     * The member being managed. It is parsed from the intent once and replaced by the server's
     * result after each role change.
     */
    protected GuildMember guildMember = null;
    /**
     * Null until the first getGuildRoleInfo call returns. Once set, later profile updates skip the
     * fetch.
     */
    private GuildRoleInfo roleInfo = null;

    /**
     * Row views filled by injection from the layout ids. getAdapter can be overridden to bind a
     * subclass as H.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.guild_member_manage_role_row)
        public RelativeLayout roleRow;
        @Injector.InjectView(R.id.guild_member_manage_role_image)
        public ImageView roleImage;
        @Injector.InjectView(R.id.guild_member_manage_role_title)
        public TextView roleTitle;
        @Injector.InjectView(R.id.guild_member_manage_role_desc)
        public TextView roleDesc;
        @Injector.InjectView(R.id.guild_member_manage_role_select_button)
        public ImageButton selectButton;
        @Injector.InjectView(R.id.guild_member_manage_role_purchase_slot_button)
        public ImageButton purchaseButton;
        @Injector.InjectView(R.id.guild_member_manage_role_current)
        public TextView showCurrentRole;
        @Injector.InjectView(R.id.guild_member_manage_role_used_slots)
        public TextView numUsedSlots;
        @Injector.InjectView(R.id.guild_member_manage_role_max_slots)
        public TextView numMaxSlots;
    }

    /**
     * Binds one role code per row from the list it wraps (roleOrder), so position i follows that
     * order.
     */
    public class GuildMemberManageRoleAdapter<H extends ViewHolder> extends Injector.InjectorAdapter<H, Integer> {
        public GuildMemberManageRoleAdapter(Class<H> viewType, List<Integer> roles) {
            super(GuildMemberManageRoleActivity.this, R.layout.guild_member_manage_role_item, viewType, roles);
        }

        @Override
        protected void bindView(int i, final Integer role, View view, ViewGroup viewGroup, H viewHolder) {
            // Even positions get the darkened background, giving striped rows.
            if (i % 2 == 0) {
                viewHolder.roleRow.setBackgroundColor(getResources().getColor(R.color.light_darkened_background));
            }
            viewHolder.roleImage.setImageResource(roleIcons.get(role));
            viewHolder.roleTitle.setText(roleNames.get(role));
            viewHolder.roleDesc.setText(roleDescriptions.get(role));

            if (role == guildMember.role) {
                viewHolder.showCurrentRole.setVisibility(View.VISIBLE);
            } else {
                viewHolder.showCurrentRole.setVisibility(View.GONE);
            }

            // Missing entries fall back: an absent limit or max limit stays null and shows as "-",
            // and an absent used count counts as 0.
            Integer roleLimit = null;
            Integer slotsUsed = 0;
            Integer maxRoleLimit = null;
            if (guildProfile.guild.roleLimit.get(role) != null) {
                roleLimit = guildProfile.guild.roleLimit.get(role);
            }
            if (roleSlotsUsed.get(role) != null) {
                slotsUsed = roleSlotsUsed.get(role);
            }
            if (guildProfile.guild.maxRoleLimit.get(role) != null) {
                maxRoleLimit = guildProfile.guild.maxRoleLimit.get(role);
            }

            String slotDisplayText = "";

            // Example: 2 used of a limit of 5 shows "2/5"; with no limit it shows "2/-".
            if (roleLimit == null) {
                slotDisplayText = Integer.toString(slotsUsed) + "/-";
            } else {
                slotDisplayText = Integer.toString(slotsUsed) + "/" + Integer.toString(roleLimit);
            }
            viewHolder.numUsedSlots.setText(slotDisplayText);

            if(maxRoleLimit == null) {
                viewHolder.numMaxSlots.setText("-");
            } else {
                viewHolder.numMaxSlots.setText(Integer.toString(maxRoleLimit));
            }

            // There are three cases. The member's current role hides the button. A row whose code
            // is at or below the viewer's own code, other than 3, is shown but enabled only for an
            // owner viewer. Every other row, including 3, is enabled unless its limit is full.
            // Example: a viewer with 120 sees row 110 and row 120 disabled, and row 130 enabled
            // while it has free slots.
            if(role == guildMember.role) {
                // don't show option to change to the member's current role
                viewHolder.selectButton.setVisibility(View.GONE);
            } else if(guildProfile.role >= role && role != 3) {
                viewHolder.selectButton.setVisibility(View.VISIBLE);
                if(guildProfile.role == 1) {
                    viewHolder.selectButton.setEnabled(true);
                } else {
                    viewHolder.selectButton.setEnabled(false);
                }
            } else {
                //not already in our role and not a higher rank than ours, if there is space allowed, allow them to be promoted, otherwise, grey out the button
                if(roleLimit != null && slotsUsed >= roleLimit) {
                    viewHolder.selectButton.setVisibility(View.VISIBLE);
                    viewHolder.selectButton.setEnabled(false);
                } else {
                    viewHolder.selectButton.setVisibility(View.VISIBLE);
                    viewHolder.selectButton.setEnabled(true);
                }
            }

            // Purchase is enabled only when both limits are present and unequal, e.g. a limit of 5
            // with a max of 10; equals compares the boxed values.
            if(roleLimit == null || maxRoleLimit == null || roleLimit.equals(maxRoleLimit)) {
                viewHolder.purchaseButton.setEnabled(false);
            } else {
                viewHolder.purchaseButton.setEnabled(true);
            }

            // Role 3 never offers a purchase, whatever its limits.
            if(role == 3) {
                viewHolder.purchaseButton.setVisibility(View.GONE);
            } else {
                viewHolder.purchaseButton.setVisibility(View.VISIBLE);
            }


            // Each bind installs fresh listeners that capture this row's role, so a recycled row
            // view acts on the role it now shows.
            viewHolder.purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    upgradeRoleCaps(role);
                }
            });


            viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 1 goes through the owner transfer; every other code goes through
                    // setMemberRole.
                    if(role == 1) {
                        onChangeMemberRoleToOwner();
                    } else {
                        onChangeMemberRoleToNonOwner(role);
                    }
                }
            });
        }
    }

    /**
     * Overridable hook for a different ViewHolder subclass. It is called with roleOrder on each
     * profile update.
     */
    protected GuildMemberManageRoleAdapter<? extends ViewHolder> getAdapter(List<Integer> roles){
        return new GuildMemberManageRoleAdapter<ViewHolder>(ViewHolder.class, roles);
    }

    protected void onChangeMemberRoleToNonOwner(final int newRole){
        CharSequence prompt = null;
        // Picks the confirmation text. Example: moving from 120 to 150 gets the demotion prompt,
        // from 150 to 120 the promotion prompt, and any move away from 3 also gets the promotion
        // prompt.
        if(newRole == 3) {
            prompt = ActivityUtils.tr(R.string.guild_member_manage_demote_member_alert);
        } else if(newRole >= guildMember.role && guildMember.role != 3) {
            prompt = ActivityUtils.tr(R.string.guild_member_manage_demote_alert);
        } else {
            prompt = ActivityUtils.tr(R.string.guild_member_manage_promote_alert);
        }
        // Nothing is sent until the dialog is confirmed. The member's role at that moment becomes
        // oldRole for the slot bookkeeping.
        ActivityUtils.showConfirmationDialog(this, prompt, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                core.guildManager.setMemberRole(guildId, guildMember.userId, newRole,
                        new GuildMemberRoleChangeCallBack(ActivityUtils.tr(R.string.guild_member_manage_changing_role), ActivityUtils.tr(R.string.guild_member_manage_changed_role), guildMember.role, newRole));
            }
        });
    }

    protected void onChangeMemberRoleToOwner(){
        CharSequence prompt = ActivityUtils.tr(R.string.guild_member_manage_change_owner_alert);
        ActivityUtils.showConfirmationDialog(this, prompt, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback records the move as going from the member's current role to 3 in
                // the cached slot counts.
                core.guildManager.changeGuildOwner(guildId, guildMember.userId,
                        new GuildMemberRoleChangeCallBack(ActivityUtils.tr(R.string.guild_member_manage_changing_owner), ActivityUtils.tr(R.string.guild_member_manage_changed_owner), guildMember.role, 3){
                            @Override
                            protected void onResult(GuildMember result) throws RemoteClient.FriendlyException {
                                // The viewer's own role is set to 3 before the shared handler
                                // redraws, so the redraw already uses it; the screen then closes.
                                guildProfile.role = 3;
                                super.onResult(result);
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Parsed only on the first login, so a later login keeps the member returned by a role
        // change. Bad JSON becomes a FriendlyException carrying the load-failure text.
        if(guildMember == null) {
            String memberData = getIntent().getExtras().getString("guild_member");
            try {
                guildMember = Model.create(GuildMember.class, new JSONObject(memberData));
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(getString(R.string.guild_member_load_fail), e);
            }
        }

        // The size check stops repeated logins from appending the codes twice; the maps below use
        // put, which just overwrites.
        if(roleOrder.size() == 0) {
            roleOrder.add(1);
            roleOrder.add(110);
            roleOrder.add(120);
            roleOrder.add(130);
            roleOrder.add(140);
            roleOrder.add(150);
            roleOrder.add(160);
            roleOrder.add(170);
            roleOrder.add(3);
        }

        // Codes 0 and 4 get names but no description or icon; they are not in roleOrder, so no row
        // asks for them.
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

        roleDescriptions.put(1, getResources().getString(R.string.guild_role_owner_description));
        roleDescriptions.put(3, getResources().getString(R.string.guild_role_member_description));
        roleDescriptions.put(110, getResources().getString(R.string.guild_role_war_chief_description));
        roleDescriptions.put(120, getResources().getString(R.string.guild_role_commander_description));
        roleDescriptions.put(130, getResources().getString(R.string.guild_role_armsmaster_description));
        roleDescriptions.put(140, getResources().getString(R.string.guild_role_captain_description));
        roleDescriptions.put(150, getResources().getString(R.string.guild_role_knight_description));
        roleDescriptions.put(160, getResources().getString(R.string.guild_role_recruiter_description));
        roleDescriptions.put(170, getResources().getString(R.string.guild_role_discipliner_description));

        roleIcons.put(1, R.drawable.clanrole_icon_warlord);
        roleIcons.put(3, R.drawable.clanrole_icon_member);
        roleIcons.put(110, R.drawable.clanrole_icon_war_chief);
        roleIcons.put(120, R.drawable.clanrole_icon_commander);
        roleIcons.put(130, R.drawable.clanrole_icon_armsmaster);
        roleIcons.put(140, R.drawable.clanrole_icon_captain);
        roleIcons.put(150, R.drawable.clanrole_icon_knight);
        roleIcons.put(160, R.drawable.clanrole_icon_recruiter);
        roleIcons.put(170, R.drawable.clanrole_icon_discipliner);

        super.onLogin();
    }

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_member_manage_role);
        setTitle(R.string.guild_member_manage_role_title);

        playerName.setText(guildMember.username);
    }

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {
        // Stored because bindView and the callbacks read guildProfile after this returns.
        this.guildProfile = guildProfile;
        if(roleInfo == null){
            // On the first call the used-slot counts are copied into roleSlotsUsed, and only then
            // is the adapter attached. So no row binds before roleInfo is set, and upgradeRoleCaps
            // can rely on it.
            core.guildManager.getGuildRoleInfo(guildProfile.guild.id, new UICallback<GuildRoleInfo>(){
                @Override
                protected void onResult(final GuildRoleInfo result) {
                    roleInfo = result;
                    Set<Integer> keys = roleInfo.usedSlots.keySet();
                    for (Integer key : keys) {
                        roleSlotsUsed.put(key, roleInfo.usedSlots.get(key));
                    }
                    roleListView.setAdapter(GuildMemberManageRoleActivity.this.getAdapter(roleOrder));
                }
            });
        } else {
            // Later calls rebuild the adapter from the cached counts without asking the server.
            roleListView.setAdapter(GuildMemberManageRoleActivity.this.getAdapter(roleOrder));
        }
    }

    /**
     * Shared result handler for role changes. oldRole and newRole name the roles whose counts move
     * by one.
     */
    protected class GuildMemberRoleChangeCallBack extends ProgressCallback<GuildMember> {
        final CharSequence successMessage;
        Integer oldRole, newRole;

        public GuildMemberRoleChangeCallBack(CharSequence progressDisclaimer, CharSequence successMessage, Integer oldRole, Integer newRole) {
            super(progressDisclaimer);
            this.oldRole = oldRole;
            this.newRole = newRole;
            this.successMessage = successMessage;
        }

        @Override
        protected void onResult(GuildMember result) throws RemoteClient.FriendlyException {
            // update the locally cached slot counts for the old and new roles
            Integer slotsUsed = 0;
            // Example: counts {150: 2, 120: 1} and a move from 150 to 120 give {150: 1, 120: 2}. A
            // new role missing from the map starts at 0 before the increment; an old role missing
            // from the map is left absent.
            if(roleSlotsUsed.get(newRole) != null) {
                slotsUsed = roleSlotsUsed.get(newRole);
            }
            if(roleSlotsUsed.get(oldRole) != null) {
                roleSlotsUsed.put(oldRole, roleSlotsUsed.get(oldRole) - 1);
            }
            roleSlotsUsed.put(newRole, slotsUsed + 1);
            // Replaced before the redraw so the current-role marker and the hidden select button
            // move to the new role.
            guildMember = result;
            // force the redraw actually
            updateProfileView(guildProfile);
            if(successMessage != null){
                ActivityUtils.makeToast(GuildMemberManageRoleActivity.this, successMessage, 0).show();
            }
        }
    }

    /**
     * Handles a cap purchase by redrawing from the stored guildProfile; the returned Guild is not
     * read here.
     */
    protected class UpgradeCapCallBack extends ProgressCallback<Guild> {
        public UpgradeCapCallBack(CharSequence progressDisclaimer) {
            super(progressDisclaimer);
        }

        @Override
        protected void onResult(Guild result) throws RemoteClient.FriendlyException {
            // force the redraw actually
            updateProfileView(guildProfile);
            return;
        }
    }

    public void upgradeRoleCaps(final Integer role) {
        // The cost and current balance are taken when the dialog opens and shown as they were at
        // that moment.
        final Long cost =  roleInfo.roleCosts.get(role);
        final Long curGold = core.accountStore.getBankAccount().getBalance();
        final String title = roleNames.get(role);
        final GuildMemberManageRoleDialog dialog = GuildMemberManageRoleDialog.newInstance(roleIcons.get(role), cost, curGold, title);
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cap request is sent and the dialog dismissed at once, without waiting for
                // the result.
                core.guildManager.increaseRoleCap(guildProfile.guild.id, role, new UpgradeCapCallBack("Upgrading Cap"));
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), GuildMemberManageRoleDialog.class.getName());
    }


}
