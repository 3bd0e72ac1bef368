/*
 * Data model holding only whether the player's subscription is cancelled.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

public class UserSubscriptionStatus extends Model {
	public boolean cancelled;
}
