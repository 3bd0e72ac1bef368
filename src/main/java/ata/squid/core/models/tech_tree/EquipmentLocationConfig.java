package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;

public class EquipmentLocationConfig extends Model implements Serializable, Comparable<EquipmentLocationConfig> {
	/**
	 * The ID of the equipment location
	 */
	public int location;
	/**
	 * If applicable, a unit id of an item
	 * to place in this equipment location
	 * when a unit is initially rendered
	 * on the map
	 */
	public int defaultItemId;
	/**
	 * The x position for the center point
	 * of the item when rendered
	 */
	public int displayCenterX;
	/**
	 * The y position for the center point
	 * of the item when rendered
	 */
	public int displayCenterY;
	/**
	 * The width of the hit box
	 */
	public int tapAreaWidth;
	/**
	 * The height of the hit box
	 */
	public int tapAreaHeight;
	/**
	 * The x position of the tap area
	 */
	public int tapAreaX;
	/**
	 * The y position of the tap area
	 */
	public int tapAreaY;
	/**
	 * The id of this object
	 */
	public int id;
	/**
	 * The order to draw this equipment
	 * (lower means it will be drawn first i.e. back)
	 */
	public int zIndex;
	
	/**
	 * Orders by zIndex only, so drawing in ascending order puts lower values at the back. Two
	 * locations with the same zIndex compare as 0 even when their other fields differ, which is
	 * inconsistent with equals.
	 */
	@Override
	public int compareTo(EquipmentLocationConfig another) {
		return Integer.valueOf(this.zIndex).compareTo(another.zIndex);
	}
}
