/*
 * Shows either one quest or one hunt event, chosen in onLogin from the intent extras. After
 * onLogin checks that the chosen data exists, setUpHuntEvent or setUpQuest fills the shared views
 * and hides the ones that don't apply. The header clicks update two tab flags through selectTab,
 * and updateTabs turns those flags into what is visible. Subclasses supply the adapters, the
 * footers, the questlink list and its header.
 */
package ata.squid.common.quest;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.leaderboard.EventLeaderboard;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.QuestTask;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * One quest (extra user_quest_id) or one hunt event (extra hunt_event_id). A quest shows its tasks
 * on the left tab, its rewards on the right tab and its choices (questlinks) on the choices tab; a
 * hunt event shows its leaderboard on the left tab and its reward tiers on the right tab.
 */
public abstract class QuestCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.quest_left_header)
    protected TextView leftHeader;
    @Injector.InjectView(R.id.quest_right_header)
    protected TextView rightHeader;
    @Injector.InjectView(R.id.quest_tasks)
    protected ListView questTasks;
    @Injector.InjectView(R.id.rewards)
    protected GridView questRewards;
    @Injector.InjectView(R.id.quest_rewards)
    protected RecyclerView eventList;
    @Injector.InjectView(R.id.quest_npc_portrait)
    protected ImageView npcPortrait;

    /**
     * The two flags together pick the tab: left only shows tasks, neither shows rewards, and
     * choices shows questlinks. For hunt events only leftTabSelected matters.
     */
    protected boolean leftTabSelected = true;
    protected boolean choiceTabSelected = false;
    protected UserQuest userQuest;
    protected HuntEventInfo huntEvent;
    protected EventLeaderboard leaderboard;
    /**
     * Both are built once per hunt event and swapped in and out of eventList instead of being
     * rebuilt.
     */
    private RecyclerView.Adapter leaderboardAdapter;
    private RecyclerView.Adapter huntRewardsAdapter;

    protected abstract void addFooterView();

    protected abstract void addBackFooterView();

    protected abstract void setUpQuestlinks();

    protected abstract void configureForQuestlinksOnly();

    protected abstract QuestRewardsCommonAdapter buildRewardsAdapter(List<ShowcaseItem> rewardItems);

    protected abstract RecyclerView.Adapter buildLeaderboardAdapter();

    protected abstract RecyclerView.Adapter buildHuntRewardsAdapter();

    protected abstract TextView getChoicesHeader();

    protected abstract ListView getquestChoices();

    @Override
    protected void onLogin() {
        // The layout is set first because every view used below, including the subclass's choices
        // views, belongs to it.
        setContentViewWithMiniShell(R.layout.quest, 0);
        // -1 means the extra is missing. A hunt event id takes precedence, and the user_quest_id
        // is only read when there is none.
        int huntEventId = getIntent().getIntExtra("hunt_event_id", -1);
        if (huntEventId != -1) {
            huntEvent = core.accountStore.getEvents().events.get(huntEventId);
        } else {
            userQuest = QuestData.getUserQuest(getIntent().getIntExtra("user_quest_id", -1));
        }
        // An unknown event, an unknown user quest, or a user quest without its Quest all end here.
        // The screen closes when the alert is dismissed, and no listener or adapter is set.
        if ((userQuest == null || userQuest.getQuest() == null) && huntEvent == null) {
            ActivityUtils.showAlertDialog(this, "This quest is no longer available.", v -> finish());
            return;
        }
        leftHeader.setOnClickListener(v -> selectTab(true, false));
        rightHeader.setOnClickListener(v -> selectTab(false, false));
        getChoicesHeader().setOnClickListener(v -> selectTab(false, true));
        if (huntEvent != null) {
            setUpHuntEvent();
        } else {
            setUpQuest();
        }
        // Applies the starting tab. For a quest with only choices, setUpQuest has already switched
        // the flags to the choices tab.
        updateTabs();
    }

    private void setUpHuntEvent() {
        setTitle(huntEvent.name);
        leftHeader.setText("Leaderboard");
        rightHeader.setText("Rewards");
        // A hunt event uses only eventList, so the quest views and the choices tab are hidden.
        getChoicesHeader().setVisibility(View.GONE);
        questTasks.setVisibility(View.GONE);
        questRewards.setVisibility(View.GONE);
        getquestChoices().setVisibility(View.GONE);
        if (huntEvent.npcAvatarId != null) {
            fetchQuestNPCPortrait(huntEvent.npcAvatarId);
        }
        eventList.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters exist before the fetch starts, so the result callback can notify the
        // leaderboard adapter.
        leaderboardAdapter = buildLeaderboardAdapter();
        huntRewardsAdapter = buildHuntRewardsAdapter();
        // Only the event's first leaderboard type is fetched. With no types, leaderboard stays
        // null and the adapter gets no refresh.
        if (huntEvent.leaderboardTypes != null && !huntEvent.leaderboardTypes.isEmpty()) {
            core.eventManager.getLeaderboard(huntEvent.id, huntEvent.leaderboardTypes.get(0).id, new UICallback<EventLeaderboard>() {
                @Override
                protected void onResult(EventLeaderboard result) throws RemoteClient.FriendlyException {
                    leaderboard = result;
                    // The result is also cached in the event manager's map, keyed by event id.
                    core.eventManager.leaderboardMap.put(huntEvent.id, result);
                    leaderboardAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setUpQuest() {
        // The status is refreshed before the quest is read so that the rows reflect current
        // progress.
        userQuest.updateStatus();
        final Quest quest = userQuest.getQuest();
        setTitle(quest.summary);
        leftHeader.setText("Tasks");
        rightHeader.setText("Rewards");
        eventList.setVisibility(View.GONE);
        fetchQuestNPCPortrait(quest.category);

        // The list follows the order of the task map's values. Row i describes tasks.get(i), and
        // the click handler below relies on that.
        final List<QuestTask> tasks = new ArrayList<>(quest.tasks.values());
        List<String> rows = new ArrayList<>();
        for (QuestTask task : tasks) {
            UserQuestTask progress = userQuest.userQuestTasks.get(task.id);
            String name = progress != null && progress.description != null ? progress.description : "Task " + task.id;
            // For example, an optional task described "Collect wood" with 3 of 10 done reads
            // "Collect wood (optional)  3/10". With no progress record it reads "Task 7  0/10" for
            // task id 7.
            rows.add(name + (task.optional ? " (optional)" : "") + "  " + (progress != null ? progress.progress_amount : 0) + "/" + task.progress_goal);
        }
        boolean hasChoices = userQuest.nonCollectedQuestlinks != null && !userQuest.nonCollectedQuestlinks.isEmpty();
        // The footers are only added when the quest has both tasks and uncollected questlinks.
        if (hasChoices && !tasks.isEmpty()) {
            addFooterView();
            addBackFooterView();
        }
        questTasks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        questTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows come after the task rows in the ListView, so positions at or past
                // tasks.size() are ignored. A task tap passes that row's text to showHint.
                if (position < tasks.size()) {
                    showHint((String) parent.getItemAtPosition(position));
                }
            }
        });
        // The quest's rewards are turned into ShowcaseItems for the subclass's rewards adapter.
        questRewards.setAdapter(buildRewardsAdapter(ShowcaseItem.transformQuestItemList(quest.rewards)));

        getChoicesHeader().setVisibility(hasChoices ? View.VISIBLE : View.GONE);
        if (hasChoices) {
            setUpQuestlinks();
            // A quest made only of questlinks is switched to the choices-only setup and starts on
            // the choices tab.
            if (tasks.isEmpty()) {
                configureForQuestlinksOnly();
                leftTabSelected = false;
                choiceTabSelected = true;
            }
        }
    }

    private void selectTab(boolean left, boolean choices) {
        leftTabSelected = left;
        choiceTabSelected = choices;
        updateTabs();
    }

    public void updateTabs() {
        if (huntEvent != null) {
            // Left shows the leaderboard and either other header shows the rewards. The choices
            // flag has no effect here.
            eventList.setAdapter(leftTabSelected ? leaderboardAdapter : huntRewardsAdapter);
            return;
        }
        // Exactly one of the three quest views is visible. For example, selectTab(false, true)
        // hides tasks and rewards and shows the choices.
        questTasks.setVisibility(leftTabSelected && !choiceTabSelected ? View.VISIBLE : View.GONE);
        questRewards.setVisibility(!leftTabSelected && !choiceTabSelected ? View.VISIBLE : View.GONE);
        getquestChoices().setVisibility(choiceTabSelected ? View.VISIBLE : View.GONE);
    }

    protected void fetchQuestNPCPortrait(int npcId) {
        // The portrait is loaded into npcPortrait. For quests the caller passes the quest's
        // category as the id.
        core.mediaStore.fetchQuestNPCPortrait(npcId, npcPortrait);
    }

    /**
     * Called with the text of a tapped task; the app's subclass shows it.
     */
    protected void showHint(String message) {
    }
}
