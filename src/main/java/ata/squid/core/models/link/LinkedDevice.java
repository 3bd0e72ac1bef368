/*
 * Pairs a channel number with a last-seen time and orders devices by recency.
 */
package ata.squid.core.models.link;

public class LinkedDevice implements Comparable<LinkedDevice> {
	public int channel;
	public long lastSeen;

	public LinkedDevice(int channel, long lastSeen) {
		this.channel = channel;
		this.lastSeen = lastSeen;
	}

	@Override
	public int compareTo(LinkedDevice another) {
		// The other device's time minus this one's sorts newest first. Lastseen 100 against 250
		// gives 150, so this device comes after the newer one. The gap is clamped into int range
		// before returning.
		long diff = another.lastSeen - this.lastSeen;
		if (diff >= Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (diff <= Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		return (int)diff;
	}
}
