/*
 * Click handler for one competition row: at click time it packs the captured instance's id and
 * leaderboard flag into a Bundle and starts CompetitionItemActivity with it from the captured
 * context. Both values are read at click time, so changes made to the instance after binding still
 * reach the new screen.
 */
package ata.squid.kaw.competition.competition_lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.kaw.competition.CompetitionItemActivity;

/**
 * Opens the competition detail screen for the captured instance, passing its id and whether to
 * show a leaderboard.
 */
public final class CompetitionListItemViewHolderOpenCompetitionClickListener implements View.OnClickListener {
    public final CompetitionInstance competitionInstance;
    public final Context context;

    public CompetitionListItemViewHolderOpenCompetitionClickListener(CompetitionInstance competitionInstance, Context context) {
        this.competitionInstance = competitionInstance;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        CompetitionInstance competitionInstance = this.competitionInstance;
        Context context = this.context;
        // The value read here is not used afterwards.
        float f = CompetitionListItemViewHolder.COMPETITION_PROGRESS_BAR_WIDTH;
        Bundle bundle = new Bundle();
        // The extra keys are plain strings and must stay spelled as the receiving screen reads
        // them.
        bundle.putInt("competition_instance_id", competitionInstance.instanceId);
        bundle.putBoolean("should_display_leaderboard", competitionInstance.shouldDisplayLeaderboard());
        // Explicit intent by class, with the bundle copied in as extras.
        Intent intent = new Intent(context, CompetitionItemActivity.class);
        intent.putExtras(bundle);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is
        // not set here.
        context.startActivity(intent);
    }
}
