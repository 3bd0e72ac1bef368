/*
 * Shows one quest or one hunt event on top of the inherited quest screen. It styles the tabs,
 * lists the quest's choices (questlinks), fills the leaderboard and hunt-reward lists, and sets
 * the result badge and action button after login. Picking a choice opens a confirmation dialog
 * whose answer comes back through onOkClicked. That may open a second dialog about inventory
 * capacity before finishMakeQuestlinkSelection sends the choice to the quest manager, then opens
 * the next user quest or closes the screen. The inherited fields userQuest, huntEvent, leaderboard
 * and the tab flags are shared state, read by the adapters when they bind rows.
 */
package ata.squid.kaw.legends;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.quest.QuestCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.hunt_event.HuntEventReward;
import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.leaderboard.EventLeaderboardItem;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.quest.CollectUserQuestResult;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.Questlink;
import ata.squid.core.models.quest.QuestlinkItem;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.WarningDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the warning dialog callback so that both confirmation popups answer through the
 * single onOkClicked method, which tells them apart by the "id" string in their bundle.
 */
public class QuestActivity extends QuestCommonActivity implements WarningDialog.WarningDialogCallback {
    /**
     * Choices tab list; setUpQuestlinks fills it, and addBackFooterView appends the footer that
     * leads back to the tasks list.
     */
    @Injector.InjectView(R.id.quest_choices)
    private ListView questChoices;
    @Injector.InjectView(R.id.quest_choices_tab_header)
    private TextView choicesHeader;

    /**
     * Choice waiting for confirmation; null until a row is clicked, and also after the activity is
     * recreated, until onOkClicked finds it again by id.
     */
    Questlink questlink;
    /**
     * Popup ids stored under the "id" key of each dialog bundle; onOkClicked compares against
     * these to decide which step comes next.
     */
    private static final String QUESTLINK_CONFIRMATION_POPUP_ID = "questlink_confirmation";
    private static final String MAX_ITEMS_REACHED_POPUP_ID = "max_items_reached";

    /**
     * The user quest id goes in the "user_quest_id" extra, while huntEventIntent uses
     * "hunt_event_id" instead, so the same screen serves both kinds of content.
     */
    public static Intent createIntent(Context context, int userQuestId) {
        Intent intent = new Intent(context, QuestActivity.class);
        intent.putExtra("user_quest_id", userQuestId);
        return intent;
    }

    public static Intent huntEventIntent(Context context, int huntEventId) {
        Intent intent = new Intent(context, QuestActivity.class);
        intent.putExtra("hunt_event_id", huntEventId);
        return intent;
    }

    /**
     * Multiplies by the system display density and truncates toward zero, e.g. 10 dp at density
     * 2.75 gives 27.5, which becomes 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    @Override
    public void updateTabs() {
        // Runs the parent's tab update first, then restyles the headers: the selected header is
        // white with 10 dp top padding, and the other is paper coloured with 12 dp, so it sits
        // slightly lower.
        super.updateTabs();
        int color = getResources().getColor(R.color.paper_color);
        int up = dpToPx(10);
        int down = dpToPx(12);
        if(leftTabSelected) {
            leftHeader.setTextColor(Color.WHITE);
            leftHeader.setPadding(0, up, 0 , 0);
            rightHeader.setTextColor(color);
            rightHeader.setPadding(0, down, 0 , 0);
        } else if(!choiceTabSelected) {
            leftHeader.setTextColor(color);
            leftHeader.setPadding(0, down, 0 , 0);
            rightHeader.setTextColor(Color.WHITE);
            rightHeader.setPadding(0, up, 0 , 0);
        } else {
            // With the choices tab selected, only the choices header is recoloured; the left and
            // right headers keep whatever the parent's update gave them.
            choicesHeader.setTextColor(color);
        }
    }


    @Override
    protected void addFooterView() {
        // Footer at the end of the tasks list; the flags must be set before updateTabs because
        // that method reads them to pick the styling branch.
        View confirm = View.inflate(this, R.layout.quest_choice_footer, null);
        questTasks.addFooterView(confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceTabSelected = true;
                leftTabSelected = false;
                updateTabs();
                // Scrolls the choices list back to its first row so the switch always starts at
                // the top.
                QuestActivity.this.questChoices.setSelection(0);
            }
        });

    }

    @Override
    protected void addBackFooterView() {
        // Mirror of addFooterView, with the same layout relabelled, placed on the choices list and
        // switching back to the tasks tab.
        View confirm = View.inflate(this, R.layout.quest_choice_footer, null);
        TextView footerText = (TextView) confirm.findViewById(R.id.footer_text_view);
        footerText.setText("Back to Tasks");
        questChoices.addFooterView(confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceTabSelected = false;
                leftTabSelected = true;
                updateTabs();
                QuestActivity.this.questTasks.setSelection(0);
            }
        });
    }

    @Override
    protected void setUpQuestlinks() {
        // The adapter copies nonCollectedQuestlinks when it is built, so later changes to that
        // list show only after setUpQuestlinks runs again.
        QuestlinksAdapter adapter = new QuestlinksAdapter(getBaseContext(), userQuest);
        questChoices.setAdapter(adapter);

        questChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Quest quest = userQuest != null ? userQuest.getQuest() : null;
                // The clicked position indexes nonCollectedQuestlinks directly, which lines up
                // with the adapter's copy of that same list made in setUpQuestlinks.
                Questlink choiceLink = userQuest.nonCollectedQuestlinks.get(i);
                showChoiceHint(choiceLink, quest);
                // The chosen link is kept in a field because the confirmation dialog answers later
                // through onOkClicked, which carries only the popup id and the link's id, so the
                // field is refilled from that id when the activity has been recreated.
                questlink = choiceLink;
            }
        });
    }

    /**
     * Builds the cost row and the warning text for one choice, then opens the confirmation dialog.
     * Its bundle carries the popup id and the link id that onOkClicked reads back.
     */
    private void showChoiceHint(final Questlink choiceLink, Quest quest) {
        LinearLayout view = (LinearLayout) View.inflate(this, R.layout.quest_cost, null);
        final ImageView choiceCostImage = (ImageView) view.findViewById(R.id.quest_hint_cost_image);
        final TextView choiceCostText = (TextView) view.findViewById(R.id.quest_hint_cost_text);
        final TextView hintCostHeader = (TextView) view.findViewById(R.id.hint_cost_string_text);
        View choiceCostSection = view.findViewById(R.id.choice_cost_layout);

        String message = "";
        // A quest with no tasks gets the "cannot change your mind" text; any other quest warns
        // that its own rewards will be lost.
        if (quest.tasks.size() == 0) {
            message = "You will not be able to change your mind later!";
        } else {
            message = "You will no longer be able to collect rewards from this quest if you proceed!";
        }
        final String finalMessage = message;

        // cost_type: 1 free, 2 gold, 3 nobility, 4 item
        if (choiceLink.cost_type == 1) {
            // Free choices hide the whole cost section rather than showing a zero.
            choiceCostSection.setVisibility(View.GONE);
        } else if (choiceLink.cost_type == 2) {
            choiceCostImage.setImageResource(R.drawable.gold);
            choiceCostText.setText("" + choiceLink.cost);
        } else if (choiceLink.cost_type == 3) {
            choiceCostImage.setImageResource(R.drawable.nobility_item_large);
            choiceCostText.setText("" + choiceLink.cost);
        } else if (choiceLink.cost_type == 4) {
            // Item costs fetch the item's image by cost_id and show the count as " x n". Unlike
            // the list rows, the number here is not passed through formatDecimal.
            core.mediaStore.fetchItemImage(choiceLink.cost_id, false, choiceCostImage);
            choiceCostText.setText(" x " + choiceLink.cost);
        }

        Bundle bundle = new Bundle();
        bundle.putString("id", QUESTLINK_CONFIRMATION_POPUP_ID);
        bundle.putInt("questlink_id", choiceLink.id);

        WarningDialog dialog = WarningDialog.instance("Are You Sure?", finalMessage, true, view, true, bundle);
        dialog.show(getSupportFragmentManager(), "Questlink Confirmation Warning");


    }

    @Override
    public boolean onOkClicked(Bundle cookies) {
        // A bundle without an id cannot be matched to either popup, so nothing happens; every path
        // in this method returns true.
        if (cookies == null || !cookies.containsKey("id")) {
            return true;
        }

        // Finds the link again by id when the field is empty. If no link matches, the field stays
        // null and the next check returns without acting.
        if (questlink == null && userQuest != null && cookies.containsKey("questlink_id")) {
            for (Questlink link : userQuest.nonCollectedQuestlinks) {
                if (link.id == cookies.getInt("questlink_id")) questlink = link;
            }
        }
        if (questlink == null) {
            return true;
        }

        // The first popup goes on to the capacity check. The second means the user accepted losing
        // the overflow, so the selection is sent with the override flag set.
        if (QUESTLINK_CONFIRMATION_POPUP_ID.equals(cookies.getString("id"))) {
            handleQuestlinkSelection(questlink);
        } else if (MAX_ITEMS_REACHED_POPUP_ID.equals(cookies.getString("id"))) {
            try {
                finishMakeQuestlinkSelection(true, questlink);
            } catch (Throwable e) {
                //fail quietly
            }
        }

        return true;
    }

    /**
     * Checks every reward item the player already holds against its tech tree cap, and lists each
     * overflow. For example, holding 8, receiving 5 with a cap of 10 gives willBe 13, so the line
     * "3 <name>" is added. Items not yet in the inventory and caps of 0 are never counted as
     * overflow. If anything overflows, the user is asked; otherwise the choice is sent without
     * override.
     */
    private void handleQuestlinkSelection(Questlink choice) {
        Inventory inventory = core.accountStore.getInventory();
        boolean show = false;
        String message = "You don't have room to hold the following rewards: \n";
        for (QuestlinkItem item : choice.reward_items) {
            if (inventory.hasItem(item.item_id)) {
                long inventoryCount = inventory.getItem(item.item_id).getCount();
                int techTreeMax = core.techTree.getItem(item.item_id).maxCount;
                if (techTreeMax != 0) {
                    // The sum is done in long because the inventory count is a long.
                    long willBe = inventoryCount + item.item_count;
                    if (willBe > techTreeMax) {
                        message += "\n" + (willBe - techTreeMax) + " " + core.techTree.getItem(item.item_id).name;
                        show = true;
                    }
                }
            }
        }

        if (show) {
            message += "\n \n Would you like to continue without collecting them?";
            Bundle bundle = new Bundle();
            bundle.putString("id", MAX_ITEMS_REACHED_POPUP_ID);
            // The link id travels with the second popup too, so onOkClicked can find the link
            // again if the field was cleared.
            bundle.putInt("questlink_id", choice.id);
            WarningDialog.instance("Hold up!", message, true, bundle).show(getSupportFragmentManager(), "Inventory Capacity Warning");
        } else {
            try {
                finishMakeQuestlinkSelection(false, choice);
            } catch (RemoteClient.FriendlyException e) {
            }
        }
    }

    //needsOverriding is whether the user confirmed the inventory capacity warning
    public void finishMakeQuestlinkSelection(boolean needsOverriding, Questlink choice) throws RemoteClient.FriendlyException {
        // A progress dialog covers the request, and both callback paths dismiss it before doing
        // anything else.
        final SkinnedProgressDialog  progress = new SkinnedProgressDialog(this, false, null);
        progress.setMessage("Selecting choice");
        ActivityUtils.showDialog(this, progress);
        RemoteClient.Callback callback = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(final RemoteClient.Failure failure) {
                progress.dismiss();
                final CharSequence friendlyMessage = failure.friendlyMessage;
                SkinnedAlertDialog dialog = new SkinnedAlertDialog(QuestActivity.this);
                dialog.setMessage(friendlyMessage);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.addButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() { @Override public void onClick(View view) {
                    dialog.dismiss();
                }});

                ActivityUtils.showDialog(QuestActivity.this, dialog);
            }

            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // If the server names a next user quest, that quest opens in a new QuestActivity.
                // Either way this screen finishes. If the key is present but fails to parse, the
                // intent is still started with id 0.
                int nextUserQuestId = 0;

                progress.dismiss();
                if (!result.isNull("next_user_quest_id")) {
                    try {
                        nextUserQuestId = result.getInt("next_user_quest_id");
                    } catch (JSONException je) {
                        Log.e("KAW", "Unable to parse nextuseridkey from json", je);
                    }
                    Intent intent = QuestActivity.createIntent(QuestActivity.this, nextUserQuestId);
                    startActivity(intent);
                }
                QuestActivity.this.finish();
            }
        };
        // Sends the chosen link id, the current user quest id and the override flag, with the
        // callback above handling the reply.
        core.questManager.make_questlink_selection(choice.id, userQuest.id, needsOverriding, callback);
    }

    /**
     * Left empty: quests that only offer choices need no extra setup on this screen.
     */
    @Override
    protected void configureForQuestlinksOnly() {
    }

    @Override
    protected QuestRewardsAdapter buildRewardsAdapter(List<ShowcaseItem> rewardItems) {
        return new QuestRewardsAdapter(getBaseContext(), rewardItems);
    }

    @Override
    protected RecyclerView.Adapter buildLeaderboardAdapter() {
        return new LeaderboardAdapter();
    }

    @Override
    protected RecyclerView.Adapter buildHuntRewardsAdapter() {
        return new HuntRewardsAdapter();
    }

    /**
     * Reward tiers of the hunt event, copied and sorted by cutOff from highest to lowest so the
     * event's own list keeps its order. For example, cutOffs 10, 100, 50 become 100, 50, 10. The
     * list is empty when no hunt event is loaded.
     */
    private class HuntRewardsAdapter extends RecyclerView.Adapter<HuntRewardsAdapter.ViewHolder> {
        List<HuntEventRewardInfo> rewards;

        HuntRewardsAdapter() {
            if (huntEvent == null) {
                rewards = Collections.emptyList();
            } else {
                rewards = new ArrayList<>(huntEvent.rewards);
                Collections.sort(rewards, new Comparator<HuntEventRewardInfo>() {
                    @Override
                    public int compare(HuntEventRewardInfo o1, HuntEventRewardInfo o2) {
                        return o2.cutOff - o1.cutOff;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            HuntEventRewardInfo reward = rewards.get(position);

            String title = reward.name;
            int ribbon;
            // The tier whose id matches the player's current reward tier gets " (YOU)" and the
            // completed ribbon; every other tier gets the in-progress ribbon.
            if (reward.id.equals(huntEvent.progress.currentRewardTierId)) {
                title += " (YOU)";
                ribbon = R.drawable.quest_banner_completed;
            } else {
                ribbon = R.drawable.quest_banner_process;
            }
            holder.title.setText(title);
            holder.ribbon.setImageResource(ribbon);
            holder.subtitle.setText(reward.title);

            // Each row gets a fresh rewards adapter over that tier's showcase items for its grid.
            holder.items.setAdapter(buildRewardsAdapter(reward.getRewardShowcaseItems()));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_hunt_reward, parent, false);
            return new ViewHolder(v);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, subtitle;
            ImageView ribbon;
            GridView items;

            public ViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                ribbon = itemView.findViewById(R.id.ribbon);
                subtitle = itemView.findViewById(R.id.subtitle);
                items = itemView.findViewById(R.id.items);
            }
        }
    }

    /**
     * Position 0 is a header row and every later position p shows leaderboard entry p - 1, so the
     * count is entries + 1, or 0 while no leaderboard is loaded.
     */
    private class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {
        final int TYPE_HEADER = 1;
        final int TYPE_ITEM = 2;

        @Override
        public int getItemCount() {
            return leaderboard != null ? leaderboard.leaderboard.size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == TYPE_HEADER ? R.layout.list_item_leaderboard_header : R.layout.list_item_leaderboard,
                    parent, false);
            ViewHolder holder = new ViewHolder(v);
            if (viewType == TYPE_ITEM) {
                // Every item row shows the same event item icon, so it is fetched once when the
                // holder is created rather than on each bind.
                SquidApplication.sharedApplication.mediaStore.fetchItemImage(huntEvent.itemId, true, holder.itemIcon);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position == 0) {
                // The server time is converted to local seconds and compared with the current time
                // in seconds, using integer division. For example, now 1000 and timestamp 700 give
                // 300 / 60 = 5, so the row reads "Updated 5 min ago".
                long timestamp = core.getLocalTimeFromServerTime(leaderboard.lastUpdated);
                long minutesAgo = (System.currentTimeMillis() / 1000 - timestamp) / 60;
                holder.title.setText(String.format("Updated %d min ago", minutesAgo));
            } else {
                EventLeaderboardItem item = leaderboard.leaderboard.get(position - 1);
                holder.rank.setText(Integer.toString(item.rank));
                holder.title.setText(item.title);
                holder.subtitle.setText(item.description);
                final Player player = item.user;
                final Guild guild = item.guild;
                // Every branch sets the icon, item icon and banner explicitly because holders are
                // recycled between player rows, guild rows and empty rows.
                if (player != null) {
                    holder.icon.setBackgroundResource(R.drawable.quest_reward_bg_item);
                    core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, holder.icon);
                    holder.itemIcon.setVisibility(View.VISIBLE);
                    // The "you" banner shows when the row's player id equals the logged-in
                    // player's id; the guild branch compares guild ids in the same way.
                    boolean youBannerVisible = core.accountStore.getPlayer().userId == player.userId;
                    holder.youBanner.setVisibility(youBannerVisible ? View.VISIBLE : View.GONE);
                } else if (guild != null){
                    holder.icon.setImageResource(R.drawable.guild_avatar_instance);
                    holder.itemIcon.setVisibility(View.VISIBLE);
                    boolean youBannerVisible = core.accountStore.getGuildInfo().guildId == guild.id;
                    holder.youBanner.setVisibility(youBannerVisible ? View.VISIBLE : View.GONE);
                } else {
                    holder.icon.setBackgroundResource(R.drawable.avatar_placeholder);
                    // Clears the image so a recycled holder does not keep the previous row's
                    // avatar.
                    holder.icon.setImageDrawable(null);
                    holder.itemIcon.setVisibility(View.GONE);
                    holder.youBanner.setVisibility(View.GONE);
                }

                // On guild events, a visible "you" banner is switched to the clan banner image.
                if (holder.youBanner.getVisibility() == View.VISIBLE && huntEvent.isGuildEvent) {
                    holder.youBanner.setImageResource(R.drawable.banner_your_clan);
                }
            }
        }

        /**
         * Clicks are handled only on the avatar icon. The header layout may lack an icon view,
         * which is why the lookup is null-checked.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView rank;
            TextView title;
            TextView subtitle;
            ImageView icon;
            ImageView itemIcon;
            ImageView youBanner;

            ViewHolder(View root) {
                super(root);
                rank = root.findViewById(R.id.rank);
                title = root.findViewById(R.id.title);
                subtitle = root.findViewById(R.id.subtitle);
                icon = root.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setOnClickListener(this);
                }
                itemIcon = root.findViewById(R.id.itemIcon);
                youBanner = root.findViewById(R.id.youBanner);
            }

            @Override
            public void onClick(View view) {
                // NO_POSITION occurs while the adapter is still updating. Subtracting 1 maps the
                // row to its leaderboard entry, and only entries with a player open a profile.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                EventLeaderboardItem item = leaderboard.leaderboard.get(getAdapterPosition() - 1);
                if (item.user != null) {
                    ViewProfileCommonActivity.startProfileActivity(QuestActivity.this, item.user.userId);
                }
            }
        }
    }

    /**
     * Collects from the user quest when one is loaded, and otherwise from the hunt event. The
     * progress dialog is dismissed in onComplete of either callback.
     */
    public void collectRewards(View view) {
        final SkinnedProgressDialog dialog = new SkinnedProgressDialog(this, false, null);
        dialog.setMessage("Collecting rewards");
        ActivityUtils.showDialog(this, dialog);

        if (userQuest != null) {
            core.questManager.collectUserQuest(userQuest.quest_id, userQuest.id, new UICallback<CollectUserQuestResult>(){
                @Override
                protected void onComplete() {
                    dialog.dismiss();
                }

                @Override
                protected void onResult(CollectUserQuestResult result) throws RemoteClient.FriendlyException {
                    // A returned next quest id opens that quest; the screen finishes whether or
                    // not one came back.
                    Integer nextUserQuestId = result.nextUserQuestId;
                    if (nextUserQuestId != null) {
                        Intent intent = createIntent(QuestActivity.this, nextUserQuestId);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else {
            core.eventManager.collectRewards(huntEvent.id, new UICallback<HuntEventReward>(){
                @Override
                protected void onComplete() {
                    dialog.dismiss();
                }

                @Override
                protected void onResult(HuntEventReward result) throws RemoteClient.FriendlyException {
                    // Reloads the hunt progress from the server before leaving, so it reflects the
                    // collected reward.
                    huntEvent.progress.loadFromServer();
                    finish();
                }
            });
        }
    }

    @Override
    protected TextView getChoicesHeader() {
        return choicesHeader;
    }

    @Override
    protected ListView getquestChoices() {
        return questChoices;
    }

    @Override
    protected void fetchQuestNPCPortrait(int npcId) {
        // Ids that LegendsUtils marks as player avatars get an empty portrait instead of an NPC
        // image.
        if (LegendsUtils.isPlayerAvatar(npcId)) {
            npcPortrait.setImageDrawable(null);
        } else {
            super.fetchQuestNPCPortrait(npcId);
        }
    }

    @Override
    protected void onLogin() {
        super.onLogin();

        // Nothing is set up until either the quest data or a hunt event has loaded.
        if ((userQuest == null || userQuest.getQuest() == null) && huntEvent == null) {
            return;
        }

        final ImageView resultIcon = findImageViewById(R.id.result_icon);
        final View headerBanner = findViewById(R.id.quest_rewards_tab_head_box);
        final View headerBox = findViewById(R.id.rewards_title);
        final View buttonContainer = findViewById(R.id.button_container);
        final TextView button = (TextView) buttonContainer.findViewById(R.id.button);
        final ImageView questTypeIcon = (ImageView) findViewById(R.id.quest_type_icon);

        if (huntEvent != null) {
            questTypeIcon.setImageResource(
                    huntEvent.isGuildEvent ? R.drawable.quest_type_clan : R.drawable.quest_type_leaderboard);
            resultIcon.setVisibility(View.GONE);
            headerBanner.setVisibility(View.VISIBLE);
            headerBox.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            // The collect button appears only when progress is presentable and a reward is
            // available. The completed badge shows once the event is over and the player has
            // reached a tier.
            if (huntEvent.progress.isPresentable() && huntEvent.progress.rewardAvailable) {
                buttonContainer.setVisibility(View.VISIBLE);
                button.setText("Collect Rewards");
            }
            if (!huntEvent.isInProgress() && huntEvent.progress.currentRewardTierId != null) {
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.drawable.quest_result_completed);
            }
        } else {
            questTypeIcon.setImageResource(R.drawable.quest_type_individual);
            // Completed but not collected: shows the rewards instead of the tasks, plus a collect
            // button. Failed: hides the tasks, rewards and background and shows "Keep Going". Any
            // other state shows the task banner with no button.
            if (userQuest.isCompletedNotCollected()) {
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.drawable.quest_result_completed);
                headerBanner.setVisibility(View.GONE);
                headerBox.setVisibility(View.VISIBLE);
                questTasks.setVisibility(View.GONE);
                questRewards.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
                button.setText("Collect Rewards");
            } else if(userQuest.isFailed()) {
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.drawable.quest_result_failed);
                headerBanner.setVisibility(View.GONE);
                headerBox.setVisibility(View.GONE);
                questTasks.setVisibility(View.GONE);
                questRewards.setVisibility(View.GONE);
                View bg = findViewById(R.id.container_bg);
                bg.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
                button.setText("Keep Going");
            } else {
                resultIcon.setVisibility(View.GONE);
                headerBanner.setVisibility(View.VISIBLE);
                headerBox.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Keeps its own copy of the links and overrides getCount and getItem, so the ArrayAdapter's
     * internal list is left unused.
     */
    private class QuestlinksAdapter extends ArrayAdapter<Questlink> {
        private UserQuest userQuest;
        private List<Questlink> questlinks = new ArrayList<>();

        QuestlinksAdapter(Context context, UserQuest userQuest) {
            super(context, R.layout.quest_choice_item);
            this.userQuest = userQuest;
            questlinks.addAll(userQuest.nonCollectedQuestlinks);
        }

        @Override
        public int getCount() {
            return questlinks.size();
        }

        @Override
        public Questlink getItem(int position) {
            return questlinks.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. Visibility, click listener and clickability
            // are reset before the cost branch so a recycled row never keeps the previous link's
            // cost display.
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.quest_choice_item, parent, false);
            }

            final TextView choiceDescription = (TextView) view.findViewById(R.id.quest_choice_description);
            final TextView choiceCostString = (TextView) view.findViewById(R.id.choice_cost_string_text);
            final ImageView choiceCostImage = (ImageView) view.findViewById(R.id.quest_choice_cost_image);
            final TextView choiceCostText = (TextView) view.findViewById(R.id.quest_choice_cost_text);
            final View choiceCostSection = view.findViewById(R.id.choice_cost_layout);

            final Questlink questlink = getItem(position);
            choiceDescription.setText(questlink.choice_text);

            choiceCostImage.setVisibility(View.VISIBLE);
            choiceCostText.setVisibility(View.VISIBLE);
            choiceCostString.setVisibility(View.VISIBLE);
            choiceCostSection.setOnClickListener(null);
            choiceCostSection.setClickable(false);
            if (questlink.cost_type == 1) {
                choiceCostImage.setVisibility(View.GONE);
                choiceCostText.setVisibility(View.GONE);
                choiceCostString.setVisibility(View.GONE);
            } else if (questlink.cost_type == 2) {
                choiceCostImage.setImageResource(R.drawable.gold);
                choiceCostText.setText(TunaUtility.formatDecimal(questlink.cost));
            } else if (questlink.cost_type == 3) {
                choiceCostImage.setImageResource(R.drawable.nobility_item_large);
                choiceCostText.setText(TunaUtility.formatDecimal(questlink.cost));
            } else if (questlink.cost_type == 4) {
                core.mediaStore.fetchItemImage(questlink.cost_id, false, choiceCostImage);
                choiceCostText.setText(" x " + TunaUtility.formatDecimal(questlink.cost));
                // Only item costs make the cost section clickable, opening the details dialog for
                // the cost item.
                choiceCostSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showItemDetails(questlink.cost_id, true, false, getSupportFragmentManager());
                    }
                });
            }

            return view;
        }
    }

    @Override
    protected void showHint(String message) {
        // Runs the parent's hint handling first, then also shows the message in a warning dialog
        // titled "Hint".
        super.showHint(message);
        WarningDialog.instance("Hint", message).show(getSupportFragmentManager(), "quest_cost");
    }
}
