/*
 * Chat message for a club advertisement, carrying the advertised group's details and labelling its
 * sender as an ad.
 */
package ata.squid.core.models.chat;

public class ClubAnnouncementMessage extends Message {
	public Integer region;

	public int group_id;
	public String group_name;
	public String group_mission;
	public String guild_avatar;

	public long end_date;

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (!(object instanceof ClubAnnouncementMessage)) {
			return false;
		}

		if (this.id == ((ClubAnnouncementMessage)object).id) {
			return true;
		}

		return false;
	}
	
	@Override
	public String getSenderString(String clanSynonym) {
		// Capitalises the synonym's first letter, so user "bo" with synonym "club" shows "bo (Club
		// Ad)"; an empty synonym throws.
		return username+" ("+clanSynonym.substring(0,  1).toUpperCase()+clanSynonym.substring(1)+" Ad)";
	}
}
