/*
 * Holds one leaderboard for a competition instance, division and class, plus an optional map of
 * past winners keyed by winner kind. getLeaderboardWithWinners builds the list to display by
 * placing winner entries ahead of the regular rows.
 */
package ata.squid.core.models.competition;

import ata.core.ATAApplication;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class CompetitionLeaderboard extends Model {
    public int competitionInstanceId;
    public int divisionId;
    public int classId;
    public ImmutableList<CompetitionLeaderboardItem> leaderboard;
    public ImmutableMap<Integer, CompetitionLeaderboardItem> leaderboardWinners;

    public ImmutableList<CompetitionLeaderboardItem> getLeaderboardWithWinners(int competitionEndDate, boolean hideCompetitionWinners) {
        int now = ATAApplication.sharedApplication.getCurrentServerTime();
        List<CompetitionLeaderboardItem> finalList = new ArrayList<>();
        // Winners are skipped when the map is null or hiding is requested. The all-time winner
        // goes first. The previous winner is added only while competitionEndDate is still after
        // the current server time. The result is an immutable copy.
        if (leaderboardWinners != null && !hideCompetitionWinners) {
            if (leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.ALLTIME.value)) {
                CompetitionLeaderboardItem item = leaderboardWinners.get(CompetitionLeaderboardItem.Winner.ALLTIME.value);
                finalList.add(item);
            }
            if (leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.PREVIOUS.value)) {
                if (competitionEndDate > now){
                    CompetitionLeaderboardItem item = leaderboardWinners.get(CompetitionLeaderboardItem.Winner.PREVIOUS.value);
                    finalList.add(item);
                }
            }
        }

        finalList.addAll(leaderboard);

        return ImmutableList.copyOf(finalList);
    }
}
