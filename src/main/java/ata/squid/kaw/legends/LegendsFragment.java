/*
 * Shows a list of the user's active hunt events followed by their showable quests, and refreshes
 * each visible row's ribbon countdown once a second while the fragment is resumed.
 * attemptLoadingIfNeeded runs from both onCreate and onResume and sends at most one quest request
 * at a time. Its success callback builds the Adapter and attaches it if the view already exists;
 * otherwise onCreateView attaches it later. The timer Handler starts either in onResume or after
 * loading finishes while resumed, and onPause tears it down.
 */
package ata.squid.kaw.legends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.core.managers.QuestManager;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

import java.util.List;

public class LegendsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView emptyLabel;

    private Adapter adapter;
    /**
     * Non-null only between a timer start and the next onPause; the ticking runnable reads it to
     * repost itself.
     */
    private Handler handler;
    private LinearLayoutManager layoutManager;
    /**
     * Set once the quest request is issued, so onCreate and onResume never send a second request;
     * it is cleared on failure so a later onResume tries again.
     */
    private boolean loadingStarted = false;

    static LegendsFragment instance() {
        return new LegendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attemptLoadingIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legend_list, container, false);

        emptyLabel = view.findViewById(R.id.text_view);
        // The label stays hidden until an adapter exists and is known to be empty or the load has
        // failed.
        emptyLabel.setText("You do not have any ongoing legends at this time!");
        emptyLabel.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The load may finish before the view exists, for example when started from onCreate, so
        // an existing adapter is attached here.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            emptyLabel.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing all callbacks stops the self-reposting tick; nulling lets the next onResume
        // create a fresh handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        attemptLoadingIfNeeded();
        // If the load is still pending, the success callback starts the timer instead when the
        // fragment is resumed.
        if (adapter !=null && adapter.getItemCount() != 0) {
            setUpHandler();
        }
    }

    // Refreshes the timer labels of the visible rows once a second.
    private void setUpHandler() {
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int start = layoutManager.findFirstVisibleItemPosition();
                int end = layoutManager.findLastVisibleItemPosition();
                // findFirst/LastVisibleItemPosition return -1 when nothing is laid out; in that
                // case no rows are updated and the next tick tries again.
                if (start != -1 && end != -1) {
                    for (int i = start; i <= end; i++) {
                        LegendsAdapter.ViewHolder holder = (LegendsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        adapter.updateTimestamp(holder, i);
                    }
                }

                // Reposts itself every 1000 ms, so the loop runs until onPause removes the
                // callbacks.
                handler.postDelayed(this, 1000);
            }
        });
    }

    private void attemptLoadingIfNeeded() {
        if (loadingStarted) return;

        // With no quest manager nothing is sent and loadingStarted stays false, so the next
        // onResume retries.
        QuestManager questManager = core.questManager;
        if (questManager == null) return;

        questManager.getActiveUserQuests(new RemoteClient.Callback<ImmutableMap<Integer, UserQuest>>() {
            @Override
            public void onSuccess(ImmutableMap<Integer, UserQuest> response) throws RemoteClient.FriendlyException {

                // The rows come from core.questData rather than from the response map, which this
                // callback does not read.
                List<UserQuest> quests = core.questData.getShowableUserQuests();
                adapter = new Adapter(getContext(), quests);

                // A null recyclerView means the view is not created yet; onCreateView will attach
                // the adapter then.
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                    emptyLabel.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

                    // When not resumed, onResume starts the timer instead.
                    if (isResumed()) setUpHandler();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                loadingStarted = false;
                if (recyclerView != null) emptyLabel.setVisibility(View.VISIBLE);
            }
        });

        loadingStarted = true;
    }

    /**
     * Rows list hunt events first, then quests offset by the event count. With 2 events and 3
     * quests there are 5 rows, and position 3 maps to quests.get(1).
     */
    private static class Adapter extends LegendsAdapter {

        final List<UserQuest> quests;
        final List<HuntEventInfo> huntEvents;
        final Context context;

        Adapter(Context context, List<UserQuest> quests) {

            this.context = context;
            // The active events are read once here, so the event rows do not change for the life
            // of this adapter.
            this.huntEvents = core.accountStore.getEvents().getActiveEvents();
            this.quests = quests;
        }

        /**
         * A completed-but-uncollected or failed quest shows a fixed label with the timer icon
         * hidden; any other quest shows a countdown to its end time.
         */
        void setUpLegendTimer(UserQuest userQuest, ViewHolder holder) {

            if (userQuest.isCompletedNotCollected()) {
                holder.ribbonLabel.setText("Completed");
                holder.ribbon.setImageResource(R.drawable.quest_banner_completed);
                holder.timerIcon.setVisibility(View.GONE);
            } else if (userQuest.isFailed()) {
                holder.ribbonLabel.setText("Failed");
                holder.ribbon.setImageResource(R.drawable.quest_banner_failed);
                holder.timerIcon.setVisibility(View.GONE);
            } else {
                int endTime = userQuest.getUserQuestEndTime();
                holder.ribbonLabel.setText(getEndTimestampLabel(endTime));
                holder.ribbon.setImageResource(R.drawable.quest_banner_process);
                holder.timerIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Checks run in order, so an in-progress event always shows its countdown, and "Rewards
         * Available" needs both a presentable progress and an available reward. An event matching
         * none of the branches shows "Ended".
         */
        void setUpHuntEventTimer(HuntEventInfo huntEventInfo, ViewHolder holder) {

            if (huntEventInfo.isInProgress()) {
                holder.ribbonLabel.setText(getEndTimestampLabel(huntEventInfo.endDate));
                holder.timerIcon.setVisibility(View.VISIBLE);
                holder.ribbon.setImageResource(R.drawable.quest_banner_process);
            } else if (huntEventInfo.isPreparingRewards()) {
                holder.ribbonLabel.setText("Preparing rewards");
                holder.timerIcon.setVisibility(View.GONE);
                holder.ribbon.setImageResource(R.drawable.quest_banner_completed);
            } else if (huntEventInfo.progress.isPresentable() && huntEventInfo.progress.rewardAvailable) {
                holder.ribbonLabel.setText("Rewards Available");
                holder.timerIcon.setVisibility(View.GONE);
                holder.ribbon.setImageResource(R.drawable.quest_banner_completed);
            }  else if (huntEventInfo.progress.rewardCollected) {
                holder.ribbonLabel.setText("Rewards Collected");
                holder.timerIcon.setVisibility(View.GONE);
                holder.ribbon.setImageResource(R.drawable.quest_banner_failed);
            } else {
                holder.ribbonLabel.setText("Ended");
                holder.timerIcon.setVisibility(View.GONE);
                holder.ribbon.setImageResource(R.drawable.quest_banner_failed);
            }
        }

        /**
         * Called by the fragment's timer for each visible row; it re-runs only the ribbon part of
         * binding, using the same position split as onBindViewHolder.
         */
        void updateTimestamp(ViewHolder holder, int position) {

            if (position < huntEvents.size()) {
                HuntEventInfo huntEventInfo = huntEvents.get(position);
                setUpHuntEventTimer(huntEventInfo, holder);
            } else {
                UserQuest userQuest = quests.get(position - huntEvents.size());
                setUpLegendTimer(userQuest, holder);
            }
        }

        /**
         * Event rows open the quest screen by event id, quest rows by user-quest id.
         */
        @Override
        protected void onItemClicked(int position) {

            if (position < huntEvents.size()) {
                HuntEventInfo huntEventInfo = huntEvents.get(position);
                Intent intent = QuestActivity.huntEventIntent(context, huntEventInfo.id);
                context.startActivity(intent);
            } else {
                UserQuest userQuest = quests.get(position - huntEvents.size());
                Intent intent = QuestActivity.createIntent(context, userQuest.id);
                context.startActivity(intent);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // The rewards and quest-choice sections are hidden on every row of this list.
            holder.rewardsContainer.setVisibility(View.GONE);
            holder.questChoiceContainer.setVisibility(View.GONE);
            return holder;
        }

        @Override
        public int getItemCount() {

            // A null list counts as zero rows.
            int count = 0;
            if (huntEvents != null) {
                count += huntEvents.size();
            }

            if (quests != null) {
                count += quests.size();
            }

            return count;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if (position < huntEvents.size()) {
                HuntEventInfo huntEventInfo = huntEvents.get(position);

                // Guild events get the clan icon, other events the leaderboard icon.
                holder.typeIcon.setImageResource(huntEventInfo.isGuildEvent
                        ? R.drawable.quest_type_clan
                        : R.drawable.quest_type_leaderboard);

                holder.npcName.setText(core.techTree.getNpcName(huntEventInfo.npcAvatarId));
                holder.summary.setText(huntEventInfo.details);

                LegendsUtils.fetchAvatarImage(huntEventInfo.npcAvatarId, R.drawable.item_placeholder, holder.npcAvatar, true);
                setUpHuntEventTimer(huntEventInfo, holder);
            } else {
                UserQuest userQuest = quests.get(position - huntEvents.size());
                // The static quest definition is looked up by quest_id; its category supplies both
                // the NPC name and the avatar.
                Quest quest = QuestData.questMap.get(userQuest.quest_id);

                holder.typeIcon.setImageResource(R.drawable.quest_type_individual);

                holder.npcName.setText(core.techTree.getNpcName(quest.category));
                holder.summary.setText(quest.summary);

                LegendsUtils.fetchAvatarImage(quest.category, R.drawable.item_placeholder, holder.npcAvatar, true);
                setUpLegendTimer(userQuest, holder);
            }
        }
    }

}
