/*
 * Holds the views of one competition list row and fills them from a competition template, an
 * instance and the player's progress. setupViewHolder sets the title, progress, score text, timer
 * text and avatar. It also fetches the instance's rewards into progressRewards and
 * leaderboardTiers, which subclasses later use to place progress bar breakpoints.
 * setItemViewOnClickListener makes the whole row open the competition screen.
 */
package ata.squid.kaw.competition.competition_lists;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

import java.util.ArrayList;
import java.util.List;

public class CompetitionListItemViewHolder extends RecyclerView.ViewHolder {

	SupportMagicTextView title;
	ImageView npcAvatar;
	FrameLayout progressBarFrame;
	MagicTextView pointsText;
	SupportMagicTextView timerText;
	ProgressBar progressBar;
	Button collectRewards;
	FrameLayout progressBarFrameAndButton;
	RelativeLayout competitionBreakpoints;
	/**
	 * Created once per holder and passed to getCompetitionRewards on each binding; subclasses
	 * divide by its size to space breakpoints.
	 */
	List<CompetitionReward> progressRewards = new ArrayList<CompetitionReward>();
	List<CompetitionReward> leaderboardTiers = new ArrayList<CompetitionReward>();

	public static final float COMPETITION_PROGRESS_BAR_WIDTH = 351f;
	/**
	 * The list fragments pass this to setupProgressBarBreakpoints along with the bar and the
	 * breakpoint layout.
	 */
	public static final float COMPETITION_PROGRESS_BAR_BREAKPOINT_OFFSET = 40f;

	public CompetitionListItemViewHolder(View itemView) {
		// All child views are looked up once here, so each binding only sets their content.
		super(itemView);
		title = (SupportMagicTextView) itemView.findViewById(R.id.competition_item_title);
		npcAvatar = (ImageView) itemView.findViewById(R.id.competition_list_item_npc_image);
		progressBarFrame = (FrameLayout) itemView.findViewById(R.id.competition_list_item_progress_frame);
		pointsText = (MagicTextView) itemView.findViewById(R.id.competition_list_item_points);
		timerText = (SupportMagicTextView) itemView.findViewById(R.id.competition_list_item_timer_text);
		progressBar = (ProgressBar) itemView.findViewById(R.id.competition_list_item_progress_bar);
		collectRewards = (Button) itemView.findViewById(R.id.competition_list_item_collect_btn);
		progressBarFrameAndButton = (FrameLayout) itemView.findViewById(R.id.competition_list_item_progress_and_btn);
		competitionBreakpoints = (RelativeLayout) itemView.findViewById(R.id.competitions_list_item_breakpoints);
	}

	public void fetchCompetitionRewards(CompetitionInstance comp, UserCompetition userCompetition) {
		// Fills progressRewards and leaderboardTiers from the instance, using the player's
		// progress.
		comp.getCompetitionRewards(userCompetition, progressRewards, leaderboardTiers);
	}

	public void setItemViewOnClickListener(final CompetitionInstance comp, final Context context) {
		// If the item view is clicked, start CompetitionActivity with the clicked Competition
		itemView.setOnClickListener(view -> {
			// The context captured at bind time both builds the intent and starts the activity.
			Intent intent = CompetitionUtils.getCompetitionActivityIntent(comp, context);
			context.startActivity(intent);
		});
	}

	public void setupViewHolder(Competition competition, CompetitionInstance competitionInstance, UserCompetition userCompetition) {
		// With any argument null, the row's title, points and progress are cleared and nothing else is bound.
		if (competition == null || competitionInstance == null || userCompetition == null) {
			title.setText("");
			pointsText.setText("");
			progressBar.setProgress(0);
			return;
		}
		title.setText(competition.title);
		// Rewards are fetched before the rest is drawn, so the lists are ready when a subclass's
		// setup runs after this binding.
		fetchCompetitionRewards(competitionInstance, userCompetition);
		// The progress value comes from CompetitionUtils and is derived from the instance and the
		// player's progress.
		progressBar.setProgress(CompetitionUtils.getScoreForProgressBar(competitionInstance, userCompetition));
		// Global competitions show "Realm Score: " followed by the formatted score; others show
		// the formatted score followed by " points".
		if (competition.isGlobalCompetition()) {
			pointsText.setText("Realm Score: " + TunaUtility.formatDecimal(userCompetition.progress.score));
		} else {
			pointsText.setText(TunaUtility.formatDecimal(userCompetition.progress.score) + " points");
		}
		// Timer text is set here too, so rows show it before any subclass setup or tick.
		CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
		// Loads the quest giver avatar named in the competition's properties into npcAvatar.
		SquidApplication.sharedApplication.mediaStore.fetchCompetitionAvatarImage(competition.properties.questGiverAsset, false, npcAvatar);
	}
}
