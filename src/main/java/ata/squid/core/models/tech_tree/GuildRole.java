/*
 * Serializable model of a role whose powers are a list of integer codes.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;

/**
 * A guild role and the powers it grants.
 */
public class GuildRole extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<Integer> powers;
}
