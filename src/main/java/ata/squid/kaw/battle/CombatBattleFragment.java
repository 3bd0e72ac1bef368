/*
 * Lists fight opponents fetched from fightManager. Each row shows the opponent's name, a
 * difficulty label, guild name and avatar, and has an attack button that calls fightDelegate;
 * tapping the avatar opens the profile. updateView builds the FightDelegate and wires the search
 * and refresh buttons. It loads the list only when no adapter exists yet and otherwise reattaches
 * the cached adapter, while refresh always reloads. The adapter built here also sets a guild icon
 * that reflects war or instance state.
 */
package ata.squid.kaw.battle;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.FightPlayer;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

public class CombatBattleFragment extends BaseFragment {
    private BattleListAdapter adapter;
    /**
     * Read by the hosting activity; it stays null until updateView has run.
     */
    public FightDelegate fightDelegate;

    private View progress;
    private ImageButton battleSearchButton, battleRefreshButton;
    private ListView lv;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static CombatBattleFragment newInstance() {
        CombatBattleFragment fragment = new CombatBattleFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory used by both load paths, so subclasses can swap the row adapter.
     */
    protected BattleListAdapter createBattleListAdapter(ImmutableList<FightPlayer> result) {
        return new BattleListKawAdapter(result);
    }

    /**
     * Starts from the default guild thumbnail. In peace, a non-zero instance state at current
     * server time picks the instance thumbnail; any other war state uses the war avatar from
     * GuildWarState.
     */
    public Drawable getGuildAvatar(FightPlayer item){
        long currentTime = core.getCurrentServerTime();
        GuildProfile.GuildWarState state = new GuildProfile.GuildWarState(item.getWarState(currentTime), item.getEventType());
        Drawable guildAvatar = core.getResources().getDrawable(R.drawable.guild_avatar_default_thumb);
        if (state.warState == GuildProfile.GuildWarState.WarState.PEACE) {
            if (item.getInstanceState(currentTime) != 0){
                guildAvatar = core.getResources().getDrawable(R.drawable.guild_avatar_instance_thumb);
            }
        } else {
            guildAvatar = state.getWarAvatar();
        }

        return guildAvatar;
    }

    private class BattleListKawAdapter extends BattleListAdapter {
        public BattleListKawAdapter(ImmutableList<FightPlayer> players) {
            super(players);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = super.getView(i, view, viewGroup);
            FightPlayer item = getItem(i);

            // Reads the holder that the base getView stored in the view's tag and fills in its
            // clan icon view.
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.clanAvatar = (ImageView) v.findViewById(R.id.battle_list_item_clan_icon);
            // Only opponents in a guild get a guild icon.
            if (item.guildName != null) {
                holder.clanAvatar.setImageDrawable(getGuildAvatar(item));
            }

            return v;
        }
    }

    protected class BattleListAdapter extends BaseAdapter {
        private final ImmutableList<FightPlayer> fightPlayers;

        public BattleListAdapter(ImmutableList<FightPlayer> fightPlayers){
            this.fightPlayers = fightPlayers;
        }

        @Override
        public int getCount() {
            return fightPlayers.size();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public FightPlayer getItem(int i) {
            return fightPlayers.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and caches a holder only when no recycled view is given; recycled rows
            // reuse the tagged holder.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.battle_list_item,
                        viewGroup, false);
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

            final FightPlayer item = getItem(i);
            holder.tvUsername.setText(item.username);
            holder.tvUsername.setUserId(item.userId);
            try {
                // Difficulty is 1-based: difficulty 2 reads the second label and colour. A value
                // outside the arrays throws IndexOutOfBoundsException, and the label is replaced
                // by the unknown-reward text.
                holder.reward.setText(getResources().getStringArray(R.array.fight_difficulty)[item.difficulty - 1]);
                holder.reward.setTextColor(getResources().obtainTypedArray(R.array.difficulty_colors).getColor(item.difficulty - 1, 0));
            } catch (IndexOutOfBoundsException e) {
                holder.reward.setText(R.string.battle_list_unknown_reward);
            }

            if (item.guildName != null) {
                holder.clanInfo.setVisibility(View.VISIBLE);
                holder.clanName.setText(item.guildName);
            } else {
                holder.clanInfo.setVisibility(View.GONE);
            }

            // Loads the avatar into the row's image view, using the opponent's superpower expiry
            // date.
            core.mediaStore.fetchAvatarImage(item.avatarType, item.avatarId, item.superpowerExpireDate, true, holder.avatarImg);
            // Listeners are set on every bind, so a recycled row acts on the item it now shows.
            holder.avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(getContext(), item.userId);
                }
            });

            holder.attackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the fight through the delegate created in updateView.
                    fightDelegate.fightUser(item.userId);
                }
            });

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.battle_list, container, false);
        progress = view.findViewById(R.id.battle_list_progress);
        battleSearchButton = (ImageButton) view.findViewById(R.id.battle_search_button);
        battleRefreshButton = (ImageButton) view.findViewById(R.id.battle_refresh_button);
        lv = (ListView) view.findViewById(R.id.battle_list_view);
        return view;
    }

    /**
     * Refresh builds a new adapter through createBattleListAdapter and stores it in the adapter
     * field.
     */
    public void refresh() {
        // The progress view replaces the list until onComplete shows it again.
        progress.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);

        core.fightManager.getList(new UICallback<ImmutableList<FightPlayer>>(getBaseActivity()) {
            @Override
            protected void onComplete() {
                progress.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onResult(ImmutableList<FightPlayer> result) {
                // Caches the new adapter in the field, so later updateView calls reuse it.
                lv.setAdapter(adapter = createBattleListAdapter(result));
            }

        });
    }

    @Override
    public void updateView() {
        // A new delegate is made on each call; the host activity must be a BaseIABActivity or the
        // cast throws.
        fightDelegate = new FightDelegate((BaseIABActivity)getBaseActivity());

        // Search only shows an informational toast.
        battleSearchButton.setOnClickListener(v -> {
            ActivityUtils.displayToast(BaseActivity.tr(R.string.battle_list_provide_info));
        });

        battleRefreshButton.setOnClickListener(v -> refresh());

        // The list is fetched only on the first call; later calls reattach the cached adapter
        // without a request.
        if (adapter == null) {
            progress.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);

            core.fightManager.getList(new UICallback<ImmutableList<FightPlayer>>(getBaseActivity()) {
                @Override
                protected void onComplete() {
                    progress.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onResult(ImmutableList<FightPlayer> result) {
                    lv.setAdapter(adapter = createBattleListAdapter(result));
                }

            });
        } else {
            lv.setAdapter(adapter);
        }
    }

    /**
     * Caches a row's child views in the view's tag so they are not looked up again on every bind.
     */
    protected static class ViewHolder {
        public View attackButton;
        public ImageView avatarImg;
        public ImageView clanAvatar;
        public View clanInfo;
        public TextView clanName;
        public TextView clanState;
        public Button profileButton;
        public TextView reward;
        public UserNameTextView tvUsername;
    }
}
