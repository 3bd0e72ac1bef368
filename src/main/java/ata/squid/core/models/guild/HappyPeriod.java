/*
 * Holds a timed multiplier period started by a user, ordered by end time.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

public class HappyPeriod extends Model implements Comparable<HappyPeriod>{
	public int startTime;
	public int endTime;
	public int starterUserId;
	public String starterUsername;
	public float multiplier;
	
	@Override
	public int compareTo(HappyPeriod leftChild) {
		// Sorts by endTime ascending; explicit comparisons rather than subtraction keep large or
		// negative times from overflowing.
		if(this.endTime < leftChild.endTime){
			return -1;
		}else if (this.endTime > leftChild.endTime){
			return 1;
		}else{
			return 0;
		}
	}
}
