/*
 * Sends form-encoded or JSON requests through Apache HttpClient and hands each result to a
 * Callback, either as parsed JSON or as a raw stream. The public performRemoteCall,
 * performJSONRemoteCall and performBinaryRemoteCall overloads replace null arguments and turn the
 * parameters into an HTTP entity. The JSON overloads also add a user-agent header. Path, entity
 * and headers then travel together in RemoteTaskParams. With async set, a task is started on the
 * thread pool from the main looper; otherwise a delegate runs doWork and onPostExecute on the
 * caller's thread. Each instance lazily builds two shared HttpClients with certificate pins, gzip
 * decoding and a retry handler.
 */
package ata.core.clients;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.io.CharStreams;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class RemoteClient implements Client {
	public enum Method {
		GET, POST
	}

	protected static final String TAG = RemoteClient.class.getSimpleName();
	/**
	 * Computed once when the class loads, so it reflects the default locale at that moment, and
	 * every request reuses the same value.
	 */
	private static String acceptLanguageHeader = getAcceptLanguageHeader();
	/**
	 * True by default; when false, a call runs the request and invokes the callback on the calling
	 * thread before it returns.
	 */
	protected boolean async = true;
	ConnectivityManager connectionManager;
	private DefaultHttpClient developmentHttpClient;

	private HttpClient productionHttpClient;
	protected int port;
	protected final String scheme;
	protected final String serverURL;
    final Method method;
    /**
     * Hex strings passed to PinningSSLSocketFactory for both the production client and the
     * development client.
     */
    private static final String[] PRODUCTION_PINS = new String[]{
            "4684a3eb3b017b7ed863ee36affd91c3bf82cd211b11bc533148f8eaea3effc5",
            "1182c6415560758e8174f2bf24fd72cf2e0196b2c8ebe54f3e036f8770b4a3ae",
            "09ED6E991FC3273D8FEA317D339C02041861973549CFA6E1558F411F11211AA3",
            "973A41276FFD01E027A2AAD49E34C37846D3E976FF6A620B6712E33832041AA6",
            "91B45FD047E5477642806D93B76E76DD308A202C754D94633733409577AF9713",
            "CB35EEA6B78CEFD67E7DC7FE6FA3B38DFD601D903FA29266B34C839411541C8C",
            "0687260331a72403d909f105e69bcf0d32e1bd2493ffc6d9206d11bcd6770739",
            "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6",
            "6d99fb265eb1c5b3744765fcbc648f3cd8e1bffafdc4c2f99b9d47cf7ff1c24f",
            "69729b8e15a86efc177a57afb7171dfc64add28c2fca8cf1507e34453ccb1470",
            "8b05b68cc659e5ed0fcb38f2c942fbfd200e6f2ff9f85d63c6994ef5e0b02701",
            "67add1166b020ae61b8f5fc96813c04c2aa589960796865572a3c7e737613dfd",
            "1a07529a8b3f01d231dfad2abdf71899200bb65cd7e03c59fa82272533355b74",
            "9d7c3f1aa6ad2b2ec0d5cf1e246f8d9ae6cbc9fd0755ad37bb974b1f2fb603f3",
            "591e9ce6c863d3a079e9fabe1478c7339a26b21269dde795211361024ae31a44",
            "131fce7784016899a5a00203a9efc80f18ebbd75580717edc1553580930836ec",
            "d3b128216a843f8ef1321501f5df52a5df52939ee2c19297712cd3de4d419354",
            "24d45aa9b8d6053d281f3842c8cc0c6c1af7ccdfd42dd5c12f6a74fa9323f7a2",
    };

	/**
	 * GZIP response decoder
	 */
	private static HttpResponseInterceptor gzipDecoder = new HttpResponseInterceptor() {
		// Wrapping happens only for a gzip element in Content-Encoding, matched
		// case-insensitively; the first match ends the loop. A missing entity, a missing header or
		// any other encoding leaves the response unchanged.
		public void process(final HttpResponse response, final HttpContext context) throws HttpException,
				IOException {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return;
			}
			Header ceheader = entity.getContentEncoding();
			if (ceheader != null) {
				HeaderElement codecs[] = ceheader.getElements();
				for (HeaderElement codec : codecs) {
					if (codec.getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GZIPDecompressingEntity(entity));
						return;
					}
				}
			}
		}
	};

    /**
     * Looked up by exact class, so a subclass of one of these exceptions does not count as
     * retryable; such a failure is still retried when the request was never fully sent.
     */
    private static final HashSet<Class> RETRYABLE_EXCEPTIONS = new HashSet<Class>();

    static {
        RETRYABLE_EXCEPTIONS.add(NoHttpResponseException.class);
        RETRYABLE_EXCEPTIONS.add(UnknownHostException.class);
        RETRYABLE_EXCEPTIONS.add(SocketException.class);
    }

	/**
	 * Retry handling
	 */
	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {

		    Boolean b = ((Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT));

			boolean sent = (b != null && b.booleanValue());

			// HttpClient counts executions from 1, so retrying stops once the fifth execution has
			// failed. Before that, a listed exception is retried even after the request was sent,
			// and any exception is retried while the request has not been sent.
			if (executionCount < 5 && (RETRYABLE_EXCEPTIONS.contains(exception.getClass()) || !sent)) {
				return true;
			}
			return false;
		}
	};

    /**
	 * A constructor taking the server host name and port.
	 * 
	 * @param URL
	 * @param port
	 */
	public RemoteClient(final String URL, final int port) {
        // Defaults to the https scheme and the POST method.
        this(URL, port, Method.POST);
    }
	
	/**
	 * Example: language en with country GB gives en-GB, while an empty country gives just en.
	 */
	private static String getAcceptLanguageHeader() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		
		if (country != null && !country.isEmpty()) {
			return String.format(Locale.US, "%s-%s", language, country);
		} else {
			return language;
		}
	}

    /**
     * Headers are added, never replaced, so a caller entry named Accept or Accept-Encoding
     * produces a second header of that name next to the default.
     */
    public void addHeadersToRequest(HttpUriRequest request, Map<String, String> additionalHeaders) {

		// Without a header map nothing is added, not even the defaults.
		if (additionalHeaders == null) return;

		// The default content type is for forms; a content type provided by the caller is kept.
		if (!additionalHeaders.containsKey("Content-Type")) {
			// The containsKey check above is case-sensitive, so a caller key spelled content-type
			// does not stop this form default from being added.
			request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		}

        request.addHeader("Accept", "application/json");
        request.addHeader("Accept-Encoding", "gzip");
        request.addHeader("Accept-Language", acceptLanguageHeader);

		if (additionalHeaders.size() > 0) {
			for (String key : additionalHeaders.keySet()) {
                request.addHeader(key, additionalHeaders.get(key));
			}
		}
	}

	/**
	 * The port is always written explicitly, and a slash is placed between the port and path; a
	 * null path yields only that slash after the port.
	 */
	public String assembleCompleteURL(final String path) {
		return String.format(Locale.US, "%s://%s:%d%s", scheme, serverURL, port, path != null ? String.format(Locale.US, "/%s",
				path) : "/");
	}

	/**
	 * Async calls to the API are done async by default. If you'd like to change
	 * it use this setter to set async to false.
	 * 
	 * @param setAsync
	 */
	public void setAsync(final Boolean setAsync) {
		async = setAsync;
	}

	/**
	 * Convert params Bundle to UrlEncodedFormEntity
	 * 
	 * @param params
	 * @return entity to send with the request
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings("unchecked")
	protected UrlEncodedFormEntity convertParams(Bundle params) throws UnsupportedEncodingException {
		UrlEncodedFormEntity entity = null;
		if (params == null)
			params = Bundle.EMPTY;

		// convert params to name/value pairs; list values become repeated keys
		ArrayList<NameValuePair> nvparams = new ArrayList<NameValuePair>();
		// A null value becomes a pair with a null value, and a List adds one pair per element
		// under the same key, so tag with [a, b] encodes as tag=a&tag=b; any other value uses its
		// toString().
		for (String key : params.keySet()) {
			if (params.get(key) == null)
				nvparams.add(new BasicNameValuePair(key, null));
			else if (params.get(key) instanceof List) {
				List<Object> innerParams = (List<Object>) params.get(key);
				for (Object obj : innerParams) {
					nvparams.add(new BasicNameValuePair(key, obj.toString()));
				}
			} else
				nvparams.add(new BasicNameValuePair(key, params.get(key).toString()));
		}

		// Names and values are percent-encoded as UTF-8.
		entity = new UrlEncodedFormEntity(nvparams, HTTP.UTF_8);

		try {
			// Reading the content for the log does not use up the entity, because a form entity is
			// backed by a string and can be read again when sent.
			DebugLog.v(TAG, "Params are: " + CharStreams.toString(new InputStreamReader(entity.getContent())));
		} catch (IOException e) {
			DebugLog.v(TAG, "FAILED TO PRINT PARAMS");
		}

		return entity;
	}

	/**
	 * A lazy way to hold one instance of the http client and always return it
	 * to the caller.
	 * 
	 * @param port
	 * @return
	 */
	public synchronized HttpClient getDevelopmentInstance(final Context context, final int port) {
		
		// Built once per RemoteClient under the instance lock. The port argument only matters on
		// that first call; later calls return the same client whatever port they pass.
		if (developmentHttpClient == null) {
			SSLSocketFactory socketFactory;
			try {
				// Any failure here leaves developmentHttpClient null and surfaces as an unchecked
				// RuntimeException, so the next call tries again.
				socketFactory = PinningSSLSocketFactory.getInsecure(serverURL, context, PRODUCTION_PINS);
			} catch (Exception exception) {
					throw new RuntimeException(exception);
			}
			developmentHttpClient = setupHttpClient(socketFactory, port);
			
			developmentHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
					URI result = super.getLocationURI(response, context);
					// Example: a redirect to a host starting with squid., with path /a and query
					// x=1, is sent to media. followed by serverURL over http on port 80, keeping
					// the path, query, fragment and user info.
					if (result.getHost().startsWith("squid.")) {
						// Redirects to a squid host are rewritten to the equivalent media server.
						try {
							result = new URI("http", result.getUserInfo(), "media." + serverURL, 80, result.getPath(),
									result.getQuery(), result.getFragment());
						} catch (URISyntaxException e) {
							// A rewritten URI that cannot be built aborts the redirect as a
							// ProtocolException.
							throw new ProtocolException(e.getMessage(), e);
						}
					}
					return result;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					// Deciding whether to redirect is left to the default handler; only the target
					// above is rewritten.
					return super.isRedirectRequested(response, context);
				}
			});
		}

		return developmentHttpClient;
	}

	/**
	 * A lazy way to hold one instance of the http client and always return it
	 * to the caller.
	 * 
	 * @param port
	 * @return
	 */
	public synchronized HttpClient getProductionInstance(final Context context, final int port) {
		// Uses the same lazy, synchronized scheme as the development client, but takes
		// PinningSSLSocketFactory.getDefault and has no redirect rewriting; the port again counts
		// only on the first call.
		if (productionHttpClient == null) {
            SSLSocketFactory socketFactory;
            try {
                socketFactory = PinningSSLSocketFactory.getDefault(serverURL, context, PRODUCTION_PINS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            productionHttpClient = setupHttpClient(socketFactory, port);
		}

		return productionHttpClient;

	}
	
	public void performBinaryRemoteCall(final String path, final Callback<InputStream> callback) {
	    // The casts select the Bundle overload, sending no parameters and no extra headers.
	    performBinaryRemoteCall(path, (Bundle) null, (Map<String, String>) null, callback);
	}
	
	public void performJSONRemoteCall(String path, Map<String, String> header, Map<String, ?> params,
			final Callback<JSONObject> callback) {

		if (header == null)
			header = new HashMap<String, String>();

		// The last dot-separated part of the package name prefixes the agent; for example, package
		// a.b.shop gives shopdroid/ followed by Utility.getAppVersion().
		List<String> packageParts = Arrays.asList(ATAApplication.sharedApplication.getPackageName().split("\\."));
		header.put("user-agent", String.format(Locale.US, "%sdroid/%s", packageParts.get(packageParts.size() - 1), Utility.getAppVersion()));
		// This is put after the caller's entries, so it overrides any Content-Type the caller gave
		// and stops addHeadersToRequest from adding the form default; a non-null caller map is
		// modified in place.
		header.put("Content-Type", "application/json");
		// Gson renames fields of serialised objects to lower case with underscores, so a field
		// userId becomes user_id; a null params serialises to the text null.
		String paramsJSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.create().toJson(params);

		StringEntity entity;
		try {
			entity = new StringEntity(paramsJSON, HTTP.UTF_8);
		} catch (UnsupportedCharsetException exception) {
			// With no callback, the failure goes unreported.
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", exception));
			}
			return;
		}
		performRemoteCall(path, entity, header, callback);
	}

	public void performRemoteCall(final String path, final Callback<JSONObject> callback) {
		// The casts pick the Bundle overload with no parameters and no extra headers.
		performRemoteCall(path, (Bundle) null, (Map<String, String>) null, callback);
	}

	/**
	 * Performs a remote call. Path is mandatory; the rest are optional and
	 * will be sent if not null.
	 * 
	 * @param path
	 * @param params
	 * @param callback
	 */
	public void performBinaryRemoteCall(String path, Bundle params, final Callback<InputStream> callback) {
		performBinaryRemoteCall(path, params, null, callback);
	}

	/**
	 * Performs a remote call. Path is mandatory; the rest are optional and
	 * will be sent if not null.
	 * 
	 * @param path
	 * @param params
	 * @param callback
	 */
	public void performRemoteCall(String path, Bundle params, final Callback<JSONObject> callback) {
		performRemoteCall(path, params, null, callback);
	}
	
	public RemoteClient(final String URL, final int port, Method method) {
        // Defaults to the https scheme.
        this("https", URL, port, method);
    }

	public RemoteClient(String scheme, final String URL, final int port, Method method) {
        this.scheme = scheme;
		serverURL = URL;
		this.port = port;
        this.method = method;
		// Requires ATAApplication.sharedApplication to be set before any RemoteClient is
		// constructed.
		connectionManager = (ConnectivityManager) ATAApplication.sharedApplication
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void performBinaryRemoteCall(String path, Bundle params, Map<String, String> headers,
			final Callback<InputStream> callback) {
		UrlEncodedFormEntity entity = null;
		try {
			// Unlike performRemoteCall, this binary path adds no user-agent header.
			entity = convertParams(params);
		} catch (UnsupportedEncodingException exception) {
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", exception));
			}
			return;
		}
		performBinaryRemoteCall(path, entity, headers, callback);
	}

    public void performRemoteCall(String path, Bundle params, Map<String, String> headers,
			final Callback<JSONObject> callback) {
		// A caller-supplied map is modified in place and receives the user-agent entry.
		if (headers == null)
			headers = new HashMap<String, String>();
		
		List<String> packageParts = Arrays.asList(ATAApplication.sharedApplication.getPackageName().split("\\."));
		String version = Utility.getAppVersion();
        headers.put("user-agent", String.format(Locale.US, "%sdroid/%s", packageParts.get(packageParts.size() - 1), version));

		UrlEncodedFormEntity entity = null;
		try {
			entity = convertParams(params);
		} catch (UnsupportedEncodingException exception) {
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", exception));
			}
			return;
		}
		performRemoteCall(path, entity, headers, callback);
	}

	protected void performBinaryRemoteCall(final String path, final UrlEncodedFormEntity entity,
			final Map<String, String> headers, final Callback<InputStream> callback) {
		// Just a tiny little wrapper class to keep all the params together.
		final RemoteTaskParams params = new RemoteTaskParams();
		params.path = path;
		params.entity = entity;
		params.headers = headers;

		// The task is started from a Runnable posted to the main looper, so this method returns
		// before the request begins, whichever thread calls it.
		if (async) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						// When the thread pool rejects the task, the callback receives a Failure
						// instead of a result.
						new BinaryRemoteClientTask(ATAApplication.sharedApplication, callback, RemoteClient.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
					} catch (RejectedExecutionException e) {
						// Too busy to start the task: report the failure to the caller
						callback.onFailure(new Failure("Too busy to complete more requests", e));
					}
				}
			});
		} else {
			RemoteClientDelegate<InputStream> delegate = new BinaryRemoteClientDelegate(ATAApplication.sharedApplication,
					callback, this);
			// The request runs on the calling thread, and the callback fires before this method
			// returns.
			delegate.onPostExecute(delegate.doWork(params));
		}
	}

	protected void performRemoteCall(final String path, final HttpEntity entity, final Map<String, String> headers,
			final Callback<JSONObject> callback) {
		// Just a tiny little wrapper class to keep all the params together.
		final RemoteTaskParams params = new RemoteTaskParams();
		params.path = path;
		params.entity = entity;
		params.headers = headers;

		// Dispatch works as in performBinaryRemoteCall, with JsonRemoteClientTask and
		// JsonRemoteClientDelegate producing a JSONObject.
		if (async) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						new JsonRemoteClientTask(ATAApplication.sharedApplication, callback, RemoteClient.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
					} catch (RejectedExecutionException e) {
						// Too busy to start the task: report the failure to the caller
						callback.onFailure(new Failure("Too busy to complete more requests", e));
					}
				}
			});
		} else {
			RemoteClientDelegate<JSONObject> delegate = new JsonRemoteClientDelegate(ATAApplication.sharedApplication,
					callback, this);
			delegate.onPostExecute(delegate.doWork(params));
		}
	}

	/**
	 * Plain http is always bound to port 80; only https uses the given port and the supplied
	 * socket factory. The pool allows 30 connections in total and 30 per route, with 20-second
	 * connect and read timeouts and stale checking off. Connections go through
	 * RemoteClientConnectionManager, responses pass the gzip interceptor and I/O failures go to
	 * the retry handler.
	 */
	public DefaultHttpClient setupHttpClient(SSLSocketFactory socketFactory, int port) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", socketFactory, port));

		// HTTP Params
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		ClientConnectionManager manager = new RemoteClientConnectionManager(params, schemeRegistry);

		DefaultHttpClient result = new DefaultHttpClient(manager, params);
		result.addResponseInterceptor(gzipDecoder);
		result.setHttpRequestRetryHandler(retryHandler);
		return result;
	}

	/**
	 * A generic callback. The user of the class will create this and override
	 * onSuccess and onFailure. No need to sync things by using temporary values
	 * to hold data between threads anymore, just do it in onSuccess or
	 * onFailure.
	 */
	public static interface Callback<E> {

		/**
		 * A callback method that receives the result if the call was
		 * successful.
		 * 
		 * @param result
		 *            the cast server parsed response
         *
         * @throws FriendlyException
         * If a local error occurred in parsing or interpreting the result
		 */
		void onSuccess(E result) throws FriendlyException;

		/**
		 * Callback called on failure
		 *
		 * @param f
		 */
		void onFailure(Failure f);
	}

    /**
     * A callback that gives access to the raw response stream received from the server.
     */
    public static interface ProcessingCallback<E> extends Callback<E> {
        /**
         * Receives the raw response body stream.
         */
        void process(InputStream input) throws IOException;
    }

	/**
	 * This class is used to represent an expected failure that is not an error
	 * but just an edge case that we should be mindful of
     *
     * @see FriendlyException
	 */
    public static class Failure {
		public final CharSequence friendlyMessage;
		public final Throwable reason;

		public Failure(CharSequence friendlyMessage) {
            this.friendlyMessage = friendlyMessage;
            this.reason = null;
        }

        public Failure(CharSequence friendlyMessage, Throwable reason) {
            this.friendlyMessage = friendlyMessage;
            this.reason = reason;
        }

        /**
         * The reason is kept as the cause, so makeException here and FriendlyException.makeFailure
         * convert between the two forms without losing the message.
         */
        public FriendlyException makeException() {
            return new FriendlyException(friendlyMessage, reason);
        }

        @Override
        public String toString() {
            return "Failure{" +
                    "friendlyMessage=" + friendlyMessage +
                    ", reason=" + reason +
                    '}';
        }

        public static Failure coerce(Object result) {
            // Anything that is not a Failure, null included, becomes a generic Failure with the
            // ErrorMessage.UNKNOWN text and no reason.
            if (result != null && result instanceof Failure) return (Failure) result;
            else return new Failure(ErrorMessage.UNKNOWN.getMessage());
        }
	}

	/**
	 * A failure reported by the server, with its response and status code
	 */
	public static class ServerFailure extends Failure {
		public final JSONObject response;
        public final int statusCode;

		/**
		 * Leaves response as an empty JSONObject and statusCode as 0.
		 */
		public ServerFailure(CharSequence serverMessage) {
			super(serverMessage);
			response = new JSONObject();
            statusCode = 0;
		}

        public ServerFailure(CharSequence serverMessage, JSONObject response, int statusCode) {
            // Only the message reaches Failure, so reason is always null for a server failure.
            super(serverMessage);
            this.response = response;
            this.statusCode = statusCode;
        }
    }

    /**
     * A normal 'Failure' when converted to an Exception
     *
     * @see Failure
     */
    public static class FriendlyException extends Exception {

        public final CharSequence friendlyMessage;
        private static final long serialVersionUID = 2L;

        public FriendlyException(CharSequence friendlyMessage, Throwable reason) {
            // friendlyMessage must not be null, because toString() is called on it.
            super(friendlyMessage.toString(), reason);
            this.friendlyMessage = friendlyMessage;
        }

        public FriendlyException(CharSequence friendlyMessage) {
            super(friendlyMessage.toString());
            this.friendlyMessage = friendlyMessage;
        }

        public Failure makeFailure() {
            // This exception itself becomes the reason of the new Failure.
            return new Failure(friendlyMessage, this);
        }
    }
}
