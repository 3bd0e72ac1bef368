/*
 * Weighs each bitmap by getByteCount, so a maxSizeBytes of 4194304 holds bitmaps totalling at most
 * that many bytes.
 */
package ata.core.cache;

import android.graphics.Bitmap;

/**
 * A bitmap memory cache whose size is counted in bytes.
 */
public class LruBitmapCache<K> extends LruCache<K, Bitmap> {
	public LruBitmapCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(K key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
