/*
 * Lists when a reward tier can be collected by the user, each mode carrying an int value from 0 to
 * 2.
 */
package ata.squid.core.models.competition;

public enum CompetitionRewardCollectableMode {
    NOT_USER_COLLECTABLE(0),
    USER_COLLECTABLE_POST_EVENT(1),
    USER_COLLECTABLE_ANYTIME(2);

    public int value;

    CompetitionRewardCollectableMode(int val) {
        value = val;
    }
}
