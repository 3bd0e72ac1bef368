/*
 * Shows a competition's leaderboard for the current user's class and division as a two-section
 * list: recent champions first, then current standings. onCreate takes the instance id from the
 * hosting CompetitionItemActivity, and onCreateView sets up a list with no adapter yet. Each
 * updateView reloads the instance, competition and user progress from the core stores, then asks
 * the competition manager for the leaderboard. When the result arrives, the fragment stores it and
 * a filtered winners list in its fields and installs a fresh adapter, which reads those fields
 * while binding; each row's holder shows one item and opens that participant's profile on tap.
 */
package ata.squid.kaw.competition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.SectionedRecyclerView;
import ata.core.ATAApplication;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionLeaderboard;
import ata.squid.core.models.competition.CompetitionLeaderboardItem;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

public class CompetitionLeaderboardFragment extends BaseFragment {

    /**
     * Read from the host activity in onCreate, not from the fragment arguments; it keys both store
     * lookups and the leaderboard request.
     */
    private int competitionInstanceId;

    public CompetitionInstance competitionInstance;
    public Competition competition;
    public UserCompetition userCompetition;

    /**
     * Set only in the leaderboard callback; its leaderboard list gives section 1's rows.
     */
    private CompetitionLeaderboard competitionLeaderboard;
    /**
     * Rebuilt as a new list on every result and holds at most two entries, all-time champion
     * first, then previous champion; it backs section 0.
     */
    private List<CompetitionLeaderboardItem> leaderboardWinners;

    // View refs
    private RecyclerView leaderboardRecyclerView;
    /**
     * Shown only when a result has neither standings nor winners to display.
     */
    private RelativeLayout emptyLeaderboardMessage;

    /**
     * Refreshes the three public model fields from the core stores. If no instance is stored under
     * the id it returns early, so competition and userCompetition keep whatever they held before;
     * updateView stops on that null instance before using them.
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
     * The arguments bundle stays empty because the instance id comes from the host activity, so
     * the fragment has to be added to a CompetitionItemActivity.
     */
    public static CompetitionLeaderboardFragment newInstance() {
        CompetitionLeaderboardFragment frag = new CompetitionLeaderboardFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The cast is unchecked: hosting this fragment in any other activity throws
        // ClassCastException here.
        CompetitionItemActivity activity = (CompetitionItemActivity) getBaseActivity();
        competitionInstanceId = activity.competitionInstanceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_competition_leaderboard, container, false);

        leaderboardRecyclerView = v.findViewById(R.id.competition_leaderboard_recycler_view);
        emptyLeaderboardMessage = v.findViewById(R.id.competition_leaderboard_empty_message);

        // Only the layout manager is set here; the adapter is attached once a leaderboard result
        // is in.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        leaderboardRecyclerView.setLayoutManager(layoutManager);

        return v;
    }

    @Override
    public void updateView() {
        super.updateView();

        fetchCompetitionDataObjs();
        // Without an instance, or without the user's progress in it (which gives the class and
        // division to ask for), there is nothing to request, so the list keeps whatever adapter it
        // had.
        if (competitionInstance == null || userCompetition == null) return;

        // Class and division come from the user's own progress, so the request covers only the
        // user's bracket; the trailing 0 is passed through as it stands.
        core.competitionManager.getLeaderboard(competitionInstanceId, userCompetition.classId, userCompetition.divisionId, 0, new ProgressCallback<CompetitionLeaderboard>(getBaseActivity(), "Loading...") {
            @Override
            protected void onResult(CompetitionLeaderboard result) {
                competitionLeaderboard = result;

                // Starts empty on every result, so when winners are hidden, section 0 has no rows
                // and no header or footer.
                leaderboardWinners = new ArrayList<>();
                // Either the account setting or the competition can hide winners; both must allow
                // them for any winner to be added.
                if (!core.accountStore.hideCompetitionWinners && !competition.hideCompetitionWinners()) {
                    if (competitionLeaderboard.leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.ALLTIME.value)) {
                        leaderboardWinners.add(competitionLeaderboard.leaderboardWinners.get(CompetitionLeaderboardItem.Winner.ALLTIME.value));
                    }

                    int serverTime = ATAApplication.sharedApplication.getCurrentServerTime();
                    // The previous champion is listed only while progressionEndDate is strictly
                    // after the server time: with an end of 1000 and a server time of 900 it
                    // shows, but at exactly 1000 it does not.
                    if (competitionLeaderboard.leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.PREVIOUS.value) && competitionInstance.progressionEndDate > serverTime) {
                        leaderboardWinners.add(competitionLeaderboard.leaderboardWinners.get(CompetitionLeaderboardItem.Winner.PREVIOUS.value));
                    }
                }

                // The message stays hidden if either section has rows; INVISIBLE rather than GONE
                // keeps its layout space.
                if (competitionLeaderboard.leaderboard.size() > 0 || leaderboardWinners.size() > 0) {
                    emptyLeaderboardMessage.setVisibility(View.INVISIBLE);
                } else {
                    emptyLeaderboardMessage.setVisibility(View.VISIBLE);
                }

                // A fresh adapter per result; it holds no copies and reads competitionLeaderboard
                // and leaderboardWinners from the fragment while binding, so both must be set
                // before this line.
                leaderboardRecyclerView.setAdapter(new CompetitionLeaderboardAdapter());
            }
        });
    }


    //  RecyclerView Adapter
    public class CompetitionLeaderboardAdapter extends SectionedRecyclerView.Adapter {

        /**
         * Row view types; header and footer use 10 and 11 so that all four values differ, which
         * onCreateViewHolder relies on to choose a layout.
         */
        private static final int VIEW_LEADERBOARD_WINNERS = 0;
        private static final int VIEW_LEADERBOARD_CURRENT = 1;

        private static final int VIEW_HEADER_SECTION = 10;
        private static final int VIEW_FOOTER_SECTION = 11;

        /**
         * A section gets a header and footer only when it has rows. With 0 winners and 5
         * standings, section 0 shows nothing and section 1 shows a header, 5 rows and a footer.
         * Unlike getNumberOfRowsInSection there is no null check here; the adapter is only built
         * after both fields are set.
         */
        private boolean sectionShouldShowHeaderFooter(int section) {
            return (section == 0 && leaderboardWinners.size() > 0) || (section == 1 && competitionLeaderboard.leaderboard.size() > 0);
        }

        @Override
        public boolean hasHeaderForSection(int section) {
            return sectionShouldShowHeaderFooter(section);
        }

        @Override
        public boolean hasFooterForSection(int section) {
            return sectionShouldShowHeaderFooter(section);
        }

        @Override
        public int getNumberOfSections() {
            return 2; // 0: leaderboard winners, 1: leaderboard
        }

        @Override
        public int getNumberOfRowsInSection(int section) {
            // The null checks give 0 rows for a section whose data has not loaded, and any section
            // number past 1 also gets 0.
            if (section == 0 && leaderboardWinners != null) {
                return leaderboardWinners.size();
            } else if (section == 1 && competitionLeaderboard != null) {
                return competitionLeaderboard.leaderboard.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than the three tested here, including VIEW_FOOTER_SECTION, falls
            // through to the footer layout.
            if (viewType == VIEW_LEADERBOARD_WINNERS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_winner_cell, parent, false);
                return new CompetitionLeaderboardWinnerItemViewHolder(view);
            } else if (viewType == VIEW_LEADERBOARD_CURRENT) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_cell, parent, false);
                return new CompetitionLeaderboardItemViewHolder(view);
            } else if (viewType == VIEW_HEADER_SECTION) {
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_header, parent, false);
                // Header and footer holders are anonymous subclasses because
                // RecyclerView.ViewHolder is abstract; the bind methods below are empty, so these
                // layouts show only static content.
                return new RecyclerView.ViewHolder(header) {};
            } else {
                View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_footer, parent, false);
                return new RecyclerView.ViewHolder(footer) {};
            }
        }

        @Override
        public void onBindHeaderViewHolderForSection(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        public void onBindFooterViewHolderForSection(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        public int getHeaderViewTypeForSection(int section) {
            return VIEW_HEADER_SECTION;
        }

        @Override
        public int getFooterViewTypeForSection(int section) {
            return VIEW_FOOTER_SECTION;
        }

        @Override
        public int getViewTypeForSectionAndRow(int section, int row) {
            // Section 0 maps to winner cells and every other section to standing cells, matching
            // the holder casts in onBindViewHolderForSectionAndRow.
            if (section == 0) {
                return VIEW_LEADERBOARD_WINNERS;
            } else {
                return VIEW_LEADERBOARD_CURRENT;
            }
        }

        @Override
        public void onBindViewHolderForSectionAndRow(RecyclerView.ViewHolder viewHolder, int section, int row) {
            if (section == 0) {
                CompetitionLeaderboardItem item = leaderboardWinners.get(row);
                ((CompetitionLeaderboardWinnerItemViewHolder) viewHolder).setupCell(item, row != 0);
            } else if (section == 1){
                CompetitionLeaderboardItem item = competitionLeaderboard.leaderboard.get(row);
                ((CompetitionLeaderboardItemViewHolder) viewHolder).setupCell(item, row != 0);
            }
        }
    }

    /**
     * Binds one standings row. Holders are recycled, so setupCell sets every view's text or
     * visibility and replaces the click listener on each bind.
     */
    public class CompetitionLeaderboardItemViewHolder extends RecyclerView.ViewHolder {

        TextView playerRank;
        TextView playerName;
        TextView playerPoints;
        ImageView playerAvatar;
        ImageView currentUserBanner;
        ImageView leaderboardDivider;

        public CompetitionLeaderboardItemViewHolder(View v) {
            super(v);

            playerRank = v.findViewById(R.id.rank);
            playerName = v.findViewById(R.id.title);
            playerPoints = v.findViewById(R.id.subtitle);
            playerAvatar = v.findViewById(R.id.icon);
            currentUserBanner = v.findViewById(R.id.currentUserBanner);
            leaderboardDivider = v.findViewById(R.id.leaderboard_divider);
        }

        public void setupCell(CompetitionLeaderboardItem leaderboardItem, boolean showDivider) {
            playerRank.setText(String.valueOf(leaderboardItem.rank));
            playerName.setText(leaderboardItem.participantName);
            playerPoints.setText(leaderboardItem.score + " points");
            // The 0 and true arguments are passed to the media store as they stand; the image is
            // loaded into playerAvatar.
            core.mediaStore.fetchAvatarImage(leaderboardItem.avatarType, leaderboardItem.avatarId, 0, true, playerAvatar);

            // The banner marks the row whose participant id equals the signed-in player's user id;
            // every other row hides it with GONE.
            boolean isCurrentUser = core.accountStore.getPlayer().userId == leaderboardItem.participantId;
            currentUserBanner.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
            leaderboardDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            // The listener captures this bind's item, so a recycled holder opens the profile of
            // the row it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(ViewProfileCommonActivity.viewProfile(getContext(), leaderboardItem.participantId));
                }
            });
        }
    }

    /**
     * Binds one champion row: the winner type decides which crown shows, whether the streak label
     * appears, and the text of the type label.
     */
    public class CompetitionLeaderboardWinnerItemViewHolder extends RecyclerView.ViewHolder {

        TextView timeLabel;
        TextView playerName;
        TextView winnerTypeLabel;
        TextView winStreakLabel;
        ImageView allTimeWinnerCrown;
        ImageView previousWinnerCrown;
        TextView playerPoints;
        ImageView playerAvatar;
        ImageView leaderboardDivider;

        public CompetitionLeaderboardWinnerItemViewHolder(View v) {
            super(v);

            timeLabel = v.findViewById(R.id.timeLabel);
            playerName = v.findViewById(R.id.playerName);
            winnerTypeLabel = v.findViewById(R.id.winnerTypeLabel);
            winStreakLabel = v.findViewById(R.id.winStreakLabel);
            allTimeWinnerCrown = v.findViewById(R.id.allTimeWinnerCrown);
            previousWinnerCrown = v.findViewById(R.id.previousWinnerCrown);
            playerPoints = v.findViewById(R.id.playerPoints);
            playerAvatar = v.findViewById(R.id.playerAvatar);
            leaderboardDivider = v.findViewById(R.id.leaderboard_divider);
        }

        public void setupCell(CompetitionLeaderboardItem leaderboardItem, boolean showDivider) {

            // Relative time since the item's scoredDate, formatted by TunaUtility, with " ago"
            // appended.
            timeLabel.setText(TunaUtility.shortFuzzyRelativeTime(leaderboardItem.scoredDate) + " ago");

            if (leaderboardItem.winnerType == CompetitionLeaderboardItem.Winner.ALLTIME.value) {
                allTimeWinnerCrown.setVisibility(View.VISIBLE);
                // The previous-winner crown is INVISIBLE rather than GONE here, so it keeps its
                // space in the all-time layout.
                previousWinnerCrown.setVisibility(View.INVISIBLE);
                winStreakLabel.setVisibility(View.GONE);
                winnerTypeLabel.setText("All time champion");

            } else  if (leaderboardItem.winnerType == CompetitionLeaderboardItem.Winner.PREVIOUS.value){
                allTimeWinnerCrown.setVisibility(View.GONE);
                previousWinnerCrown.setVisibility(View.VISIBLE);
                // For consecutiveWins of 3 this reads "3x" on one line and "Streak" on the next.
                winStreakLabel.setText(String.format("%dx\nStreak",  leaderboardItem.consecutiveWins));
                winStreakLabel.setVisibility(View.VISIBLE);
                winnerTypeLabel.setText("Previous champion");
            }

            playerName.setText(leaderboardItem.participantName);
            playerPoints.setText(leaderboardItem.score + " points");
            core.mediaStore.fetchAvatarImage(leaderboardItem.avatarType, leaderboardItem.avatarId, 0, true, playerAvatar);

            boolean isCurrentUser = core.accountStore.getPlayer().userId == leaderboardItem.participantId;
            leaderboardDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            // Same as in standings rows: tapping opens the participant's profile.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(ViewProfileCommonActivity.viewProfile(getContext(), leaderboardItem.participantId));
                }
            });
        }
    }

}
