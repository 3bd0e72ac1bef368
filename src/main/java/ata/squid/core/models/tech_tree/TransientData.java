/*
 * Immutable value of a transient effect: its TransientType, a chance and an amount, all set once
 * in the constructor.
 */
package ata.squid.core.models.tech_tree;

import java.io.Serializable;

/**
 * An effect that happens with a chance and has an amount (e.g. a balance loss multiplier).
 */
public final class TransientData implements Serializable {
	private static final long serialVersionUID = 1L;

	public final TransientType type;
	public final double chance;
	public final double amount;

	public TransientData(TransientType type, double chance, double amount) {
		this.type = type;
		this.chance = chance;
		this.amount = amount;
	}
}
