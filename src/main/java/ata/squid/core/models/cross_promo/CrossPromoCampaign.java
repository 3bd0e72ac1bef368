/*
 * Cross promotion campaign record with its id, name and description.
 */
package ata.squid.core.models.cross_promo;

import ata.core.meta.Model;

public class CrossPromoCampaign extends Model {
	public int id;
	public String name;
	public String description;
}
