/*
 * Base for models that keep a local cache flag and a snapshot hash alongside their JSON fields.
 */
package ata.core.meta;

/**
 * A model that is also cached in the local database; the hash taken when it was cached tells
 * whether the cached copy is still the same.
 */
public abstract class LocalModel extends Model {
	@NotJson
	public boolean cachedLocally;
	@NotJson
	public int cachedHash;

	/**
	 * A hash over the fields that are cached locally.
	 */
	public abstract int modelHashCode();
}
