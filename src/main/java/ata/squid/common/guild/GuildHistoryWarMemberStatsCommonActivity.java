/*
 * Abstract base for a list of one guild's members and their plunder in one war. onCreate reads the
 * "allow_attack" flag. updateProfileView receives the viewer's GuildProfile, reads the "guild_id"
 * and "war_id" extras, and fetches the war member stats. Subclasses turn those stats into an
 * adapter through createAdapter, normally a MemberStatsAdapter subclass paired with a ViewHolder
 * subclass. An attack tap goes through FightDelegate, and the item selection for that attack comes
 * back through onActivityResult with request code 1.
 */
package ata.squid.common.guild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarMemberStats;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class GuildHistoryWarMemberStatsCommonActivity extends
        BaseGuildActivity {
    /**
     * 0 means the extra was not given; updateWithMemberStats refuses to load while guildId or
     * warId is 0.
     */
    private int guildId = 0;

    private int warId = 0;

    @Injector.InjectView(R.id.war_history_member_list)
    public SquidListView memberList;

    /**
     * Created when the field is initialised and bound to this activity; attacks start with it and
     * item selections are passed back to it.
     */
    private final FightDelegate fightDelegate = new FightDelegate(this);

    /**
     * Read once in onCreate and false when the extra is absent; it decides whether attack buttons
     * can appear.
     */
    private boolean allowAttack;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the item selection for an attack
        if (requestCode == 1) {
            // Only a successful result with data is forwarded, as user id, action id and item ids;
            // a cancelled selection does nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                fightDelegate.onItemSelected(
                        data.getExtras().getInt("user_id"),
                        data.getExtras()
                                .getInt("action_id"),
                        data.getIntArrayExtra("item_ids"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowAttack = getIntent().getBooleanExtra("allow_attack", false);
    }

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_history_war_member_stats);
        setTitle(R.string.guild_war_history_title);
    }

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {
        // The extras are read on each profile update; a missing one keeps the previous value,
        // which starts at 0.
        if (getIntent().hasExtra("guild_id")) {
            guildId = getIntent().getExtras().getInt("guild_id");
        }
        if (getIntent().hasExtra("war_id")) {
            warId = getIntent().getExtras().getInt("war_id");
        }

        updateWithMemberStats();
    }

    protected void updateWithMemberStats() {
        // A missing guild or war id shows the invalid-war alert, and dismissing it finishes the
        // activity.
        if (guildId == 0 || warId == 0) {
            ActivityUtils.showAlertDialog(this,
                    getString(R.string.guild_history_invalid_war),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            return;
        }
        // Asynchronous: each result gets a new adapter from createAdapter.
        core.guildManager.getWarMemberStats(warId, guildId,
                new UICallback<ImmutableList<GuildWarMemberStats>>() {
                    @Override
                    protected void onResult(
                            ImmutableList<GuildWarMemberStats> result)
                            throws RemoteClient.FriendlyException {
                        memberList.setAdapter(createAdapter(result));
                    }
                });
    }

    /**
     * The wildcard lets each subclass return an adapter built on its own ViewHolder subclass.
     */
    protected abstract MemberStatsAdapter<? extends ViewHolder> createAdapter(
            List<GuildWarMemberStats> result);

    public abstract class MemberStatsAdapter<V extends ViewHolder>
            extends Injector.InjectorAdapter<V, GuildWarMemberStats> {
        /**
         * holderClass is handed to the Injector adapter so that rows are bound with the subclass
         * holder and its extra injected views.
         */
        public MemberStatsAdapter(List<GuildWarMemberStats> data,
                Class<V> holderClass) {
            super(GuildHistoryWarMemberStatsCommonActivity.this,
                    R.layout.guild_history_war_member_stats_item, holderClass,
                    data);
        }

        @Override
        protected void bindView(int position,
                final GuildWarMemberStats memberStats, View convertView,
                ViewGroup parent, V holder) {
            // The rank is the list position plus one, so position 2 shows rank 3.
            holder.rank.setText(ActivityUtils.tr(R.string.guild_history_war_member_rank,
                    position + 1));

            holder.name.setText(memberStats.username);
            holder.name.setUserId(memberStats.userId);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(GuildHistoryWarMemberStatsCommonActivity.this,
                            memberStats.userId);
                }
            });

            core.mediaStore.fetchAvatarImage(memberStats.avatarType,
                    memberStats.avatarId, memberStats.superpowerExpireDate,
                    true, holder.avatar);
            holder.plunder.setText(TunaUtility.formatDecimal(memberStats.plunder));

            // The attack button needs both the allow_attack extra and a viewer whose role
            // isGuildMember rejects; guildProfile is the base class's current profile. Otherwise
            // it is set to GONE, so a recycled row does not keep a button.
            if (allowAttack
                    && !GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
                holder.attackButton.setVisibility(View.VISIBLE);
                holder.attackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fightDelegate.fightUser(memberStats.userId);
                    }
                });
            } else {
                holder.attackButton.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.history_player_rank)
        public TextView rank;

        @Injector.InjectView(R.id.player_name)
        public UserNameTextView name;

        @Injector.InjectView(R.id.player_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.history_player_plunder)
        public TextView plunder;

        @Injector.InjectView(R.id.history_player_attack)
        public View attackButton;
    }
}
