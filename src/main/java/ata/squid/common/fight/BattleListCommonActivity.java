/*
 * refresh drives the screen. It shows the spinner, asks core.fightManager for the list, installs a
 * subclass-built adapter over the result and then swaps the spinner for the list. Each row shows
 * the name, a difficulty label and colour, the clan and the avatar. The avatar opens the profile,
 * and the attack button hands the user id to the FightDelegate created in onLogin. When the item
 * picker answers through onActivityResult, the chosen items go back to that same delegate, so
 * onLogin must have run first.
 */
package ata.squid.common.fight;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.user.FightPlayer;

import com.google.common.collect.ImmutableList;

/**
 * The list of players to attack. Subclasses set a layout holding the battle_list views before
 * super.onLogin(); each row opens the player's profile or starts an action through FightDelegate.
 */
public abstract class BattleListCommonActivity extends BaseIABActivity {
    /**
     * Created once per login; the rows and onActivityResult both use it.
     */
    protected FightDelegate fightDelegate;

    @Injector.InjectView(R.id.battle_list_progress)
    protected View progress;

    @Injector.InjectView(R.id.battle_list_view)
    protected ListView listView;

    @Injector.InjectView(R.id.battle_search_button)
    protected View searchButton;

    @Injector.InjectView(R.id.battle_refresh_button)
    protected View refreshButton;

    /**
     * Called on each refresh with the new list; the subclass may return a subclass of
     * BattleListAdapter.
     */
    protected abstract BattleListAdapter createBattleListAdapter(ImmutableList<FightPlayer> list);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The item picker answers here; the chosen items go on to the fight delegate.
        if (requestCode == FightDelegate.ITEM_SELECT && resultCode == Activity.RESULT_OK && data != null) {
            // Missing user or action extras read as 0.
            fightDelegate.onItemSelected(data.getIntExtra("user_id", 0), data.getIntExtra("action_id", 0), data.getIntArrayExtra("item_ids"));
        }
    }

    @Override
    public void onLogin() {
        fightDelegate = new FightDelegate(this);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button only shows a hint toast; it does not search.
                ActivityUtils.displayToast(tr(R.string.battle_list_provide_info));
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // The first load starts as soon as the player is logged in.
        refresh();
    }

    protected void refresh() {
        // The list stays hidden until the request completes.
        progress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // Every refresh replaces the adapter with a new one, so old rows are never mixed into the
        // new list.
        core.fightManager.getList(new UICallback<ImmutableList<FightPlayer>>() {
            @Override
            protected void onComplete() {
                progress.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onResult(ImmutableList<FightPlayer> result) {
                listView.setAdapter(createBattleListAdapter(result));
            }
        });
    }

    protected class BattleListAdapter extends BaseAdapter {
        /**
         * The list is immutable, so the count and positions stay fixed for the adapter's life.
         */
        private final ImmutableList<FightPlayer> fightPlayers;

        public BattleListAdapter(ImmutableList<FightPlayer> fightPlayers) {
            this.fightPlayers = fightPlayers;
        }

        @Override
        public int getCount() {
            return fightPlayers.size();
        }

        @Override
        public FightPlayer getItem(int position) {
            return fightPlayers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are user ids.
            return getItem(position).userId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row is inflated and searched for its children; a recycled row brings its
            // holder in the tag. Because rows are reused, every view below must be set on each
            // bind.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.battle_list_item, parent, false);
                holder = new ViewHolder();
                holder.tvUsername = (UserNameTextView) view.findViewById(R.id.battle_list_item_username);
                holder.reward = (TextView) view.findViewById(R.id.battle_list_item_reward);
                holder.clanName = (TextView) view.findViewById(R.id.battle_list_item_clan_name);
                holder.clanInfo = view.findViewById(R.id.battle_list_item_clan_info);
                holder.avatarImg = (ImageView) view.findViewById(R.id.battle_list_item_avatar);
                holder.attackButton = view.findViewById(R.id.battle_list_item_attack_button);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final FightPlayer player = getItem(position);
            holder.tvUsername.setText(player.username);
            holder.tvUsername.setUserId(player.userId);
            // Difficulty counts from 1; a value outside the arrays shows the unknown reward.
            try {
                holder.reward.setText(getResources().getStringArray(R.array.fight_difficulty)[player.difficulty - 1]);
                // A missing colour entry falls back to 0.
                holder.reward.setTextColor(getResources().obtainTypedArray(R.array.difficulty_colors).getColor(player.difficulty - 1, 0));
            } catch (IndexOutOfBoundsException e) {
                holder.reward.setText(R.string.battle_list_unknown_reward);
            }

            // Both branches set visibility, so a recycled row from a clan member does not keep its
            // clan info for a player without a clan.
            if (player.guildName != null) {
                holder.clanInfo.setVisibility(View.VISIBLE);
                holder.clanName.setText(player.guildName);
            } else {
                holder.clanInfo.setVisibility(View.GONE);
            }

            core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, holder.avatarImg);
            // The listeners are set again on each bind, so they capture this row's player and not
            // the one the recycled view showed before.
            holder.avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(BattleListCommonActivity.this, player.userId);
                }
            });
            holder.attackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fightDelegate.fightUser(player.userId);
                }
            });
            return view;
        }
    }

    /**
     * Holds a row's views so getView skips findViewById for recycled rows.
     */
    protected static class ViewHolder {
        public View attackButton;
        public ImageView avatarImg;
        public ImageView clanAvatar;
        public View clanInfo;
        public TextView clanName;
        public TextView reward;
        public UserNameTextView tvUsername;
    }
}
