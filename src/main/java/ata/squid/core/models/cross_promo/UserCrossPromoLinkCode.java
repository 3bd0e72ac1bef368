/*
 * Holds the link code that the player got for cross promotion.
 */
package ata.squid.core.models.cross_promo;

import ata.core.meta.Model;

public class UserCrossPromoLinkCode extends Model {
	public String linkCode;
}
