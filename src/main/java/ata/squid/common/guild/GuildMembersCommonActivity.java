/*
 * Shows a guild's member roster with per-row profile, manage and attack actions. Intent flags read
 * in onLogin decide whether attacks are offered, whether only members with warState 3 are listed
 * and whether event state is shown. Each profile update reloads the members from guildManager and
 * installs a fresh adapter, and subclasses can swap the row holder through getAdapter. Manage
 * opens GuildMemberManageCommonActivity with the member serialized as a string, and attacks go
 * through a FightDelegate that receives item selections from onActivityResult.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GuildMembersCommonActivity extends BaseGuildActivity {

    protected boolean allowAttack = false;
    protected boolean activeOnly = false;
    protected boolean showState = false;
    protected int permanentNum = 0;
    /**
     * Built with this activity; rows start fights through it, and it later receives the chosen
     * items.
     */
    private final FightDelegate fightDelegate = new FightDelegate(this);

    @Injector.InjectView(R.id.guild_members_list_view)
    public SquidListView membersListView;

    /**
     * Row views; subclasses can extend this holder with more injected views and pass their class
     * to GuildMembersAdapter.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.guild_member_manage)
        public View manageButton;

        @Injector.InjectView(R.id.guild_member_attack)
        public View attackButton;

        @Injector.InjectView(R.id.guild_member_avatar)
        public ImageView memberAvatar;

        @Injector.InjectView(R.id.guild_member_username)
        public TextView memberUsername;

        @Injector.InjectView(R.id.guild_member_title)
        public TextView memberTitle;

        @Injector.InjectView(R.id.guild_member_role)
        public TextView memberRole;

        @Injector.InjectView(R.id.guild_member_event_state)
        public TextView memberEventState;
    }

    public class GuildMembersAdapter<H extends ViewHolder> extends Injector.InjectorAdapter<H, GuildMember> {
        public GuildMembersAdapter(Class<H> viewHolderClass, List<GuildMember> data) {
            super(GuildMembersCommonActivity.this,
                    R.layout.guild_members_item,
                    viewHolderClass,
                    data);
        }

        @Override
        protected void bindView(final int position, final GuildMember guildMember, View view, ViewGroup parent, H holder) {
            core.mediaStore.fetchAvatarImage(guildMember.avatarType,
                    guildMember.avatarId,
                    guildMember.superpowerExpireDate,
                    true,
                    holder.memberAvatar);
            // Rows are numbered from 1, so position 0 reads "1. name".
            holder.memberUsername.setText(new StringBuilder().append(position + 1).append(". ").append(guildMember.username).toString());

            String memberTitle = guildMember.title;
            // A null title sets empty text, so a recycled row does not keep an earlier member's
            // title.
            if (memberTitle != null) {
                holder.memberTitle.setText(Emoji.convertImageEmojiIfNeeded(memberTitle));
            } else {
                holder.memberTitle.setText("");
            }

            // The state line appears only with show_state on and eventState 3; eventType 2 picks
            // the instance text, and any other type picks the war text.
            if (showState && guildMember.eventState == 3) {
                holder.memberEventState.setVisibility(View.VISIBLE);
                if (guildMember.eventType == 2) {
                    holder.memberEventState.setText(getString(R.string.guild_members_in_instance));
                } else {
                    holder.memberEventState.setText(getString(R.string.guild_members_in_war));
                }
            } else {
                holder.memberEventState.setVisibility(View.GONE);
            }

            // Tapping the avatar or the name opens the member's profile.
            View.OnClickListener viewMemberListener = new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ViewProfileCommonActivity.startProfileActivity(GuildMembersCommonActivity.this, guildMember.userId);
                }
            };
            holder.memberAvatar.setOnClickListener(viewMemberListener);
            holder.memberUsername.setOnClickListener(viewMemberListener);

            // Manage is offered whenever the viewer's own role counts as admin, whatever the row
            // member's role.
            if (GuildMember.GuildMemberRole.isGuildAdmin(guildProfile.role)) {
                holder.manageButton.setVisibility(View.VISIBLE);
            } else {
                holder.manageButton.setVisibility(View.GONE);
            }

            holder.manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent manageMemberIntent = ActivityUtils.appIntent(GuildMemberManageCommonActivity.class);
                    manageMemberIntent.putExtra("guild_id", guildId);
                    // The manage screen parses this string as JSON, so it depends on the member's
                    // toString producing that form.
                    manageMemberIntent.putExtra("guild_member", guildMember.toString());
                    manageMemberIntent.putExtra("permanent_num", permanentNum);
                    startActivity(manageMemberIntent);
                }
            });

            // Attack needs the allow_attack flag and a viewer whose own role is not plain member
            // according to isGuildMember.
            if (allowAttack && !GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
                holder.attackButton.setVisibility(View.VISIBLE);
                holder.attackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fightDelegate.fightUser(guildMember.userId);
                    }
                });
            } else {
                holder.attackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Override point that lets subclasses supply their own holder type.
     */
    protected GuildMembersAdapter<? extends ViewHolder> getAdapter(final List<GuildMember> guildMembers) {
        return new GuildMembersAdapter<GuildMembersCommonActivity.ViewHolder>(GuildMembersCommonActivity.ViewHolder.class, guildMembers);
    }

    protected void loadGuildMembers() {
        membersListView.showLoading();

        core.guildManager.getMembers(guildId,
                new BaseActivity.UICallback<ImmutableList<GuildMember>>() {
                    @Override
                    protected void onResult(final ImmutableList<GuildMember> guildMembers) {
                        // With active_only set, only members with warState 3 are kept, in the
                        // server's order, and the row numbers restart from 1 over that filtered
                        // list.
                        if (!activeOnly) {
                            membersListView.setAdapter(getAdapter(guildMembers));
                        } else {
                            List<GuildMember> activeGuildMembers = new ArrayList<GuildMember>();
                            for (int i = 0; i < guildMembers.size(); i++) {
                                GuildMember member = guildMembers.get(i);
                                if (member.warState == 3) {
                                    activeGuildMembers.add(member);
                                }
                            }
                            membersListView.setAdapter(getAdapter(activeGuildMembers));
                        }
                        // Loading is hidden only after the new adapter is in place.
                        membersListView.hideLoading();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1 and a returned intent passes the chosen user, action and
        // item ids to the fight delegate.
        if (requestCode == 1 && data != null) {
            fightDelegate.onItemSelected(data.getExtras().getInt("user_id"), data.getExtras().getInt("action_id"), data.getIntArrayExtra("item_ids"));
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        allowAttack = getIntent().getExtras().getBoolean("allow_attack", false);
        activeOnly = getIntent().getExtras().getBoolean("active_only", false);
        showState = getIntent().getExtras().getBoolean("show_state", false);
        // Each flag defaults to false when its extra is missing.
        super.onLogin();
    }

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_members);
        setTitle(R.string.guild_members_title);
    }

    @Override
    protected void updateProfileView(GuildProfile profile) {
        // Every profile update refetches the whole roster and replaces the adapter.
        loadGuildMembers();
    }
}
