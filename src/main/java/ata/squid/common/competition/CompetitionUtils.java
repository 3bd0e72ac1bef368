/*
 * Static helpers for the competition screens, working from a CompetitionInstance and the player's
 * UserCompetition. The timer text picks one of four phases in a fixed order, and the reward text
 * and overage report each read one reward tier. getScoreForProgressBar and
 * setupProgressBarBreakpoints share one layout rule: every point reward owns an equal slice of the
 * bar. The fill and the markers therefore line up only when evenSpacePercent is one over the
 * number of point rewards. The popup helpers look items up in the application's tech tree and open
 * either a details activity or a dialog.
 */
package ata.squid.common.competition;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.CompetitionRewardThresholdType;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.competition.CompetitionItemActivity;

import com.qwerjk.better_text.SupportMagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the competition screens: timers, progress bars, reward texts and popups.
 */
public class CompetitionUtils {
    /** Width of one reward cell in the rewards grid, in dp. */
    private static final int REWARD_COLUMN_DP = 80;

    /**
     * Sets the timer text for the competition's phase: time to start, time to end, time left to
     * collect rewards, or "Ended". With withLabel the phase is named before the time.
     */
    public static void adjustTimerTextView(CompetitionInstance instance, UserCompetition userCompetition, SupportMagicTextView timerText, boolean withLabel) {
        // The checks run in order and the first match wins. An instance that is completed but not
        // yet finished for this user still lets rewards be collected, so it shows the expiry
        // countdown rather than Ended.
        String label;
        String time;
        if (instance.isUpcoming()) {
            label = "Starts in ";
            time = instance.formattedTimeToStart();
        } else if (!instance.completed()) {
            label = "Ends in ";
            time = instance.formattedTimeToEnd();
        } else if (!instance.isFinished(userCompetition)) {
            label = "Collect within ";
            time = instance.formattedTimeToExpire();
        } else {
            // With an empty label, the labelled form still reads just Ended.
            label = "";
            time = "Ended";
        }
        timerText.setText(withLabel ? label + time : time);
    }

    /**
     * Number of reward cells that fit across the screen, at least one.
     */
    public static int calculateNumColumns(Context context) {
        // Pixels divided by density gives the width in dp; for example 1080 px at density 3.0 is
        // 360 dp, and 360 / 80 gives 4 columns.
        float widthDp = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
        // The cast truncates, so a screen under 80 dp wide would give 0 without this floor.
        return Math.max(1, (int) (widthDp / REWARD_COLUMN_DP));
    }

    /**
     * The competition's detail screen.
     */
    public static Intent getCompetitionActivityIntent(CompetitionInstance instance, Context context) {
        Intent intent = new Intent(context, CompetitionItemActivity.class);
        intent.putExtra("competition_instance_id", instance.instanceId);
        intent.putExtra("should_display_leaderboard", instance.shouldDisplayLeaderboard());
        return intent;
    }

    /**
     * One line "name: count" for each item reward of the level that would go past the item's
     * maximum count in the inventory; empty when everything fits.
     */
    public static String getFormattedRewardItemOverages(Inventory inventory, CompetitionInstance instance, UserCompetition userCompetition, int level) {
        // With no tier, or a tier without rewards, nothing can overflow.
        CompetitionReward tier = instance.getCompetitionRewardTier(userCompetition, level);
        StringBuilder overages = new StringBuilder();
        if (tier == null || tier.rewards == null) {
            return "";
        }
        for (Reward reward : tier.rewards) {
            // Only item rewards are compared with inventory limits.
            if (reward.rewardType != Reward.Type.ITEM.value) {
                continue;
            }
            Item item = SquidApplication.sharedApplication.techTree.getItem(reward.rewardId);
            PlayerItem owned = inventory.getItem(reward.rewardId);
            // An item the player does not own counts as zero.
            int count = owned != null ? owned.getCount() : 0;
            int max = item.getMaxCount();
            // A max of zero or less means no cap. Example: owning 8, a reward of 5 and a max of 10
            // give 13 > 10, so the line reads the item name and 3.
            if (max > 0 && count + reward.amount > max) {
                // The newline goes before every entry but the first, so there is no trailing line
                // break.
                if (overages.length() > 0) {
                    overages.append("\n");
                }
                overages.append(item.name).append(": ").append(count + reward.amount - max);
            }
        }
        return overages.toString();
    }

    /**
     * What the tier asks for: points to collect, or the ranks it rewards.
     */
    public static String getRewardText(CompetitionReward reward) {
        // Rank tiers show one rank when both bounds match, as Rank 1, and a range otherwise, as
        // Rank 4 - 10.
        if (reward.thresholdType == CompetitionRewardThresholdType.RANK.value) {
            return reward.thresholdMin == reward.thresholdMax ? "Rank " + reward.thresholdMin
                    : "Rank " + reward.thresholdMin + " - " + reward.thresholdMax;
        }
        // Every other threshold type is shown as a points goal, using only thresholdMin.
        return "Collect " + Utility.formatDecimal(reward.thresholdMin, true) + " points";
    }

    /**
     * Progress out of 100 for a bar whose point rewards sit at even spaces: the score moves
     * linearly between two neighbouring thresholds.
     */
    public static int getScoreForProgressBar(CompetitionInstance instance, UserCompetition userCompetition) {
        // getCompetitionRewards fills two lists; only the first, the rewards on the bar, is kept.
        List<CompetitionReward> progressRewards = new ArrayList<CompetitionReward>();
        instance.getCompetitionRewards(userCompetition, progressRewards, new ArrayList<CompetitionReward>());
        if (progressRewards.isEmpty() || userCompetition.progress == null) {
            return 0;
        }
        long score = userCompetition.progress.score;
        // Thresholds are read as ascending. Example: thresholds 100, 200, 400, 800 each get a
        // quarter; a score of 300 passes 100 and 200, stops at 400 with previous 200, and gives
        // 100 × 0.25 × (2 + 100 / 200) = 62 after truncation.
        double step = 1d / progressRewards.size();
        long previous = 0;
        for (int i = 0; i < progressRewards.size(); i++) {
            long threshold = progressRewards.get(i).thresholdMin;
            if (score < threshold) {
                // For ascending thresholds and a score of at least zero, previous ≤ score <
                // threshold holds here, so the denominator is positive; the cast makes the
                // fraction a double division.
                return (int) (100 * step * (i + (double) (score - previous) / (threshold - previous)));
            }
            previous = threshold;
        }
        // A score at or past the last threshold fills the bar.
        return 100;
    }

    /**
     * Places a marker with the points of each reward over the progress bar, at even spaces; the
     * markers of reached rewards are green. offset is the marker width in dp.
     */
    public static void setupProgressBarBreakpoints(ProgressBar progressBar, BaseActivity activity, UserCompetition userCompetition,
                                                   Competition competition, List<CompetitionReward> progressRewards, RelativeLayout breakpoints,
                                                   LayoutInflater inflater, double evenSpacePercent, float offset) {
        // Old markers are cleared so that a repeated call does not stack them.
        breakpoints.removeAllViews();
        int markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, activity.getResources().getDisplayMetrics());
        // Without progress, every marker is shown as not reached.
        long score = userCompetition.progress != null ? userCompetition.progress.score : 0;
        for (int i = 0; i < progressRewards.size(); i++) {
            CompetitionReward reward = progressRewards.get(i);
            TextView marker = new TextView(activity);
            marker.setText(Utility.formatDecimal(reward.thresholdMin, true));
            // A reward counts as reached at exactly its threshold, the same boundary at which
            // getScoreForProgressBar moves past it.
            marker.setTextColor(score >= reward.thresholdMin ? Color.rgb(0x2E, 0x7D, 0x32) : Color.DKGRAY);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(markerWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Marker i is right-aligned to the end of slice i + 1. Example: bar left 20, width
            // 600, evenSpacePercent 0.25 and a 60 px marker put the first marker at 20 + 150 − 60
            // = 110. getLeft and getWidth are zero until the bar is laid out, so this must run
            // after layout.
            params.leftMargin = progressBar.getLeft() + (int) (progressBar.getWidth() * evenSpacePercent * (i + 1)) - markerWidth;
            breakpoints.addView(marker, params);
        }
    }

    /**
     * Box and key rewards open their box details; other items their item details.
     */
    public static void showRewardItemPopup(BaseActivity activity, String itemName, int itemId) {
        Item item = SquidApplication.sharedApplication.techTree.getItem(itemId);
        // Boxes and keys open their own details activity with item_id; every other item opens a
        // dialog.
        if (item.isBox() || item.isKey()) {
            Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
            intent.putExtra("item_id", itemId);
            activity.startActivity(intent);
        } else {
            ItemDetailsCommonDialog.showItemDetails(itemId, true, false, activity.getSupportFragmentManager());
        }
    }

    /**
     * Details of the points ("rubies") or gold ("cash") reward.
     */
    public static void showRewardTypePopup(BaseActivity activity, String type) {
        // Any other type string does nothing.
        if ("rubies".equals(type)) {
            ItemDetailsCommonDialog.showPointsItemDetails(activity.getSupportFragmentManager());
        } else if ("cash".equals(type)) {
            ItemDetailsCommonDialog.showBalanceItemDetails(activity.getSupportFragmentManager());
        }
    }
}
