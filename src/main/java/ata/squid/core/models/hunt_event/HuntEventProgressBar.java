/*
 * Hunt event progress bar that holds its checkpoint counts.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;

import java.util.List;

public class HuntEventProgressBar extends Model {
	// item counts at which the bar shows a mark
	public List<Integer> checkPoints;
}
