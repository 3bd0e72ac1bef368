/*
 * Lists special competition display styles; DORM_BATTLE has the value 1.
 */
package ata.squid.core.models.competition;

public enum CompetitionUIType {
    DORM_BATTLE(1);

    public int value;

    CompetitionUIType(int val) {
        value = val;
    }
}
