/*
 * Serializable link between a hook and the unit it hands out, with the interval between hand-outs.
 */
package ata.squid.core.models.incrementer;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * A unit that a hook hands out every interval seconds.
 */
public class IncrementerItem extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int hookId;
	public int unitId;
	public int interval;
}
