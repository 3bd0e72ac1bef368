package ata.helpfish;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.ui.HelpfishFragment;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Main Helpfish facade. Entry point for the library, that uses of this library should use. Before
 * any {@code Helpfish}-related call, it should be initialized via {@link #init(Context, String,
 * String, long, String)} method.
 * <p>
 * Once initialized, {@link #fragmentInstance()} and {@link #open(Context)} can be used to launch
 * the Helpfish UI widget. Keeping number of new messages up-to-date can be done either by
 * manually starting polling via {@link #startPolling(Object)} and making sure it's stopped when no
 * longer required via {@link #endPolling(Object)} either by adding a listener via {@link
 * #addOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener)} that will notify its
 * listeners each time it is needed.
 */
public class Helpfish {
  /**
   * Interval in milliseconds between polling requests. The default is 60,000 ms.
   */
  private static final long POLLING_INTERVAL = 60000L;
  /**
   * Authorization header key.
   */
  private static final String AUTH_HEADER_KEY = "Authorization";
  /**
   * Authorization header value prefix. "Session " followed by "{product_token}:{session_key}".
   */
  private static final String AUTH_HEADER_PREFIX = "Session ";
  /**
   * Product User ID header key.
   */
  private static final String PRODUCT_USER_ID_HEADER_KEY = "Product-User-Id";

  private static volatile boolean sInitialized;
  private static volatile Context sContext;
  private static volatile long sUserId;
  private static volatile HelpfishApi sApi;
  private static volatile OkHttpClient sHttpClient;
  private static volatile Handler sHandler;
  private static volatile Set<Object> sPollingTokens;
  private static volatile Set<OnNewMessagesNumberChangedListener> sListeners
      = new HashSet<>();
  private static volatile int sUnreadMessagesNumber;

  /**
   * Initializes Helpfish. Must be called to be able to use Helpfish library.
   *
   * @param context Application context.
   * @param apiBaseUrl API base url. Used as a base URL to build final URL for HTTP requests.
   * @param productToken Token that uniquely identifies a product that this service is meant for.
   * @param productUserId ID of a user that originated the request. Uniquely identifies user within
   *     a scope of a single product.
   * @param sessionKey Alphanumeric value that determines single user session. Can change with each
   *     new session, meaning that it cannot be used as a unique user identifier.
   */
  public static synchronized void init(@NonNull Context context, @NonNull String apiBaseUrl,
      @NonNull String productToken,
      long productUserId, @NonNull String sessionKey) {
    // Only the first call takes effect; later calls with a different token, user or session key
    // are ignored, so the headers built below keep the first call's values for the life of the
    // process.
    if (sInitialized) return;

    // The application context is kept in a static field, so an Activity passed here would
    // otherwise be retained for the life of the process.
    Context applicationContext = context.getApplicationContext();
    if (applicationContext != null) context = applicationContext;
    Helpfish.sContext = context;
    sUserId = productUserId;
    // Initialize HTTP and API clients
    sHttpClient = new OkHttpClient.Builder()
        .addInterceptor((chain) ->
            chain.proceed(chain.request().newBuilder()
                .addHeader(AUTH_HEADER_KEY, AUTH_HEADER_PREFIX + productToken + ':' + sessionKey)
                .addHeader(PRODUCT_USER_ID_HEADER_KEY, Long.toString(productUserId))
                .build()))
        .build();
    // Every request built from this interface goes through the interceptor above, so each one
    // carries the session and product-user-id headers.
    sApi = new Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(sHttpClient)
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(new Gson()))
        .build()
        .create(HelpfishApi.class);
    // Update product or user if necessary
    final boolean productUserIdChanged
        = productUserId != HelpfishSharedPreferences.getUserId(context);
    final boolean productTokenChanged
        = !productToken.equals(HelpfishSharedPreferences.getProductToken(context));
    // A change of user or of product token wipes the stored unread count and asks the service for
    // a full sync (the true flag), so data from the previous account is not shown as current.
    if (productUserIdChanged || productTokenChanged) {
      HelpfishSharedPreferences.updateUserId(context, productUserId);
      HelpfishSharedPreferences.updateProductToken(context, productToken);
      HelpfishSharedPreferences.updateNumberOfUnreadMessages(context, 0);
      HelpfishService.sync(context, true);
    } else {
      HelpfishService.sync(context, false);
    }
    // Initialize number of unread messages that has already been fetched
    notifyUnreadMessagesNumberChanged(HelpfishSharedPreferences.getNumberOfUnreadMessages(context));
    // Initialize polling tokens and handler
    Helpfish.sHandler = new Handler(Looper.getMainLooper());
    // Set last, just before the flag, so startPolling and endPolling, which return early until the
    // flag is set, never see a null set or handler.
    Helpfish.sPollingTokens = new HashSet<>();
    sInitialized = true;
  }

  /**
   * Starts an {@link android.app.Activity} that hosts Helpfish UI widget.
   */
  public static void open(@NonNull Context context) {
    checkWhetherInitialized();
    HelpfishService.sync(sContext, false);
    context.startActivity(new Intent(context, HelpfishActivity.class));
  }

  /**
   * Returns a new {@link HelpfishFragment} instance that can be added to any UI Helpfish
   * should appear in.
   */
  public static HelpfishFragment fragmentInstance() {
    checkWhetherInitialized();
    return new HelpfishFragment();
  }

  /**
   * Adds {@link OnNewMessagesNumberChangedListener} to a set of listeners that will be notified
   * whenever number of new messages changes.
   * <p>
   * {@code listener} is notified immediately after it has been added to set of listeners.
   */
  public static void addOnNewMessagesNumberChangedListener(
      @NonNull OnNewMessagesNumberChangedListener listener) {
    // Polling is keyed by the listener object itself, so each listener keeps polling alive until
    // it is removed.
    startPolling(listener);
    sListeners.add(listener);
    // The new listener is called at once with the cached count, before any new sync has finished.
    listener.onNewMessagesNumberChanged(sUnreadMessagesNumber);
  }

  /**
   * Removes {@link OnNewMessagesNumberChangedListener} from a set of listeners.
   */
  public static void removeOnNewMessagesNumberChangedListener(
      @NonNull OnNewMessagesNumberChangedListener listener) {
    endPolling(listener);
    sListeners.remove(listener);
  }

  /**
   * Returns a last known number of unread messages. The number is updated automatically while
   * polling runs, or manually during calls to {@link #forceSync()}).
   */
  public static int getUnreadMessagesNumber() {
    return sUnreadMessagesNumber;
  }

  /**
   * Enables polling with interval of 1 minute.
   * <p>
   * Once enabled, polling will be running automatically until all tokens passed to {@code
   * startPolling()} have been also passed to respective {@link #endPolling(Object)} calls.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  public static void startPolling(@NonNull Object token) {
    // A token that is already registered is ignored, so starting twice with the same token needs
    // only one endPolling call.
    if (!sInitialized || token == null || sPollingTokens.contains(token)) return;
    // The loop is posted only when the first token arrives; later tokens join the loop that is
    // already running instead of starting a second one.
    if (sPollingTokens.isEmpty()) {
      sHandler.post(new Runnable() {
        @Override public void run() {
          // The first sync runs as soon as the main looper handles the post, and each later one
          // 60,000 ms after the previous run, because the runnable posts itself again.
          forceSync();
          sHandler.postDelayed(this, POLLING_INTERVAL);
        }
      });
    }
    sPollingTokens.add(token);
  }

  /**
   * Disables polling that has been enabled for given {@code token}.
   * <p>
   * There must be exactly one {@code endPolling()} call with the same {@code token} for each
   * {@link #startPolling(Object)} call, otherwise it won't be stopped.
   */
  public static void endPolling(@NonNull Object token) {
    if (!sInitialized || token == null) return;
    sPollingTokens.remove(token);
    if (sPollingTokens.isEmpty()) {
      // Passing null removes every callback and message on this handler, which cancels the
      // self-reposting polling runnable. The handler is used only for polling here, so nothing
      // else is lost.
      sHandler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Forces synchronization of data between backend and Helpfish SQL storage.
   */
  public static void forceSync() {
    checkWhetherInitialized();
    HelpfishService.sync(sContext, false);
  }

  /**
   * Listeners are called on the caller's thread, and the set is a plain HashSet, so adding or
   * removing a listener during this loop can throw ConcurrentModificationException.
   */
  static void notifyUnreadMessagesNumberChanged(int unreadMessagesNumber) {
    sUnreadMessagesNumber = unreadMessagesNumber;
    for (OnNewMessagesNumberChangedListener listener : sListeners) {
      listener.onNewMessagesNumberChanged(sUnreadMessagesNumber);
    }
  }

  static boolean isInitialized() {
    return sInitialized;
  }

  static long getUserId() {
    return sUserId;
  }

  static HelpfishApi getApi() {
    return sApi;
  }

  static OkHttpClient getHttpClient() {
    return sHttpClient;
  }

  /**
   * Synchronized on the class, like init, so the check waits until a running init has finished.
   */
  private static synchronized void checkWhetherInitialized() {
    if (!sInitialized) {
      throw new IllegalStateException(
          "Helpfish has not been initialized yet, please call Helpfish.init()");
    }
  }

  private Helpfish() {
  }
}
