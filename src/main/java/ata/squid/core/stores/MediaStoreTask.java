/*
 * Loads a bitmap for one URL off the main thread and hands it to an ImageView through callbacks.
 * doInBackground tries the shared in-memory LRU cache first, then a file in the app cache
 * directory, then an HTTP download with one shared client. Downloaded bytes are written to that
 * file on a worker pool and decoded into the memory cache. A per-URL lock runs loads of the same
 * URL one at a time, so a later task finds the earlier task's bitmap in memory instead of
 * downloading again. onPostExecute applies the bitmap only if the view's tag still names this URL.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.cache.LruBitmapCache;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.squid.kaw.R;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class MediaStoreTask extends AsyncTask<HttpUriRequest, Void, Bitmap> {
	private final String TAG = this.getClass().getCanonicalName();
	
	/**
	 * Shared by every task; the thread-safe connection manager allows up to 30 connections in
	 * total and 30 per host, with 20-second connect and read timeouts.
	 */
	private static final HttpClient defaultClient;
	static {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ConnManagerParams.setMaxTotalConnections(params, 30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        defaultClient = new DefaultHttpClient(cm, params);
	}
	
	private final ImageView imageView;
	private final LruBitmapCache<String> cache;
	private final String url;
	private final Context context;
	private final boolean background;
	private final MediaStore.ImageSetterCallbacks callbacks;
	
	/**
	 * Maps each URL to the object its loads lock on. Access is guarded by synchronizing on the map
	 * itself.
	 */
	private static Map<String, Object> loadLocking = new HashMap<String, Object>();
	
	public MediaStoreTask(ImageView imageView, LruBitmapCache<String> cache, String url, Context context, boolean background, MediaStore.ImageSetterCallbacks callbacks) {
		this.imageView = imageView;
		this.cache = cache;
		this.url = url;
		this.context = context;
		this.background = background;
		this.callbacks = callbacks;
	}
	
	/**
	 * Uses default decode options. Undecodable bytes give null, and an OutOfMemoryError shows a
	 * toast and also gives null, so callers check only for null.
	 */
	private Bitmap decodeBitmapWithOptions(byte[] bytes) {
		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (OutOfMemoryError e) {
			displayOOM();
		}
		
		return result;
	}
	
	private void displayOOM() {
		// The toast is posted to the main looper because this runs on the background thread.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, ActivityUtils.tr(R.string.error_out_of_mem_image), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Reads until end of stream. On an IOException it returns null, so a partly read result is
	 * never returned.
	 */
	private byte[] readBytes(InputStream inputStream) {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024 * 16;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		while (true) {
			try {
				// A read may fill less than the buffer, so only the first len bytes are copied; -1
				// marks end of stream.
				int len = inputStream.read(buffer, 0, bufferSize);
				if (len == -1) {
					break;
				}
				byteBuffer.write(buffer, 0, len);
			} catch (IOException e) {
				DebugLog.e(TAG, "IOException: " + e.getMessage());
				return null;
			}
		}
		try {
			byteBuffer.flush();
		} catch (IOException e) {
			DebugLog.e(TAG, "IOException: " + e.getMessage());
		}
		
		return byteBuffer.toByteArray();
	}

	@Override
	protected Bitmap doInBackground(HttpUriRequest... uris) {
		// One lock object per url so the same image is not loaded twice at once
		Object urlLock;
		// The map is locked only while finding or creating this URL's lock, so loads of different
		// URLs never wait on each other here.
		synchronized (loadLocking) {
			if (!loadLocking.containsKey(this.url)) {
				urlLock = new Object();
				loadLocking.put(this.url, urlLock);
			} else {
				urlLock = loadLocking.get(this.url);
			}
		}
		
		// Held for the whole load. A second task for the same URL blocks here until the first
		// finishes, then returns the bitmap the first one cached.
		synchronized (urlLock) {
			Bitmap result = null;
	
			// The cache is shared by tasks on several threads, so each access is synchronized on
			// it.
			synchronized (cache) {
				if (cache.get(this.url) != null) {
					result = cache.get(this.url);
					return result;
				}
			}
			
			try {
			    // The disk file is named by the decimal hashCode of the URL, for example "-12345",
			    // so it is the same on every run for the same URL.
			    File file = new File(context.getCacheDir(), "" + this.url.hashCode());
			    boolean exists = (file.exists());

			    if (exists) {
			    	try {
			    		InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(context.getCacheDir(), "" + this.url.hashCode())));
			    		byte[] bytes = readBytes(inputStream);
			    		try {
			    			inputStream.close();
			    		} catch (IOException e) {
			    			DebugLog.e(TAG, "IOException: " + e.getMessage());
			    		}
			    		
			    		if (bytes != null) {
			    			result = decodeBitmapWithOptions(bytes);
			    		} else {
			    			// If the cached file cannot be read, the load ends with null and does
			    			// not try the network.
			    			return null;
			    		}
			    		
						if (result != null) {
							synchronized (cache) {
								cache.put(this.url, result);
							}
						}
						
						// A decode failure on the cached file falls back to the network.
						if (result != null) {
							return result;
						}
					} catch (FileNotFoundException e) {
						DebugLog.e(TAG, "FileNotFoundException: " + e.getMessage());
					}
			    }
			} catch (OutOfMemoryError e) {
				// Running out of memory while loading from the disk cache ends the load with null.
				DebugLog.e("Ran out of memory loading from cache: " + this.url, e);
				return null;
			}
			
			ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
				@Override
				public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					StatusLine statusLine = response.getStatusLine();
					// Any status other than 200 gives null bytes, so nothing is written to disk or
					// decoded and the task returns null.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						InputStream inputStream = response.getEntity().getContent();
						byte[] bytes = readBytes(inputStream);
						return bytes;
					} else {
						return null;
					}
				}
	
			};
			
			byte[] bytes = null;
			try {
				// Network errors, including timeouts, are logged and leave bytes null.
				bytes = FirebasePerfHttpClient.execute(defaultClient, uris[0], responseHandler);
			} catch (IOException e) {
				DebugLog.e(TAG, "IOException: " + e.getMessage());
			}
	
			if (bytes != null) {
				// save to cache
				try {
					final byte[] finalBitmap = bytes;
					// The disk write runs on the worker pool while this thread decodes the same
					// bytes. If the pool rejects the task, only disk caching is skipped.
					ATAApplication.WORKERS.execute(new Runnable() {
						public void run() {
							try (FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getCacheDir(), "" + MediaStoreTask.this.url.hashCode()))) {
								fileOutputStream.write(finalBitmap);
							} catch (FileNotFoundException e) {
								DebugLog.e(TAG, e.getMessage());
							} catch (IOException e) {
								DebugLog.e(TAG, e.getMessage());
							}
						}
					});
				} catch (RejectedExecutionException e) {
					DebugLog.e(TAG, "RejectedExecutionException: " + e.getMessage());
				}
			}
			
			if (bytes != null) {
				result = decodeBitmapWithOptions(bytes);
			
				if (result != null) {
					synchronized (cache) {
						// Putting the bitmap in memory before the URL lock is released lets any
						// task waiting on that lock find it.
						cache.put(this.url, result);
					}
				}
			}
			
			return result;
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// The tag checked depends on background. If the view has since been given another URL,
			// the bitmap is not applied, but it stays in the memory cache.
			if (!background && this.url.equals(imageView.getTag(R.string.MEDIASTORE_URL))) {
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result);
				callbacks.setImage(imageView, drawable);
			} else if (background && this.url.equals(imageView.getTag(R.string.MEDIASTORE_BG_URL))) {
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result);
				callbacks.setBackground(imageView, drawable);
			}
		}
	}
}
