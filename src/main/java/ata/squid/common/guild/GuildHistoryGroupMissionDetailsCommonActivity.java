/*
 * Shows the outcome of one finished group mission as a ranked list of member results. onLogin
 * parses a GroupMissionInstance from the JSON in the "instance" intent extra, sets the title, and
 * then asks the group mission manager for per-member stats. When they arrive, MemberStatsAdapter
 * binds one row per member: a numbered name, an avatar that opens the profile, plunder, an
 * item-drop label, a reward grid and a total of successful actions. Each row's grid gets its own
 * MemberItemRewardAdapter, built from that member's filtered and sorted reward items and the count
 * for each. ViewHolder fields are injected from the row layout by the Injector adapter.
 */
package ata.squid.common.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SquidListView;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildHistoryGroupMissionDetailsCommonActivity extends
        BaseActivity {

    @Injector.InjectView(R.id.gm_avatar)
    public ImageView avatar;

    @Injector.InjectView(R.id.gm_result_victory)
    public ImageView resultVictory;

    @Injector.InjectView(R.id.gm_history_member_list)
    public SquidListView memberList;

    /**
     * Filled from the "instance" extra in onLogin; updateWithMemberStats does nothing while it is
     * still null.
     */
    protected GroupMissionInstance instance = null;

    /**
     * Replaced by a new adapter each time a stats result arrives.
     */
    private MemberStatsAdapter memberStatsAdapter = null;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // The layout is set before anything below reads the injected views or sets the title.
        setContentViewWithChatShell(R.layout.guild_history_groupmission_detail);
        if (getIntent().hasExtra("instance")) {
            String instanceStr = getIntent().getExtras().getString("instance");
            try {
                // A JSON parse failure is rethrown as a FriendlyException that carries the
                // group_mission_corrupt string and keeps the parse error as its cause.
                instance = Model.create(GroupMissionInstance.class,
                        new JSONObject(instanceStr));
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(
                        getString(R.string.group_mission_corrupt), e);
            }
        }
        setTitle(instance.groupName.toString());
        updateWithMemberStats();
    }

    /**
     * Filters the reward grid: it returns false for the four combat types ATTACK, SPY_ATTACK,
     * DEFENSE and SPY_DEFENSE, and true for every other type. It is protected so a subclass can
     * change which rewards appear.
     */
    protected boolean showItem(Item item) {
        return !(item.getType() == Item.Type.ATTACK
                || item.getType() == Item.Type.SPY_ATTACK
                || item.getType() == Item.Type.DEFENSE
                || item.getType() == Item.Type.SPY_DEFENSE);
    }

    protected void updateWithMemberStats() {
        if (instance == null) {
            return;
        }

        // The call is asynchronous, and the list is only filled in the callback; until then
        // memberList has no adapter.
        core.groupMissionManager.instanceGetMemberStats(instance.id,
                new UICallback<ImmutableList<GroupMissionMemberStats>>() {
                    @Override
                    protected void onResult(
                            ImmutableList<GroupMissionMemberStats> result)
                            throws RemoteClient.FriendlyException {
                        memberStatsAdapter = new MemberStatsAdapter(result);
                        memberList.setAdapter(memberStatsAdapter);
                    }
                });
    }

    public class MemberStatsAdapter
            extends Injector.InjectorAdapter<ViewHolder, GroupMissionMemberStats> {

        public MemberStatsAdapter(List<GroupMissionMemberStats> data) {
            super(GuildHistoryGroupMissionDetailsCommonActivity.this,
                    R.layout.guild_history_groupmission_detail_item,
                    ViewHolder.class, data);
        }

        @Override
        protected void bindView(int position,
                final GroupMissionMemberStats memberStats, View convertView,
                ViewGroup parent, ViewHolder holder) {
            // The row number comes from the adapter position, so position 0 with username "alpha"
            // shows "1. alpha".
            holder.name.setText(new StringBuilder()
                    .append(position + 1).append(". ")
                    .append(memberStats.username).toString());
            holder.name.setUserId(memberStats.userId);

            // Loads the member's avatar straight into the row's ImageView, taking the superpower
            // expiry date into account.
            core.mediaStore.fetchAvatarImage(memberStats.avatarType,
                    memberStats.avatarId, memberStats.superpowerExpireDate,
                    true, holder.avatar);

            holder.plunder.setText(TunaUtility.formatDecimal(memberStats.plunder));

            View.OnClickListener avatarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(GuildHistoryGroupMissionDetailsCommonActivity.this,
                            memberStats.userId);
                }
            };
            // A new listener is set on every bind, so a recycled row opens the profile of the
            // member it now shows.
            holder.avatar.setOnClickListener(avatarClickListener);

            // The dropper label appears only for members who won at least one item action;
            // otherwise it is set to GONE, so a recycled row does not keep the previous member's
            // label.
            if (memberStats.itemActionsWon > 0) {
                holder.itemDropperLabel
                        .setText(Emoji.convertImageEmojiIfNeeded(ActivityUtils.tr(R.string.item_dropper_label,
                                memberStats.itemActionsWon)));
                holder.itemDropperLabel.setVisibility(View.VISIBLE);
            } else {
                holder.itemDropperLabel.setVisibility(View.GONE);
            }

            // When itemReward is null, the reward label and grid are hidden, because convertView
            // rows are recycled.
            if (memberStats.itemReward != null) {
                // items holds the display order, and itemCounts holds the reward count of each
                // shown item for the grid adapter.
                List<Item> items = new ArrayList<Item>();
                HashMap<Item, Integer> itemCounts = Maps.newHashMap();
                // The reward map is keyed by item id; each id is resolved through the tech tree.
                // Items whose type showItem rejects, or whose count is zero or less, are dropped.
                for (int itemId : memberStats.itemReward.keySet()) {
                    Item item = core.techTree.getItem(itemId);
                    if (showItem(item)
                            && memberStats.itemReward.get(itemId) > 0) {
                        items.add(item);
                        itemCounts.put(item,
                                memberStats.itemReward.get(item.id));
                    }
                }
                // Avatars first, then equipment, active transients and assets
                Collections.sort(items, new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        // Ranks the types as AVATAR, EQUIPMENT, ACTIVE_TRANSIENT, ASSET, with any
                        // other type after all four. For example, EQUIPMENT against ASSET returns
                        // -1 at the EQUIPMENT check. Two types outside the list compare equal, and
                        // since Collections.sort is stable, items of equal rank keep the map's
                        // iteration order.
                        Item.Type tLhs = lhs.getType();
                        Item.Type tRhs = rhs.getType();
                        if (tLhs == tRhs)
                            return 0;
                        if (tLhs == Item.Type.AVATAR)
                            return -1;
                        if (tRhs == Item.Type.AVATAR)
                            return 1;
                        if (tLhs == Item.Type.EQUIPMENT)
                            return -1;
                        if (tRhs == Item.Type.EQUIPMENT)
                            return 1;
                        if (tLhs == Item.Type.ACTIVE_TRANSIENT)
                            return -1;
                        if (tRhs == Item.Type.ACTIVE_TRANSIENT)
                            return 1;
                        if (tLhs == Item.Type.ASSET)
                            return -1;
                        if (tRhs == Item.Type.ASSET)
                            return 1;
                        return 0;
                    }
                });

                // Filtering can leave nothing even when itemReward is non-null; the label and grid
                // are then hidden just as in the null case.
                if (items.size() == 0) {
                    holder.itemRewardLabel.setVisibility(View.GONE);
                    holder.itemRewardContent.setVisibility(View.GONE);
                }
                else {
                    holder.itemRewardLabel.setVisibility(View.VISIBLE);
                    holder.itemRewardContent.setVisibility(View.VISIBLE);
                    // Builds a fresh grid adapter on each bind, so a recycled row never shows the
                    // previous member's rewards.
                    holder.itemRewardContent.setAdapter(new MemberItemRewardAdapter(items, itemCounts, memberStats.username, memberStats.userId));
                }
            } else {
                holder.itemRewardLabel.setVisibility(View.GONE);
                holder.itemRewardContent.setVisibility(View.GONE);
            }

            // Sums the five win counters. For example, 3 fights, 2 steals, 0 scouts, 1
            // assassination and 4 item actions give 10.
            int actions = memberStats.fightsWon + memberStats.stealsWon
                    + memberStats.scoutsWon + memberStats.assassinatesWon
                    + memberStats.itemActionsWon;
            holder.successfulActions.setText(TunaUtility.formatDecimal(actions));
        }
    }

    /**
     * Backs one member's reward grid using the sorted list and the count map built in bindView.
     * Each cell shows the item's image, a count badge when more than one was won, and opens the
     * item details on a tap.
     */
    private class MemberItemRewardAdapter extends BaseAdapter {

		private HashMap<Item, Integer> itemRewards;
		private List<Item> items;
		private String ownerUsername;
		/**
		 * The reward owner's id, which is passed to the item details dialog.
		 */
		private int userId;
		
		public MemberItemRewardAdapter(List<Item> items, HashMap<Item, Integer> itemRewards, String ownerUsername, int userId) {
            this.itemRewards = itemRewards;
            this.items = items;
            this.ownerUsername = ownerUsername;
            this.userId = userId;
		}

		@Override
		public int getCount() {					
			return items.size();
		}

		@Override
		public long getItemId(int position) {			
			return 0;
		}
		   
		@Override
		public Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a cell only when the grid does not supply a recycled one.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.guild_history_groupmission_grid_reward_item, parent, false);
			}
			TextView counter = (TextView)convertView.findViewById(R.id.groupmission_reward_item_count);
		    ImageView img = (ImageView)convertView.findViewById(R.id.groupmission_reward_item_img);
		    convertView.setEnabled(true);
		    final Item item = getItem(position);
		    // The count badge appears only above 1: a count of 1 hides it, and a count of 3 shows
		    // "3". GONE clears a badge left over from a recycled cell. Every item in items has an
		    // entry in itemRewards, because bindView fills both together.
		    if(itemRewards.get(item)>1) {
		    	counter.setText(String.valueOf(itemRewards.get(item)));
		    	counter.setVisibility(View.VISIBLE);
			}
			else {
				counter.setVisibility(View.GONE);
			}

			core.mediaStore.fetchItemImage(item.id, false,
	                   img);
	           // A tap opens the details dialog with the item id, the owner's id and the won
	           // count.
	           img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ItemDetailsCommonDialog.showItemDetails( item.id,
		                     userId, itemRewards.get(item), true, 
		                    getSupportFragmentManager());
					
				}
			});
			return convertView;
		}				
	} 
    
    /**
     * Holds one row's views; the Injector adapter fills each field from the matching id in the row
     * layout.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.player_name)
        public UserNameTextView name;

        @Injector.InjectView(R.id.player_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.history_player_plunder)
        public TextView plunder;

        @Injector.InjectView(R.id.history_player_actions)
        public TextView successfulActions;

        @Injector.InjectView(R.id.item_dropper_label)
        public TextView itemDropperLabel;
        
        @Injector.InjectView(R.id.history_player_item_reward_content)
        public GridView itemRewardContent;        
        
        @Injector.InjectView(R.id.guild_history_groupmission_item_reward_label)
        public TextView itemRewardLabel;
    }
}
