/*
 * A Player model extended with a hiring cost and a nested Bonus of stats; plunder is optional in
 * the JSON.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.Player;

/**
 * A player in someone's clan: what hiring them costs and the bonus they give.
 */
public class Ally extends Player {
    public long cost;
    public Bonus bonus;

    public static class Bonus extends Model {
        public long attack;
        public long defense;
        public long spyAttack;
        public long spyDefense;
        @JsonModel.Optional
        public long plunder;
    }
}
