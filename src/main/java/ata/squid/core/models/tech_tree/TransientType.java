/*
 * Enum of the five transient effect kinds TransientData can carry.
 */
package ata.squid.core.models.tech_tree;

/**
 * The effects an active transient item can have.
 */
public enum TransientType {
	TRANSIENT_EFFECT_ALLY,
	TRANSIENT_EFFECT_DAMAGE,
	TRANSIENT_EFFECT_STAT_ATTACK,
	TRANSIENT_EFFECT_STAT_SPY,
	TRANSIENT_EFFECT_VANITY
}
