/*
 * Shows the player's finished legend quests as a list that loads once from the quest manager and
 * lets one row at a time open for details. attemptLoading runs from both onCreate and onResume but
 * sends the request only once. Its callback builds the Adapter and attaches it if the view exists;
 * otherwise onCreateView attaches it later. The Adapter copies the history, sorts it newest first
 * and tracks one expanded position. On bind it shows either the rewards grid or the chosen quest
 * link with its cost.
 */
package ata.squid.kaw.legends;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuestHistory;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryFragment extends BaseFragment {
    static final String TAG = HistoryFragment.class.getSimpleName();

    private TextView emptyLabel;
    private RecyclerView recyclerView;
    private Adapter adapter;

    /**
     * Set as soon as the history request is sent, so the calls from onCreate and onResume never
     * request twice.
     */
    private boolean loadingStarted;

    private void attemptLoading() {
        if (loadingStarted) {
            return;
        }

        // With no quest manager yet, this returns without marking the load as started, so the next
        // onResume tries again.
        if (core.questManager == null) {
            return;
        }

        core.questManager.getUserQuestsHistory(new RemoteClient.Callback<ImmutableList<UserQuestHistory>>() {
            @Override
            public void onSuccess(ImmutableList<UserQuestHistory> result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "onSuccess, result=" + result);

                // The adapter is kept even if the view does not exist yet; onCreateView then
                // attaches it and sets the empty label from its count.
                adapter = new Adapter(getContext(), result);

                // recyclerView is null until onCreateView runs, and emptyLabel is assigned in that
                // same method, so this one check covers both views.
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                    emptyLabel.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            // On failure nothing changes: the list keeps no adapter, the empty label stays hidden,
            // and loadingStarted is already true, so onResume sends no new request.
            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
        // This is set right after the call is sent, not in the callback, so a request that is
        // still pending also blocks a second one.
        loadingStarted = true;
    }

    static HistoryFragment instance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        attemptLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_legend_list, container, false);

        emptyLabel = root.findViewById(R.id.text_view);
        emptyLabel.setText("You do not have any legend history!");

        // The label shows only when loaded data is empty; while data is still loading (adapter
        // null) it stays hidden.
        emptyLabel.setVisibility((adapter == null || adapter.getItemCount() != 0) ? View.GONE : View.VISIBLE);

        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        attemptLoading();
    }

    /**
     * An expandable history list over a sorted private copy of the quests; expanded holds the one
     * open row, or NONE.
     */
    static class Adapter extends LegendsAdapter {
        final List<UserQuestHistory> quests;
        final Context context;
        static final int NONE = -1;

        int expanded;

        Adapter(Context context, List<UserQuestHistory> quests) {
            this.context = context;
            // The copy lets the sort run without touching the caller's list, which here is a Guava
            // ImmutableList and would reject an in-place sort.
            this.quests = new ArrayList<>(quests);
            // Sorts by completed_at, highest first. For values 100 and 300, with t1 at 100 the
            // comparator returns 200, placing the 300 entry first, so the newest completion sits
            // at position 0.
            Collections.sort(this.quests, (t1, t2) -> {
                return t2.completed_at - t1.completed_at;
            });
            expanded = NONE;
        }

        @Override
        public int getItemCount() {
            return quests.size();
        }

        @Override
        protected void onItemClicked(int position) {
            // Failed quests, neither completed nor with a choice made, have nothing extra to show
            // and never expand.
            if (!quests.get(position).completed && quests.get(position).selected_questlink == null) {
                return;
            }

            // Only one row is open at a time. Example: with row 2 open, tapping row 5 rebinds row
            // 2 collapsed and row 5 expanded; tapping row 5 again sets NONE and rebinds only row
            // 5.
            int previous = expanded;
            if (expanded == position) {
                expanded = NONE;
            } else {
                expanded = position;
            }
            if (expanded != previous) {
                if (previous != NONE) {
                    notifyItemChanged(previous);
                }
            }
            if (expanded != NONE) {
                notifyItemChanged(expanded);
            }
        }

        @Override
        public void onBindViewHolder(LegendsAdapter.ViewHolder holder, final int position) {
            final UserQuestHistory quest = quests.get(position);

            holder.npcName.setText(core.techTree.getNpcName(quest.quest_category));
            holder.summary.setText(quest.summary);

            LegendsUtils.fetchAvatarImage(quest.quest_category, R.drawable.item_placeholder, holder.npcAvatar, true);

            // A made choice takes priority over the completed flag for the ribbon, matching the
            // expanded branch below, which also checks selected_questlink first.
            if (quest.selected_questlink != null) {
                holder.ribbonLabel.setText("CHOICE MADE");
                holder.ribbon.setImageResource(R.drawable.quest_banner_process);
            } else if (quest.completed) {
                holder.ribbonLabel.setText("COMPLETED");
                holder.ribbon.setImageResource(R.drawable.quest_banner_completed);
            } else {
                holder.ribbonLabel.setText("FAILED");
                holder.ribbon.setImageResource(R.drawable.quest_banner_failed);
            }

            // Each branch sets every visibility because holders are reused across positions; a
            // holder last bound as expanded must be reset when it shows a collapsed row.
            if (position == expanded) {
                if (quest.selected_questlink == null) {
                    holder.rewards.setAdapter(new QuestRewardsAdapter(context, ShowcaseItem.transformQuestItemList(quest.rewards)));

                    holder.rewardsContainer.setVisibility(View.VISIBLE);
                    holder.questChoiceContainer.setVisibility(View.GONE);
                } else {
                    // Populate quest choice corresponding to this quest
                    holder.questChoiceHistoryDescription.setText(quest.selected_questlink.choice_text);

                    // The cost views start out shown; only cost type 1 hides them.
                    holder.questHistoryChoiceCostLayout.setVisibility(View.VISIBLE);
                    holder.questChoiceCostLabel.setVisibility(View.VISIBLE);
                    holder.questChoiceCostDivider.setVisibility(View.VISIBLE);

                    int costType = quest.selected_questlink.cost_type;
                    if (costType == 1) {
                        // No cost to show
                        holder.questHistoryChoiceCostLayout.setVisibility(View.GONE);
                        holder.questChoiceCostLabel.setVisibility(View.GONE);
                        holder.questChoiceCostDivider.setVisibility(View.GONE);
                    }
                    else if (costType == 2) {
                        holder.questCostImage.setImageResource(R.drawable.gold);
                        holder.questCostText.setText(TunaUtility.formatDecimal(quest.selected_questlink.cost));
                    }
                    else if (costType == 3) {
                        holder.questCostImage.setImageResource(R.drawable.nobility_item_large);
                        holder.questCostText.setText(TunaUtility.formatDecimal(quest.selected_questlink.cost));
                    }
                    else if (costType == 4) {
                        core.mediaStore.fetchItemImage(quest.selected_questlink.cost_id, false, holder.questCostImage);
                        holder.questCostText.setText(" x " + TunaUtility.formatDecimal(quest.selected_questlink.cost));
                        holder.questHistoryChoiceCostLayout.setOnClickListener(v -> {
                        });
                    }
                    // A do-nothing listener makes the cost layout consume its own taps, so tapping
                    // the cost does not reach the row's click handler and toggle expansion.
                    holder.questHistoryChoiceCostLayout.setOnClickListener(v -> {
                        //Do nothing
                    });
                    holder.questChoiceContainer.setVisibility(View.VISIBLE);
                    holder.rewardsContainer.setVisibility(View.GONE);
                }
            } else {
                // Clearing the grid adapter means a collapsed row holds no reward list.
                holder.rewards.setAdapter(null);
                holder.rewardsContainer.setVisibility(View.GONE);
                holder.questChoiceContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LegendsAdapter.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // History rows never show the countdown timer icon that the shared row layout
            // includes.
            holder.timerIcon.setVisibility(View.GONE);
            return holder;
        }
    }
}
