/*
 * Holds one level of a companion's level track, identified by trackId and level. It records what
 * reaching that level rewards and requires, how long it takes, and the combat and spy bonuses it
 * grants. getActualRequirementValues joins requirementAmounts with a list of requirement tracks by
 * matching each track's index.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CompanionLevelTrack extends Model implements Serializable {

	public int trackId;
	public int level;
	/** Map to (item) ID to Amount **/
	public ImmutableMap<Integer, Integer> rewardAmounts;
	/** Map to Requirement ID to Amount **/
	public ImmutableMap<Integer, Integer> requirementAmounts;
	public int duration;
	public int postHookId;
	public int version;
	@JsonModel.Optional
	public double attackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double defenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyAttackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyDefenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double attackPercentBonus = 0;
	@JsonModel.Optional
	public double defensePercentBonus = 0;
	@JsonModel.Optional
	public double spyAttackPercentBonus = 0;
	@JsonModel.Optional
	public double spyDefensePercentBonus = 0;
	@JsonModel.Optional
	public Integer timerCostType = 0;
	@JsonModel.Optional
	public Integer timerCostAmount = timerCostType;
	
    /**
     * Keeps only the tracks whose index is a key in requirementAmounts and drops the others, so an
     * empty map means none matched. Example: requirementAmounts {2=10} with tracks of index 1 and
     * 2 gives {track2=10}.
     */
    public Map<CompanionRequirementTrack, Integer> getActualRequirementValues(List<CompanionRequirementTrack> requirementPools) {
    	Map<CompanionRequirementTrack, Integer> result = Maps.newHashMap();
    	for(CompanionRequirementTrack rt : requirementPools) {
    		if(requirementAmounts.containsKey(rt.index)) {
    			result.put(rt, requirementAmounts.get(rt.index));
    		}
    	}
    	return result;
    }
}
