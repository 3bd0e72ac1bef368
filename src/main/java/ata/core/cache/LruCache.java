/*
 * Exposes the androidx LruCache in this package with only its maxSize constructor.
 */
package ata.core.cache;

/**
 * A cache that keeps its entries up to maxSize (counted by {@link #sizeOf}), dropping the least
 * recently used first.
 */
public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {
	public LruCache(int maxSize) {
		super(maxSize);
	}
}
