/*
 * Announcement posted by a player for a start-to-end window, identified by id.
 */
package ata.squid.core.models.chat;

import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;

public class PlayerAnnouncement extends Model implements Comparable<PlayerAnnouncement> {
	public int userId;
	public String username;

	public String message;
	public long startDate;
	public long endDate;
	public int id;
	
	/**
	 * Ascending by id, matching equals, which also compares only id; e.g. ids 3 and 7 give a
	 * negative result.
	 */
	@Override
	public int compareTo(PlayerAnnouncement o) {
		return ComparisonChain.start()
				.compare(this.id, o.id)
				.result();
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (!(object instanceof PlayerAnnouncement)) {
			return false;
		}

		if (this.id == ((PlayerAnnouncement)object).id) {
			return true;
		}

		return false;
	}
}
