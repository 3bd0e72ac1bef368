/*
 * Shows one reward tier of a hunt event: a header with the event item's name and image, the user's
 * item count and rank, and a list of what the tier grants. onLogin resolves the event and the
 * reward from the event_id and reward_id intent extras, then setupHeader draws the header and
 * rebuilds the list. The shared UserEventProgress model for the event is observed, so every update
 * reruns setupHeader and the screen reflects fresh progress. Each list row describes an
 * achievement, a gold balance, an item with its stat bonuses, or points.
 */
package ata.squid.kaw.hunt_event;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.google.common.collect.Lists;

public class HuntRewardDetailsActivity extends BaseActivity{

    /**
     * Stays null when no reward of the event matches reward_id, and setupHeader then closes the
     * activity.
     */
    HuntEventRewardInfo rewardInfo;
    @Injector.InjectView(R.id.reward_tier_title)
    public TextView rewardTitle;
    @Injector.InjectView(R.id.item_image)
    public ImageView itemImage;
    @Injector.InjectView(R.id.event_item_name)
    public TextView itemName;
    @Injector.InjectView(R.id.event_item_quantity)
    public TextView itemQuantity;
    @Injector.InjectView(R.id.event_rank_container)
    public View rankContainer;
    @Injector.InjectView(R.id.event_rank)
    public TextView rankText;

    @Injector.InjectView(R.id.list_view)
    public AmazingListView listView;

    HuntEventInfo eventInfo;
    UserEventProgress progress;

    private void setupHeader() {
        // Without a matching reward there is nothing to show, so the activity finishes before it
        // reads progress or the tech tree.
        if(rewardInfo == null) {
            finish();
            return;
        }

        // Count and rank come from progress only when it reports itself presentable; otherwise the
        // count shows as 0 and the rank row is hidden.
        int userItemCount = 0;

        if(progress.isPresentable() && progress.userItemCount != null)
            userItemCount = progress.userItemCount;

        Item item = core.techTree.getItem(eventInfo.itemId);

        rewardTitle.setText(rewardInfo.getRewardTitle(item.name));
        itemQuantity.setText(Integer.toString(userItemCount));
        itemName.setText(item.name);

        // A rank of 0 or less is treated as unranked and hides the rank row.
        if(progress.isPresentable() && progress.currentRank != null && progress.currentRank > 0) {
            rankText.setText(Integer.toString(progress.currentRank));
            rankContainer.setVisibility(View.VISIBLE);
        } else {
            rankContainer.setVisibility(View.GONE);
        }

        core.mediaStore.fetchItemImage(eventInfo.itemId, false, itemImage);

        // A new adapter is created on every call, so a progress update replaces the list instead
        // of appending to it.
        RewardInfoListAdapter adapter = new RewardInfoListAdapter(rewardInfo);
        listView.setAdapter(adapter);

        adapter.updateContents(rewardInfo.getRewardDataList());
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.event_details_list);

        setTitle("Reward Details");

        int event_id = getIntent().getIntExtra("event_id", 0);
        int reward_id = getIntent().getIntExtra("reward_id", 0);

        eventInfo = core.accountStore.getEvents().events.get(event_id);

        rewardInfo = null;

        // The loop has no break, so if several rewards share reward_id the last one wins.
        for(HuntEventRewardInfo info : eventInfo.rewards) {
            if(info.id == reward_id) {
                rewardInfo = info;
            }
        }

        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        listView.setEmptyView(emptyView, "No rewards!");

        // Fetched before setupHeader, which reads it; the same shared instance is then observed.
        progress = SharedModel.get(UserEventProgress.class, event_id);

        setupHeader();

        // Each progress update redraws the header and rebuilds the reward list from scratch.
        observe(progress, new BaseObserves<UserEventProgress>() {
            @Override
            public void onUpdate(UserEventProgress profile, Object context) {
                setupHeader();
            }
        });
    }

    private class RewardInfoListAdapter extends AmazingAdapter<ViewHolder, HuntEventRewardInfo.RewardInfoData> {
        public RewardInfoListAdapter(HuntEventRewardInfo eventInfo){
            super(HuntRewardDetailsActivity.this, R.layout.event_details_item, ViewHolder.class, Lists.<HuntEventRewardInfo.RewardInfoData>newArrayList());
        }

        @Override
        protected void bindView(int position, final HuntEventRewardInfo.RewardInfoData eventInfo, View v, ViewGroup parent, ViewHolder holder) {
            holder.title.setText(eventInfo.getTitle());

            // Holds only the stat suffix for items; the other reward types leave it unused, and it
            // starts empty on each bind.
            String description = "";

            switch(eventInfo.type) {
            case ACHIEVEMENT:
                final Achievement achievement = core.techTree.getAchievement(eventInfo.id);
                holder.description.setText(achievement.description);

                core.mediaStore.fetchAchievementImage(achievement, eventInfo.quantity, false,
                        holder.itemImage);
                break;
            case BALANCE:
                // BALANCE and POINTS rows clear the description explicitly, so no text from an
                // earlier bind stays on the view.
                holder.description.setText("");
                holder.itemImage.setImageResource(R.drawable.gold_large);

                break;
            case ITEM:
                final Item item = core.techTree.getItem(eventInfo.id);
                // The suffix is added only when at least one stat is positive. Each positive stat
                // appends a segment, and %% yields a literal percent sign when isPercentage is
                // set. With attack and spy attack positive as percentages, the suffix reads " (
                // Attack: A% Spy Attack: S% )", where A and S are the formatted values.
                if(item.attack > 0 || item.defense > 0 || item.spyAttack > 0 || item.spyDefense > 0) {
                    description += " (";
                    if(item.attack > 0) {
                        if(item.isPercentage)
                            description += String.format(" Attack: %s%%", TunaUtility.formatFloatDecimal(item.attack));
                        else
                            description += String.format(" Attack: %s", TunaUtility.formatFloatDecimal(item.attack));
                    }

                    if(item.defense > 0) {
                        if(item.isPercentage)
                            description += String.format(" Defense: %s%%", TunaUtility.formatFloatDecimal(item.defense));
                        else
                            description += String.format(" Defense: %s", TunaUtility.formatFloatDecimal(item.defense));
                    }

                    if(item.spyAttack > 0) {
                        if(item.isPercentage)
                            description += String.format(" Spy Attack: %s%%", TunaUtility.formatFloatDecimal(item.spyAttack));
                        else
                            description += String.format(" Spy Attack: %s", TunaUtility.formatFloatDecimal(item.spyAttack));
                    }

                    if(item.spyDefense > 0) {
                        if(item.isPercentage)
                            description += String.format(" Spy Defense: %s%%", TunaUtility.formatFloatDecimal(item.spyDefense));
                        else
                            description += String.format(" Spy Defense: %s", TunaUtility.formatFloatDecimal(item.spyDefense));
                    }
                    description += " )";
                }

                // The suffix is appended directly after the item's own description.
                holder.description.setText(item.description + description);

                core.mediaStore.fetchItemImage(eventInfo.id, false, holder.itemImage);

                break;
            case POINTS:
                holder.description.setText("");
                holder.itemImage.setImageResource(R.drawable.nobility_item_large);

                break;
            }
        }
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.item_description)
        public TextView description;

        @Injector.InjectView(R.id.item_name)
        public TextView title;

        @Injector.InjectView(R.id.item_image)
        public ImageView itemImage;
    }

}
