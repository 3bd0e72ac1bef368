/*
 * Shows one competition instance's details as a sectioned list with four fixed sections: an empty
 * spacer row, the user's progress, the tasks and their points, and the rewards for each rank, plus
 * a collect button. The instance id comes from the hosting CompetitionItemActivity in onCreate;
 * updateView then loads the instance, its competition template and the user's progress from the
 * core stores into fragment fields that every view holder reads. updateView also sets the
 * background, avatar and collect button, requests capped per-action points when that mode is on,
 * and wires the collect button. Collecting calls the server, reloads the competition game state,
 * then reloads the fields and redraws the list.
 */
package ata.squid.kaw.competition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SectionedRecyclerView;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionInfoFragment extends BaseFragment {


    /**
     * The three model fields are filled by fetchCompetitionDataObjs and read directly by the
     * adapter and view holders. Any of them can be null, and the list binds nothing until
     * competition is set.
     */
    public CompetitionInstance competitionInstance;
    public Competition competition;
    public UserCompetition userCompetition;
    /**
     * Read from the host activity in onCreate. It is the key into both competitionInstances and
     * competitionProgresses.
     */
    private int competitionInstanceId;
    private RecyclerView recyclerView;
    /**
     * Shown only while the user has uncollected reward levels; see setupDataBasedViews.
     */
    MagicTextView collectBtn;

    ImageView backgroundImage;
    ImageView npcAvatar;

    /**
     * Created in onViewCreated. Each progress row registers with it in setupCell so its tick() can
     * refresh the countdown.
     */
    CompetitionTimerManager competitionTimerManager;

    /**
     * Section indices 0 to 3 double as the row view types, because getViewTypeForSectionAndRow
     * returns the section number.
     */
    private static final int VIEW_EMPTY_SECTION = 0;
    private static final int VIEW_PROGRESS_SECTION = 1;
    private static final int VIEW_TASK_SECTION = 2;
    private static final int VIEW_REWARDS_SECTION = 3;

    /**
     * Header and footer view types are 10 and 11 so they cannot clash with the section numbers 0
     * to 3 used as row view types.
     */
    private static final int VIEW_HEADER_SECTION = 10;
    private static final int VIEW_FOOTER_SECTION = 11;



    /**
     * Lays out the fixed sections in index order. Row counts depend on the fragment's current
     * model fields, so notifyDataSetChanged after a reload picks up new task and reward counts.
     */
    public class CompetitionInfoAdapter extends SectionedRecyclerView.Adapter {
        @Override
        public int getNumberOfRowsInSection(int section) {
            // The new Integer is unboxed here, so each of these checks is a plain int comparison
            // against the section constant.
            if (section == new Integer(VIEW_EMPTY_SECTION)) {
                return 1;
            } else if (section == new Integer(VIEW_PROGRESS_SECTION)) {
                return 1;
            } else if (section == new Integer (VIEW_TASK_SECTION)) {
                // One row per action description, or zero until the competition template is
                // loaded.
                return (competition != null)? competition.properties.actionsDescription.size(): 0;
            } else if (section == new Integer (VIEW_REWARDS_SECTION)) {
                // Rewards are grouped by the user's class id used as a string key; a classId of 2
                // selects rewards.get("2"). The section has zero rows while either model is null,
                // so reward rows exist only when userCompetition is loaded.
                return (competition == null || userCompetition == null)? 0: competition.rewards.get(String.valueOf(userCompetition.classId)).size();
            }

            return 0;
        }

        @Override
        public boolean hasHeaderForSection(int section) {
            // Only the tasks and rewards sections get a header and a footer.
            if (section == new Integer (VIEW_TASK_SECTION) || section == new Integer (VIEW_REWARDS_SECTION)) {
                return true;
            }

            return false;
        }

        @Override
        public boolean hasFooterForSection(int section) {
            if (section == new Integer (VIEW_TASK_SECTION) || section == new Integer (VIEW_REWARDS_SECTION)) {
                return true;
            }
            return false;
        }

        @Override
        public int getViewTypeForSectionAndRow(int section, int row) {
            // Returning the section makes rows of section 2 use TaskSectionViewHolder, rows of
            // section 3 use RewardsSectionViewHolder, and so on.
            return new Integer(section);
        }

        @Override
        public int getHeaderViewTypeForSection(int section) {
            if (section == new Integer (VIEW_TASK_SECTION) || section == new Integer (VIEW_REWARDS_SECTION)) {
                return VIEW_HEADER_SECTION;
            }
            return 0;
        }

        @Override
        public int getFooterViewTypeForSection(int section) {
            if (section == new Integer (VIEW_TASK_SECTION) || section == new Integer (VIEW_REWARDS_SECTION)) {
                return VIEW_FOOTER_SECTION;
            }
            return 0;
        }

        @Override
        public void onBindHeaderViewHolderForSection(RecyclerView.ViewHolder holder, int section) {
            // Header labels are fixed text: tasks are paired with a Points column, and rewards
            // have no right-hand label.
            if (section == new Integer (VIEW_TASK_SECTION)) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.leftText.setText("Tasks");
                headerViewHolder.rightText.setText("Points");
            } else if (section == new Integer (VIEW_REWARDS_SECTION)) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.leftText.setText("Rewards");
                headerViewHolder.rightText.setText("");
            }
        }

        /**
         * The footer layout is static, so nothing is bound.
         */
        @Override
        public void onBindFooterViewHolderForSection(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        public void onBindViewHolderForSectionAndRow(RecyclerView.ViewHolder holder, int section, int row) {
            // The empty and progress sections always report one row each, so this guard keeps them
            // unbound until the template is loaded.
            if (competition == null) {
                return;
            }

            if (section == new Integer(VIEW_REWARDS_SECTION)) {
                // The row index matches the class-keyed reward list that getNumberOfRowsInSection
                // counted.
                CompetitionReward reward = competition.rewards.get(String.valueOf(userCompetition.classId)).get(row);
                RewardsSectionViewHolder castedHolder = (RewardsSectionViewHolder) holder;
                castedHolder.setupRewardSection(reward);
                // A new grid layout manager and adapter are attached on every bind. The column
                // count comes from CompetitionUtils.calculateNumColumns for the current context.
                castedHolder.rewardsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),CompetitionUtils.calculateNumColumns(getContext())));

                List<Reward> rewards = reward.rewards;
                castedHolder.rewardsRecyclerView.setAdapter(new RewardsAdapter(rewards));
            }

            // Without the user's progress for this instance the progress row stays as inflated.
            if (section == new Integer(VIEW_PROGRESS_SECTION) && userCompetition != null) {
                ProgressSectionViewHolder castedHolder = (ProgressSectionViewHolder) holder;
                castedHolder.setupCell(competition, competitionInstance, userCompetition);
            }

            if (section == new Integer(VIEW_TASK_SECTION)) {
                TaskSectionViewHolder castedHolder = (TaskSectionViewHolder) holder;
                // The divider is hidden only on the first task row; row 0 gives false and every
                // later row gives true.
                castedHolder.setupCell(competition.properties.actionsDescription.get(row), (row == 0)? false: true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Maps each view type to its layout. The header and footer types both use
            // HeaderViewHolder.
            if (viewType == new Integer(VIEW_EMPTY_SECTION)) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.competition_info_empty_section, parent, false);
                return new EmptySectionViewHolder(itemView);
            }

            else if (viewType == new Integer(VIEW_PROGRESS_SECTION)) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.competition_item_info_progress, parent, false);
                return new ProgressSectionViewHolder(itemView);
            } else if (viewType == new Integer (VIEW_TASK_SECTION)) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.competition_item_info_task_cell, parent, false);
                return new TaskSectionViewHolder(itemView);
            } else if (viewType == new Integer(VIEW_HEADER_SECTION)) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.competition_item_info_recycler_header, parent, false);
                return  new HeaderViewHolder(itemView);
            } else if (viewType == new Integer(VIEW_FOOTER_SECTION)) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.competition_item_info_recycler_footer, parent, false);
                return  new HeaderViewHolder(itemView);
            }
            // Any other view type, which here is VIEW_REWARDS_SECTION, falls through to the reward
            // section layout.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.competition_item_info_reward_section, parent, false);
            return new RewardsSectionViewHolder(itemView);
        }

        @Override
        public int getNumberOfSections() {
            // The section count is fixed at four and matches the constants 0 to 3.
            return 4;
        }
    }

    public class EmptySectionViewHolder extends RecyclerView.ViewHolder {
        public EmptySectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows the title, countdown, score, rank and a progress bar with reward breakpoints. As a
     * TimerSubscriber it refreshes only the countdown text on each tick.
     */
    public class ProgressSectionViewHolder extends RecyclerView.ViewHolder implements TimerSubscriber {
        SupportMagicTextView title;
        SupportMagicTextView timerText;
        MagicTextView userPoints;
        MagicTextView userPosition;
        ProgressBar progressBar;
        FrameLayout progressBarFrame;
        RelativeLayout competitionBreakpoints;


        public ProgressSectionViewHolder(View itemView) {
            super(itemView);

            title = (SupportMagicTextView) itemView.findViewById(R.id.competition_item_title);
            timerText = (SupportMagicTextView) itemView.findViewById(R.id.competition_item_info_timer_text);
            userPoints = (MagicTextView) itemView.findViewById(R.id.competition_item_info_user_points);
            userPosition = (MagicTextView) itemView.findViewById(R.id.competition_item_info_user_position);
            progressBar = (ProgressBar) itemView.findViewById(R.id.competition_item_info_progress_bar);
            progressBarFrame = (FrameLayout) itemView.findViewById(R.id.competition_item_info_progress_frame);
            competitionBreakpoints = (RelativeLayout) itemView.findViewById(R.id.competition_item_info_breakpoints);
        }

        public void setupCell(Competition competition, CompetitionInstance competitionInstance, UserCompetition userCompetition) {

            // Registers this holder on each bind so the fragment's timer manager calls tick().
            competitionTimerManager.addSubscriber(this);

            title.setText(competition.title);
            timerText.setText(competitionInstance.formattedTimeToEnd());

            // Global competitions label the score as a realm score; other competitions append "
            // points".
            if(competition.isGlobalCompetition()) {
                userPoints.setText("Realm Score: " + TunaUtility.formatDecimal(userCompetition.progress.score));
            } else {
                userPoints.setText(TunaUtility.formatDecimal(userCompetition.progress.score) + " points");
            }

            // A rank of zero or below counts as unranked. INVISIBLE keeps the rank view's space in
            // the layout.
            if (userCompetition.progress.rank <= 0 || competition.shouldHideLeaderboard()) {
                // Hide the rank while the user is unranked or the leaderboard is hidden
                userPosition.setVisibility(View.INVISIBLE);
            } else {
                userPosition.setVisibility(View.VISIBLE);
                userPosition.setText("#" + userCompetition.progress.rank);
            }

            // The competition template from the tech tree is what the breakpoint setup receives,
            // rather than the competition passed in.
            Competition competitionTemplate = core.techTree.getCompetition(competitionInstance.competitionId);

            ATAApplication application = (ATAApplication) ATAApplication.sharedApplication;
            LayoutInflater layoutInflater = (LayoutInflater) application.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewTreeObserver vto = progressBar.getViewTreeObserver();


            List<CompetitionReward> progressRewards = new ArrayList<CompetitionReward>();
            // getCompetitionRewards fills the first list with the rewards used as progress
            // breakpoints. The second list is a throwaway.
            competitionInstance.getCompetitionRewards(userCompetition, progressRewards, new ArrayList<CompetitionReward>());
            // Breakpoints are spread evenly along the progress bar
            final double evenSpacePercent = 1.0 / progressRewards.size();
            // Breakpoint placement waits for the next global layout pass, when the progress bar
            // has been laid out. The listener removes itself first, so each registration runs
            // once.
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        CompetitionUtils.setupProgressBarBreakpoints(progressBar, getOuterFragment().getBaseActivity(), userCompetition, competitionTemplate, progressRewards, competitionBreakpoints, layoutInflater, evenSpacePercent, 40f);
                    }
                });
            }
        }

        /**
         * Inside the anonymous layout listener `this` is the listener, so this accessor gives it
         * the enclosing fragment and its activity.
         */
        final CompetitionInfoFragment getOuterFragment() {
            return CompetitionInfoFragment.this;
        }

        @Override
        public void tick() {
            // Uses the fragment's current model fields, not the ones passed to setupCell, so a
            // reload is reflected on the next tick.
            CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
        }
    }

    public class TaskSectionViewHolder extends RecyclerView.ViewHolder {
        SupportMagicTextView taskName;
        MagicTextView taskPoints;
        ImageView taskDivider;

        public TaskSectionViewHolder(View itemView) {
            super(itemView);

            taskName = (SupportMagicTextView) itemView.findViewById(R.id.competition_task_name);
            taskPoints = (MagicTextView) itemView.findViewById(R.id.competition_task_points);
            taskDivider = (ImageView) itemView.findViewById(R.id.competition_task_divider);
        }

        /**
         * The points text depends on whether score caps are enabled and on the user's stored
         * per-action points.
         */
        public void setupCell(CompetitionAction competitionAction, boolean shouldShowDivider) {
            taskName.setText(competitionAction.description);
            // In case of score cap, show the points earned towards its cap
            if (core.competitionStore.competitionScoreTypeCapEnabled
                    && competitionAction.maxPoints > 0
            ) {
                // Progress is read from the store by instance id, not from the fragment field.
                // actionPoints is filled by updateParticipantScoreTypePoints, and an action with
                // no entry counts as 0.
                UserCompetition comp = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
                int pts = (comp.progress.actionPoints != null && comp.progress.actionPoints.containsKey(competitionAction.nameId))? comp.progress.actionPoints.get(competitionAction.nameId) : 0;
                taskPoints.setText(String.format("%s (%d/%d)", competitionAction.points, pts, competitionAction.maxPoints));
            } else {
                taskPoints.setText(competitionAction.points);
            }
            if (shouldShowDivider) {
                taskDivider.setVisibility(View.VISIBLE);
            } else {
                taskDivider.setVisibility(View.GONE);
            }
        }
    }

    public class RewardsSectionViewHolder extends  RecyclerView.ViewHolder {
        RecyclerView rewardsRecyclerView;
        MagicTextView ribbonText;
        MagicTextView collectPointsText;

        public RewardsSectionViewHolder(View itemView) {
            super(itemView);

            rewardsRecyclerView = (RecyclerView) itemView.findViewById(R.id.competition_item_info_rewards_recycler_view);
            ribbonText = (MagicTextView) itemView.findViewById(R.id.competition_item_info_ribbon_text);
            collectPointsText = (MagicTextView) itemView.findViewById(R.id.competition_item_info_collect_text);
        }

        /**
         * The text that stays on screen is the one from CompetitionUtils.getRewardText, since it
         * is set last.
         */
        public void setupRewardSection(CompetitionReward competitionReward) {
            ribbonText.setText(competitionReward.properties.rankName);
            collectPointsText.setText("Collect " + Utility.formatDecimal(competitionReward.thresholdMin, true) + " points");
            collectPointsText.setText(CompetitionUtils.getRewardText(competitionReward));
        }
    }

    /**
     * One reward cell: an image, the amount, and a click on the frame that opens a popup
     * describing the reward.
     */
    public class RewardsCellViewHolder extends RecyclerView.ViewHolder {
        final CompetitionInfoFragment fragment = CompetitionInfoFragment.this;
        ImageView itemImage;
        MagicTextView quantityText;
        RelativeLayout frame;

        public RewardsCellViewHolder(View itemView) {
            super(itemView);

            itemImage = (ImageView) itemView.findViewById(R.id.quest_item_image);
            quantityText = (MagicTextView) itemView.findViewById(R.id.quest_item_text);
            frame = (RelativeLayout) itemView.findViewById(R.id.quest_reward_box_background);
        }

        /**
         * The item is looked up for every reward, before the type is checked. Boxes and keys take
         * the item branch whatever their reward type. Any other item falls back to the reward
         * type: items use the fetched image, points use the nobility drawable with the "rubies"
         * popup, and balance uses the gold icon with the "cash" popup. Reward types outside these
         * three set neither an image nor a click listener.
         */
        public void setupCell(Reward reward) {
            Item item = core.techTree.getItem(reward.rewardId);
            quantityText.setText(String.valueOf(reward.amount));

            if ((item.isBox() || item.isKey())) {
                core.mediaStore.fetchItemImage(reward.rewardId, false, itemImage);

                frame.setOnClickListener(view -> {
                    CompetitionUtils.showRewardItemPopup(getBaseActivity(), item.name, item.id);
                });
            } else {
                if (reward.rewardType == Reward.Type.ITEM.value) {

                    core.mediaStore.fetchItemImage(reward.rewardId, false, itemImage);

                    frame.setOnClickListener(view -> {
                        CompetitionUtils.showRewardItemPopup(getBaseActivity(), item.name, item.id);
                    });


                } else if (reward.rewardType == Reward.Type.POINTS.value) {

                    itemImage.setImageResource(R.drawable.nobility_item_large);

                    frame.setOnClickListener(view -> {
                        CompetitionUtils.showRewardTypePopup(getBaseActivity(), "rubies");
                    });

                } else if (reward.rewardType == Reward.Type.BALANCE.value) {
                    itemImage.setImageResource(R.drawable.icon_gold);

                    frame.setOnClickListener(view -> {
                        CompetitionUtils.showRewardTypePopup(getBaseActivity(), "cash");
                    });
                }
            }
        }
    }

    /**
     * Nested adapter for one rank's rewards, with a single view type; each rewards section row
     * creates its own instance.
     */
    public class RewardsAdapter extends RecyclerView.Adapter {
        public List <Reward> competitionRewards;

        /**
         * Keeps the list it is given; getItemCount and binding read it directly.
         */
        public RewardsAdapter(List<Reward> competitionRewards) {
            this.competitionRewards = competitionRewards;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RewardsCellViewHolder rewardsCellViewHolder = (RewardsCellViewHolder) holder;
            rewardsCellViewHolder.setupCell(competitionRewards.get(position));
        }

        @Override
        public int getItemCount() {
            return competitionRewards.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.quest_reward_items, parent, false);
            return new RewardsCellViewHolder(itemView);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        MagicTextView leftText;
        MagicTextView rightText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            leftText = (MagicTextView) itemView.findViewById(R.id.competition_item_info_header_left_text);
            rightText = (MagicTextView) itemView.findViewById(R.id.competition_item_info_header_right_text);
        }
    }

    /**
     * Resolves the three model fields from the stores by competitionInstanceId. If the instance is
     * missing it returns early, leaving competition and userCompetition at whatever the previous
     * call set.
     */
    private void fetchCompetitionDataObjs() {
        competitionInstance = core.competitionStore.competitionInstances.get(competitionInstanceId);
        if (competitionInstance == null) {
            return;
        }
        competition = core.techTree.competitions.get(competitionInstance.competitionId);
        userCompetition = core.competitionStore.competitionProgresses.get(competitionInstanceId);
    }

    /**
     * The arguments bundle is empty; the instance id comes from the host activity in onCreate
     * instead.
     */
    public static CompetitionInfoFragment newInstance() {
        CompetitionInfoFragment competitionInfoFragment = new CompetitionInfoFragment();

        Bundle bundle = new Bundle();

        competitionInfoFragment.setArguments(bundle);
        return competitionInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a CompetitionItemActivity; any other host
        // throws ClassCastException here.
        competitionInstanceId = ((CompetitionItemActivity)getBaseActivity()).competitionInstanceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_competition_info, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.competition_item_info_recycler_view);
        collectBtn = (MagicTextView) view.findViewById(R.id.competition_info_collect_button);
        backgroundImage = (ImageView) view.findViewById(R.id.competition_item_info_background);
        npcAvatar = (ImageView) view.findViewById(R.id.competition_item_info_npc);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before any data is loaded. Until updateView fills the models,
        // only the empty and progress rows exist, and they stay unbound.
        recyclerView.setAdapter(new CompetitionInfoAdapter());

        // The timer manager must exist before progress rows bind, because setupCell subscribes to
        // it.
        competitionTimerManager = new CompetitionTimerManager();

        super.onViewCreated(view, savedInstanceState);

    }



    /**
     * Needs competition to be loaded, which fetchCompetitionDataObjs does first. Without the
     * user's progress the collect button stays hidden.
     */
    public void setupDataBasedViews() {
        // Background and avatar images are fetched into their views by the media store from asset
        // names in the template's properties.
        core.mediaStore.fetchCompetitionBackground(competition.properties.themeAsset, backgroundImage);
        core.mediaStore.fetchCompetitionAvatarImage(competition.properties.questGiverAsset, false, npcAvatar);
        if (userCompetition != null && userCompetition.uncollectedLevels.size() > 0) {
            collectBtn.setVisibility(View.VISIBLE);
        } else {
            collectBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when score caps are enabled and the user has progress here. It fetches per-action
     * points from the server and stores them on the stored progress object, where the task rows
     * read them. A null result keeps the previous map, but the list is still redrawn.
     */
    public void updateParticipantScoreTypePoints() {
        if (core.competitionStore.competitionScoreTypeCapEnabled && userCompetition != null){
            // This local shadows the field and is re-read from the store; its participant id
            // identifies the user in the request.
            UserCompetition userCompetition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
            core.competitionManager.getCompetitionParticipantScoreTypePoints(userCompetition.participantId, competitionInstance.instanceId, new ProgressCallback<ImmutableMap<String, Integer>>(getBaseActivity(), "Loading points...") {
                @Override
                protected void onResult(ImmutableMap<String, Integer> result) {
                    // The instance id and progress are looked up again when the result arrives, so
                    // the map lands on the store's current progress object.
                    int compInstanceId = competitionInstance.instanceId;
                    UserCompetition compProgress = core.competitionStore.competitionProgresses.get(compInstanceId);
                    if (result != null) {
                        compProgress.progress.actionPoints = result;
                    }

                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }


    @Override
    public void updateView() {
        super.updateView();
        fetchCompetitionDataObjs();
        setupDataBasedViews();
        updateParticipantScoreTypePoints();
        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view)  {


                // Each tap collects only the first uncollected level; further levels need further
                // taps.
                if (!userCompetition.uncollectedLevels.isEmpty()) {

                    // The current inventory is used to work out which rewards of that level would
                    // not fit.
                    Inventory inventoryCopy = core.accountStore.getInventory();

                    int levelClass = userCompetition.uncollectedLevels.get(0);

                    String warningMessage = CompetitionUtils.getFormattedRewardItemOverages(
                            inventoryCopy, competitionInstance, userCompetition, levelClass);


                    // An empty warning means everything fits, so rewards are collected straight
                    // away with the flag false. Otherwise the user must confirm first, and
                    // confirming collects with the flag true.
                    if (!warningMessage.equals("")) {
                        String message = "You don't have room to hold the following rewards: " + "\n" + warningMessage + "\n" +" \n Would you like to continue without collecting them?";
                        ActivityUtils.showConfirmationDialog(getBaseActivity(), message, R.string.ok, R.string._cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The level is read again from uncollectedLevels when the dialog
                                // is confirmed, not taken from levelClass.
                                core.competitionManager.collectRewards(competitionInstance.instanceId, userCompetition.participantId, userCompetition.uncollectedLevels.get(0), true,
                                        new ProgressCallback<JSONArray>(getBaseActivity(), "Loading...") {
                                            @Override
                                            protected void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                                                Toast msg = ActivityUtils.makeFragmentToast(getActivity(),
                                                        ATAApplication.sharedApplication.getApplicationContext(),
                                                        "Rewards Collected Succesfully",
                                                        Toast.LENGTH_SHORT);
                                                msg.show();
                                                // After a successful collect, the game state is
                                                // reloaded before the models are re-read and the
                                                // list redrawn. The collect button then hides once
                                                // no uncollected levels remain.
                                                core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                                                    @Override
                                                    protected void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                                        fetchCompetitionDataObjs();
                                                        setupDataBasedViews();
                                                        recyclerView.getAdapter().notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                            }
                        }, v -> {
                        }, "Hold up!");
                    } else {
                        // Same collect-and-refresh chain as the confirmed path, but with the flag
                        // false because nothing overflows.
                        core.competitionManager.collectRewards(competitionInstance.instanceId, userCompetition.participantId, userCompetition.uncollectedLevels.get(0), false,
                                new ProgressCallback<JSONArray>(getBaseActivity(), "Loading...") {
                                    @Override
                                    protected void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                                        Toast msg = ActivityUtils.makeFragmentToast(getActivity(),
                                                ATAApplication.sharedApplication.getApplicationContext(),
                                                "Rewards Collected Succesfully",
                                                Toast.LENGTH_SHORT);
                                        msg.show();
                                        core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                                            @Override
                                            protected void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                                fetchCompetitionDataObjs();
                                                setupDataBasedViews();
                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        });
    }

}
