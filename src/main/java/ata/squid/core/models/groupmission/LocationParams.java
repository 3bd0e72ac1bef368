/*
 * Serializable model with no fields of its own, so only the behaviour it inherits from Model
 * applies.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * The properties of a target meter; none of them is read.
 */
public class LocationParams extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
}
