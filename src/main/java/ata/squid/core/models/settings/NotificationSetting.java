/*
 * Holds one notification setting loaded as a model, ordered by its category id read as a decimal
 * integer.
 */
package ata.squid.core.models.settings;

import ata.core.meta.Model;

public class NotificationSetting extends Model implements Comparable<NotificationSetting> {

	public String categoryId;
	public String description;
	public Boolean setting;
	public String name;
	
	/**
	 * Orders by numeric category id, so "2" sorts before "10", unlike string order.
	 */
	@Override
	public int compareTo(NotificationSetting another) {
		return Integer.parseInt(this.categoryId) - Integer.parseInt(another.categoryId);
	}

}
