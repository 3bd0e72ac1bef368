package ata.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ata.core.cache.LruBitmapCache;
import ata.core.cache.LruCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Key feature of this class is caching.
 *
 */
public class ImageLoadingUtils {
    /**
     * This is called when loading is complete.
     */
    public interface OnLoadedListener {
        void onLoaded();
    }

    private static final String TAG = "ImageLoadingUtils";
    private static final int DEFAULT_SIZE = 4 * 1024 * 1024;
    /**
     * Every access to this map goes through the class lock.
     */
    private static final Map<Long, LruBitmapCache<String>> CACHES = new HashMap<Long, LruBitmapCache<String>>();

    private ImageLoadingUtils() { }

    /**
     * Will create cache with default max size
     *
     * @return id of the new cache
     */
    public synchronized static long createCache() {
        return createCache(DEFAULT_SIZE);
    }

    /**
     * Will create cache with provided size
     *
     * @param size
     *            - max size of the cache
     * @return id of the new cache
     */
    public synchronized static long createCache(int size) {
        final Random random = new Random();
        long id;
        // Ids are random rather than sequential; the loop redraws until the id is not already in
        // use.
        do {
            id = random.nextLong();
        }while(CACHES.containsKey(id));
        Log.w(TAG, "createCache, id=" + id);
        CACHES.put(id, new LruBitmapCache<String>(size));
        return id;
    }

    /**
     * Will remove cache with provided key.
     * If there is no cache for given key - will just exit
     * @param id
     *            - id of the cache to remove
     */
    public synchronized static void removeCache(final long id) {
        Log.w(TAG, "removeCache, id=" + id);
        final LruCache<String, Bitmap> cache = CACHES.get(id);
        if (cache == null) {
            return;
        }
        // Evicting before removal empties the cache even though callers may still hold it from an
        // earlier lookup.
        cache.evictAll();
        CACHES.remove(id);
    }

    /**
     * This method will make sure that view is still referenced and also it's
     * last path is still the same.
     *
     * @param viewRef
     *            - reference to the target view
     * @param path
     *            - path the view is expected to be tagged with
     * @return true if the view is still present and tagged with the path
     */
    private static boolean validateViewRef(WeakReference<ImageView> viewRef, String path) {
        final ImageView view = viewRef.get();
        if (view == null) {
            return false;
        }
        final Object tag = view.getTag();
        if (!path.equals(tag)) {
            return false;
        }
        return true;
    }

    /**
     * This will load image to assigned imageView. If image is found in cache -
     * it will be loaded immediately and no new request will happen. If cache
     * entry is not found - path will be requested and asynchronously loaded. In
     * case if the same imageView is used multiple times to load an image -
     * result of a previous request would be ignored (for cases then newer request
     * returned faster then older one).
     *
     * @param imageView
     *            - target where image will be loaded into
     * @param path
     *            - path that will be requested from client
     * @param client
     *            - client that will be requested from if value is not present
     *            in cache
     * @param cacheId
     *            - id of cache in which image loader should search for cache
     *            entry and also where the value will be placed
     */
    public static void loadImage(final ImageView imageView, final String path, final Client client, final long cacheId) {
        loadImage(imageView, path, client, cacheId, null);
    }


    /**
     * This will load image to assigned imageView. If image is found in cache -
     * it will be loaded immediately and no new request will happen. If cache
     * entry is not found - path will be requested and asynchronously loaded. In
     * case if the same imageView is used multiple times to load an image -
     * result of a previous request would be ignored (for cases then newer request
     * returned faster then older one).
     *
     * @param imageView
     *            - target where image will be loaded into
     * @param path
     *            - path that will be requested from client
     * @param client
     *            - client that will be requested from if value is not present
     *            in cache
     * @param cacheId
     *            - id of cache in which image loader should search for cache
     *            entry and also where the value will be placed
     * @param listener
     *            - will be notified when image appears on screen
     */
    public static void loadImage(final ImageView imageView, final String path, final Client client, final long cacheId,
                                 final OnLoadedListener listener)
    {
        Log.d(TAG, "loadImage, path=" + path);
        LruBitmapCache<String> cache;
        synchronized (ImageLoadingUtils.class) {
            cache = CACHES.get(cacheId);
        }
        // An unknown or removed cache id makes the call do nothing, with no request and no
        // listener call.
        if (cache == null) {
            return;
        }
        final Bitmap cached = cache.get(path);
        // if this path was already loaded - we can load it synchronously
        if (cached != null) {
            Log.d(TAG, "Cache hit, path=" + path);
            // A hit also updates the view tag, so a request still in flight for an older path on
            // this view no longer validates and cannot overwrite this image.
            imageView.setTag(path);
            imageView.setImageBitmap(cached);
            if (listener != null) {
                listener.onLoaded();
            }
            return;
        }
        // The tag marks the latest path asked for this view; validateViewRef compares against it
        // to drop results of older requests that finish late.
        imageView.setTag(path);
        // A weak reference lets the view be collected while the request or decoding is still
        // running.
        final WeakReference<ImageView> viewRef = new WeakReference<>(imageView);
        // Failures are ignored, so the view keeps whatever it showed before and the listener is
        // never called.
        client.performBinaryRemoteCall(path, new RemoteClient.Callback<InputStream>() {
            @Override
            public void onSuccess(final InputStream result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "Stream loaded, path=" + path);
                // if view is not valid anymore - this means that it was
                // probably scrolled off the screen and there is no point to do
                // anything here anymore
                if (!validateViewRef(viewRef, path)) {
                    return;
                }
                Log.d(TAG, "Start decoding, path=" + path);
                //noinspection unchecked
                new AsyncTask<InputStream, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(InputStream... params) {
                        Log.d(TAG, "Decoding..., path=" + path);

                        final Bitmap bm = BitmapFactory.decodeStream(params[0]);

                        return bm;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        Log.d(TAG, "Image is ready, path=" + path);
                        if (bitmap == null) {
                            return;
                        }
                        LruBitmapCache<String> cache2;
                        synchronized (ImageLoadingUtils.class) {
                            // The cache is looked up again because it may have been removed while
                            // decoding ran.
                            cache2 = CACHES.get(cacheId);
                        }
                        if (cache2 != null) {
                            // The bitmap is cached even when the view is no longer waiting for it,
                            // so a later request for the same path is a hit.
                            cache2.put(path, bitmap);
                        }
                        // The view is checked a second time because it may have been reused or
                        // collected during decoding.
                        if (!validateViewRef(viewRef, path)) {
                            return;
                        }
                        viewRef.get().setImageBitmap(bitmap);
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                }.execute(result);
            }

            @Override
            public void onFailure(final RemoteClient.Failure error) {
            }



        });
    }
}
