/*
 * Models one timer box record holding a start and end time, a slot and a position code, and
 * derives from them the time elapsed or left against the application's server clock. The remaining
 * time feeds three things: a day/hour/minute/second string, a prorated item cost, and a points
 * price that is read or interpolated from a sorted rate table keyed by time. Each derived value is
 * computed anew from the current server time on every call.
 */
package ata.squid.core.models.player;

import ata.core.ATAApplication;
import ata.core.meta.Model;
import ata.squid.core.TunaUtility;

import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

public class TimerBox extends Model {

	public enum TimerBoxPosition {
		BOXES(1),
		EGGS(2),
		PET(3);
		
		public final int value;
		
		private TimerBoxPosition(int val) {
			value = val;
		}
		
		/**
		 * Maps the 1-based code back to a constant by array index: 1 gives BOXES and 3 gives PET,
		 * while 0 or 4 fall outside the array and return null.
		 */
		public static TimerBoxPosition fromInt(int val) {
			try {
			return TimerBoxPosition.values()[val - 1];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}
	
    public int timerBoxItemId;
    /**
     * Start and end are compared directly against getCurrentServerTime(), so they must use the
     * same unit and epoch as that clock.
     */
    public int startDate;
    public int endDate;
    public int slotNumber;
    public int position;
   
    public long getElapsedTime() {
        Timestamp startTimestamp = new Timestamp(startDate);
        Timestamp now = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());
        return now.getTime() - startTimestamp.getTime();
    }
    
    public String getFormattedRemainingTime() {
	    return TunaUtility.getTimerRemainingString(getRemainingTime(), "");
    }
    
    public long getRemainingTime() {
        Timestamp endTimestamp = new Timestamp(endDate);
        Timestamp now = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());
        // Goes negative once the end time has passed, which is also when isReadyToOpen turns true.
        return endTimestamp.getTime() - now.getTime();
    }
    
    public long getRemainingTimeToFree(TreeMap<Integer, Integer> timerItemRates) {
        
	    Timestamp endTimestamp = new Timestamp(endDate);
	    Timestamp now = new Timestamp(ATAApplication.sharedApplication.getCurrentServerTime());
	    // Subtracts the smallest table key that is zero or above.
	    int coeff = timerItemRates.ceilingKey(0);
	    
	    return endTimestamp.getTime() - now.getTime() - coeff;
	}

    public String getTimerFormattedRemainingTime() {
        long remainingTime = getRemainingTime();

        // split the remaining time of this box into hours, minutes and seconds
        int g = (int) Math.floor(remainingTime / 3600);
        // Treats remaining time as seconds, and the divisions on long values already truncate. For
        // example, 90061 gives g = 25, m = 1501 % 60 = 1 and s = 1.
        int m = (int) Math.floor((double) (remainingTime / 60) % 60);
        int s = (int) Math.floor((double) remainingTime % 60);

        String ret;

        // The day form applies only above 24 hours, so exactly 24 hours still prints 24:00:00.
        // 90061 prints "1day 01:00:01" and 172800 prints "2days", with no space before the tag.
        if (g > 24) {
            int days = (int) g / 24;
            g = (int) g % 24;

            String daysTag = days > 1 ? "days" : "day";

            if (g == 0 && m == 0 && s == 0) {
                ret = days + daysTag;
            } else {
                ret = days + daysTag + " " + (g < 10 ? "0" + g : g) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
            }

        } else {
            ret = (g < 10 ? "0" + g : g) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
        }

        return ret;
    }

    /**
     * Calculate timer item cost
     */
    public long getTimerItemCost(long itemAmount, long itemTimerDuration){
        double itemAmountDouble = itemAmount;
        double durationDouble = itemTimerDuration;
        double freeAmountDouble = getRemainingTime();
        // Prorates the item amount by the share of the duration already used. Amount 10, duration
        // 100 and 25 remaining give ceil(75 / 100 * 10) = 8 bought, so 2 is returned.
        double boughtAmountDouble = Math.ceil((durationDouble - freeAmountDouble) / durationDouble * itemAmountDouble);
        return (long)(itemAmountDouble - boughtAmountDouble);
    }

    // Interpolates the points cost of the remaining time from the conversion table
    public int getTimerItemPointsConversion(TreeMap<Integer, Integer> timerItemRates) {
        // The long remaining time is narrowed to int to match the table's keys.
        int remainingTime = (int) getRemainingTime();

        // used for rates that exist in the table
        if (timerItemRates.containsKey(remainingTime)) {
            return timerItemRates.get(remainingTime);
        }

        Map.Entry<Integer, Integer> ceil = timerItemRates.ceilingEntry(remainingTime);
        Map.Entry<Integer, Integer> floor = timerItemRates.floorEntry(remainingTime);

        if (floor == null) return 0; //we cannot speedup this timer box

        // Times above the largest table key extend the line through the last two table points.
        if (ceil == null) {
            ceil = floor;
            floor = timerItemRates.lowerEntry(ceil.getKey());
            // With a single table entry there is no second point to draw a line through, so that
            // entry's value is returned as is.
            if (floor == null) return ceil.getValue();
        }

        // used for times in the gaps of the creep up table
        // (remaining time - previous max) / (current max - previous max) * (current rate - previous rate) + previous rate
        double timeToUse = remainingTime - ceil.getKey();
        double currRate = ceil.getValue();
        double prevRate = floor.getValue();
        double currTime = ceil.getKey();
        double prevTime = floor.getKey();

        // Interpolates from the upper point. With table {60: 10, 120: 20} and 90 remaining,
        // timeToUse is -30, so 20 + 10 * -30 / 60 = 15. At 180 remaining, the last two points
        // extrapolate to 20 + 10 * 60 / 60 = 30.
        double numerator = (currRate - prevRate) * timeToUse;
        double denominator = currTime - prevTime;

        return (int) Math.ceil(ceil.getValue() + numerator / denominator);
    }

    public boolean isReadyToOpen() {
        // The comparison is inclusive, so the box is ready exactly at the end time.
        return ATAApplication.sharedApplication.getCurrentServerTime() >= endDate;
    }
    
}
