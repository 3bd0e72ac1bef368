/*
 * Data model of a bundle; pointsCost and BundleItem.itemId are boxed, so they can be null where an
 * int could not.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

import java.util.List;

/**
 * A pack of items sold for points.
 */
public class Bundle extends Model {
	public int id;
	public String name;
	public String description;
	public Long pointsCost;
	public boolean containsProAvatar;
	public List<BundleItem> content;

	public static class BundleItem extends Model {
		public Integer itemId;
		public int count;
	}
}
