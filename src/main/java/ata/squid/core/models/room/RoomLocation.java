/*
 * Serializable data model keyed by room number and location, with an active flag and the id of a
 * location config.
 */
package ata.squid.core.models.room;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * An equipment location of a room and the config that draws it.
 */
public class RoomLocation extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int roomNumber;
	public int location;
	public boolean active;
	public int equipmentLocationConfigId;
}
