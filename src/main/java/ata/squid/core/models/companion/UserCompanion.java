/*
 * Represents one companion the player owns, with its level, skin, slot position, nickname and stat
 * bonuses. canFeed uses the shared tech tree and the account inventory to decide whether the next
 * level can be reached now. compareInProfileTo orders companions for a profile list using
 * isEquipped, hasBirthdayToday and, on the player's own profile, pet timers and canFeed.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.tech_tree.TechTree;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UserCompanion extends Model implements Serializable {

	public int companion_id;
	public int sex;
	public long create_date;
	public int level;
	public int companionTypeId;
    public Integer skinId;
	public Integer position;
	public String nickname;
	public int skillSlotsUnlocked;
	public int unlockedEquipmentPositions;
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

    public enum Sex {
        FEMALE(1), MALE(2);

        private Sex(int value) {
            this.value = value;
        }

        public int value;
    }

    /**
     * Looks up the level track entry for level + 1 on the companion's track. A null entry means no
     * further level exists, so the result is false. Otherwise the inventory must satisfy that
     * entry's requirements and have an open pet feed slot.
     */
    public boolean canFeed() {
        SquidApplication app = SquidApplication.sharedApplication;
        TechTree techTree = app.techTree;
        Inventory inv = app.accountStore.getInventory();
        Companion c = techTree.getCompanion(companion_id);
        int nexLevelId = c.levelTrackId;
        int nextLevel = level+1;
        CompanionLevelTrack companionLevelTrack = techTree.getCompanionLevelTrack(nexLevelId, nextLevel);
        if (companionLevelTrack == null) return false;
        if (!inv.checkCompanionRequirementsSatisfied(companionLevelTrack, techTree.getRequirementTrack(c.requirementTrackId))) return false;
        if (!inv.openPetFeedSlots()) return false;
        return true;
    }

    // in profile view we want:
    // 1) equipped first
	// 2) celebrating birthday today
    // 3) in training or not?
	// 4) can feed or not
    // 5) then levels (high to low)
    // 6) then companionIds (high to low)
	public int compareInProfileTo(UserCompanion other, boolean isRemote) {
        // A negative result puts this companion first. Each rule returns as soon as the two
        // companions differ, so later rules only break ties.
        int acick = isEquipped() ? -1 : 1;

        if (isEquipped() != other.isEquipped()) {
            return acick;
        }

        int adayCompare = hasBirthdayToday() ? -1 : 1;

        if (hasBirthdayToday() != other.hasBirthdayToday()) {
            return adayCompare;
        }
        // When isRemote is true, the timer and feed rules are skipped, and ordering falls through
        // to level and then id.
        if (!isRemote) {
            // only on our own profile: a remote viewer doesn't need to know
            // what we're currently training/feeding
            Inventory inv = SquidApplication.sharedApplication.accountStore.getInventory();
            TimerBox timerBox = inv.getTimerPet(companion_id);
            TimerBox otherTimerBox = inv.getTimerPet(other.companion_id);

            // pets with a running timer come first
            if (timerBox != null != (otherTimerBox != null)) {
                // The outer condition is an exclusive-or: it holds only when exactly one companion
                // has a running timer, and that one comes first.
                return timerBox != null ? -1 : 1;
            }

            boolean myCanFeed = canFeed();
            boolean theirCanFeed = other.canFeed();

            if (myCanFeed != theirCanFeed) {
                return myCanFeed ? -1 : 1;
            }
        }

        if (level != other.level) {
            // The arguments are swapped so higher levels come first. With this.level 5 and
            // other.level 3, 3.compareTo(5) is negative. Equal levels fall back to companion id,
            // also highest first.
            return ((Integer) other.level).compareTo(level);
        }
        return ((Integer) other.companion_id).compareTo(companion_id);
    }
	
	public String getDisplayBirthday() {
		// create_date is in seconds and is multiplied by 1000 as a long to get milliseconds.
		// Output looks like "Mar 05 2021", using the default locale and time zone.
		Date birthday = new Date(create_date * 1000);
		return new SimpleDateFormat("MMM dd yyyy").format(birthday);
	}
	
	public boolean hasBirthdayToday() {
		Date today = new Date(Utility.getLocalTime() * 1000L);
		Date createDate = new Date(create_date * 1000);
		Calendar todayCalendar = Calendar.getInstance();
		Calendar createCalendar = Calendar.getInstance();
		todayCalendar.setTime(today);
		createCalendar.setTime(createDate);
		// Check for leap year
		GregorianCalendar todayGreg = new GregorianCalendar();
		boolean thisYearIsLeap = todayGreg.isLeapYear(todayCalendar.get(Calendar.YEAR));
		// Calendar months are zero-based, so 1 is February; createLeap marks a creation date of
		// February 29.
		boolean createLeap = createCalendar.get(Calendar.MONTH) == 1
							&& createCalendar.get(Calendar.DAY_OF_MONTH) == 29;
		// If this year is not a leap year and the creation date is a leap day (Feb. 29)
		// then set their "birthday" to the last day of February in non-leap years.
		if(!thisYearIsLeap && createLeap) {
			// Example: a companion created on February 29, 2020 reports its birthday on February
			// 28 in 2023, which is not a leap year.
			return todayCalendar.get(Calendar.MONTH) == 1
					&& todayCalendar.get(Calendar.DAY_OF_MONTH) == 28;
		} else {
			return todayCalendar.get(Calendar.DAY_OF_MONTH) == createCalendar.get(Calendar.DAY_OF_MONTH)
					&& todayCalendar.get(Calendar.MONTH) == createCalendar.get(Calendar.MONTH);
		}
	}

	public boolean isEquipped() {
		return position != null;
	}
}
