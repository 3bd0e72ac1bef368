/*
 * Data model with two offer lists, one per way of buying, and a flag for new offers.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

import java.util.List;

/**
 * The targeted offers running for the player, bought with points or in-app.
 */
public class TargetedOfferPacket extends Model {
	public boolean hasNewOffers;
	public List<TargetedOfferInstance> targetedOffers;
	public List<TargetedOfferInstance> targetedOffersIap;
}
