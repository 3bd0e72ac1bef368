/*
 * Lists how a reward tier's threshold is read: none, absolute score, or rank.
 */
package ata.squid.core.models.competition;

public enum CompetitionRewardThresholdType {
    NONE(0),
    SCORE_ABSOLUTE(1),
    RANK(2);

    public int value;

    CompetitionRewardThresholdType(int val) {
        value = val;
    }
}
