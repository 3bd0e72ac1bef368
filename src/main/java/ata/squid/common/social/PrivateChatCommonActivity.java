/*
 * Shows and drives a one-to-one private message conversation, with typing status and in-chat trade
 * offers. onCreate adds a headless TradingCommonFragment and a layout listener that measures the
 * soft keyboard; onLogin then reads the intent, loads the message history from the local database
 * and wires the text entry. Each history change goes through historyChanged to layOutChat, which
 * rebuilds the flat chatLayout list of CellInfo rows. The subclass-supplied PrivateChatAdapter
 * renders those rows by index. Store updates, the scroll position and the text watchers feed
 * status changes, older-history reads and deferred database writes back into the same history
 * object.
 */
package ata.squid.common.social;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.common.TokenAutoCompleteTextView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.FeedbackCommonActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.trade.TradingCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.PrivateChatUserStatus;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.social.PrivateMessageHistory;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.trade.Trade;
import ata.squid.core.models.trade.TradeItem;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.core.models.user.Profile;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the row adapter through makePrivateChatAdapter. The activity is its own
 * TextWatcher, which only toggles the send button, and its own scroll listener, which pages in
 * older history when the loading header reaches the top.
 */
public abstract class PrivateChatCommonActivity extends BaseActivity implements TextWatcher, AbsListView.OnScrollListener {

    /**
     * The intent extra keys below are written by chat() and read back in onLogin. The four avatar
     * extras are written together or not at all, and onLogin tests only EXTRA_OTHER_AVATAR_ID to
     * decide whether they are present.
     */
    public static final String EXTRA_USER_ID = "user_id";

    public static final String EXTRA_USERNAME = "username";

    public static final String EXTRA_OTHER_AVATAR_TYPE = "avatar_type";

    public static final String EXTRA_OTHER_AVATAR_ID = "avatar_id";

    public static final String EXTRA_OTHER_CLASS_ID = "class_id";

    public static final String EXTRA_OTHER_SUPERPOWER_EXPIRE_DATE = "superpower_expire_date";

    public static final String INITIAL_MESSAGE = "initial_message";

    static final String TAG = "PrivateChatActivity";

    /**
     * updateCharsLeft shows the counter only when fewer than this many characters remain. With a
     * limit of 500 and 420 typed, 80 remain and the counter appears; with 300 typed, 200 remain
     * and it stays hidden.
     */
    static final int SHOW_CHARS_LEFT_UNDER = 100;

    /**
     * This value is used in seconds in two places. It is added to Utility.getLocalTime() to space
     * typing notifications, and it is multiplied by 1000 to give the idleTask delay in
     * milliseconds.
     */
    static final int INTERVAL_BETWEEN_TYPING_STATUS_UPDATE = 20;
    
    /**
     * This tag lets getTradingFragment find the fragment again after the activity is recreated, so
     * onCreate does not add a second one.
     */
    private static final String TRADING_FRAGMENT_TAG = TradingCommonFragment.class.getSimpleName();

    /**
     * Set in onCreateContextMenu from the long-pressed row and read in onContextItemSelected. It
     * is null when the tag did not map to a message in history.idMap.
     */
    PrivateMessage copyMessage;

    protected int otherUserId;

    protected String otherUsername;

    protected PlayerAvatar otherAvatar;

    /**
     * Loaded once per login as the placeholder for otherUserId. Every observer, the adapter and
     * the deferred writer work on this same instance, and HistoryWriteRunnable and
     * onCreateContextMenu lock on it.
     */
    protected PrivateMessageHistory history;

    /**
     * Local time, in the same units as Utility.getLocalTime(), before which another typing
     * notification is suppressed. Setting it to now minus one lets the next keystroke notify at
     * once.
     */
    protected int nextStatusUpdate;

    /**
     * Flattens the avatar into four primitive extras, which onLogin rebuilds into a PlayerAvatar.
     * A null avatar or a null initialMessage leaves its extras out, so onLogin falls back to
     * loading the profile or to an empty entry.
     */
    public static Intent chat(int otherUserId, String username, PlayerAvatar avatar, String initialMessage) {
        Intent intent = ActivityUtils.appIntent(PrivateChatCommonActivity.class);
        intent.putExtra(EXTRA_USER_ID, otherUserId);
        intent.putExtra(EXTRA_USERNAME, username);
        if (initialMessage != null) {
            intent.putExtra(INITIAL_MESSAGE, initialMessage);
        }
        if (avatar != null) {
            intent.putExtra(EXTRA_OTHER_AVATAR_TYPE, avatar.avatarType);
            intent.putExtra(EXTRA_OTHER_AVATAR_ID, avatar.avatarId);
            intent.putExtra(EXTRA_OTHER_CLASS_ID, avatar.classId);
            intent.putExtra(EXTRA_OTHER_SUPERPOWER_EXPIRE_DATE, avatar.superpowerExpireDate);
        }
        return intent;
    }

    /**
     * Set when showKeyboardReplacement is called before the keyboard height is known. The layout
     * listener clears it and retries once a height has been measured.
     */
    private boolean openingKeyboardReplacement;
    protected View keyboardReplacement;
    private boolean keyboardVisible;
    /**
     * Difference in pixels between the first measured visible height and a later, smaller one.
     * onSaveInstanceState keeps it so a recreated activity can open the replacement panel without
     * measuring again.
     */
    protected int keyboardHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View rootView = getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The visible display frame shrinks while the soft keyboard is up. With a first
                // height of 1800 and a later height of 1100, keyboardVisible becomes true and
                // keyboardHeight becomes 700.
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int height = rect.height();
                // The first layout fixes the reference height. A keyboard already open at that
                // moment would make that reference too small, as the trailing comment notes.
                if (fullScreenHeight == 0) {
                    fullScreenHeight = height; // makes assumption that keyboard is
                    // hidden on first layout as most devices
                    // would
                }
                keyboardVisible = height < fullScreenHeight;
                if (keyboardVisible) {
                    keyboardHeight = fullScreenHeight - height;
                    // removeOnGlobalLayoutListener exists only from API 16. Once a height is known
                    // on those versions the listener is removed, and keyboardVisible keeps the
                    // last value it set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Completes a replacement request made while the height was still unknown; see
                    // showKeyboardReplacement.
                    if (openingKeyboardReplacement) {
                        openingKeyboardReplacement = false;
                        showKeyboardReplacement();
                    }
                }
            }
        });

        // A fragment restored by the FragmentManager is found by tag and reused. Only a first
        // start adds one. executePendingTransactions attaches it right away, so the
        // getTradingFragment call at the end of onLogin finds it.
        if (getTradingFragment() == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            tradingFragment = createTradingFragment();
            getSupportFragmentManager().beginTransaction().add(tradingFragment, TRADING_FRAGMENT_TAG)
                    .commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onLogin() throws ModelException {
        // The entry starts in chat mode. The second text watcher sends typed text to the trading
        // fragment's filter only while this flag is true.
        trading = false;

        setContentViewWithActionBarShell(R.layout.private_chat);
        chatList.setOnScrollListener(this);

        Intent intent = getIntent();

        // A missing user id reads as 0 and closes the activity before any views are wired.
        otherUserId = intent.getIntExtra(EXTRA_USER_ID, 0);
        if (otherUserId == 0) {
            finish();
            return;
        }
        otherUsername = intent.getStringExtra(EXTRA_USERNAME);
        setTitle(otherUsername);

        // Avatar extras from chat() are used directly. Otherwise the profile is observed so
        // profileLoaded can fill otherAvatar, and it is applied at once when the profile is
        // already presentable. The adapter is still null at this point, which is why profileLoaded
        // checks it.
        if (intent.hasExtra(EXTRA_OTHER_AVATAR_ID)) {
            otherAvatar = new PlayerAvatar(intent.getIntExtra(EXTRA_OTHER_AVATAR_TYPE, 0),
                    intent.getIntExtra(EXTRA_OTHER_AVATAR_ID, 0), intent.getIntExtra(EXTRA_OTHER_CLASS_ID, 0),
                    intent.getLongExtra(EXTRA_OTHER_SUPERPOWER_EXPIRE_DATE, 0));

        } else if (otherUserId != -1) {
            Profile profile = Profile.get(Profile.class, otherUserId);
            observe(profile, profileLoaded);
            if (profile.isPresentable())
                profileLoaded.onUpdate(profile);
        }

        // The adapter has to exist before historyChanged.onUpdate runs, because layOutChatHistory
        // calls adapter.notifyDataSetObservers on any non-empty history.
        history = PrivateMessageHistory.getPlaceholder(PrivateMessageHistory.class, otherUserId);
        adapter = makePrivateChatAdapter();
        observe(history, historyChanged);
        historyChanged.onUpdate(history, null);

        observe(core.socialStore, socialStoreChanged);
        // readHistory with false asks for the recent history. Its result arrives through
        // historyChanged, and that first callback sets off pollForNewMessages. Without a database
        // the chat still opens, but with no local history and an alert dialog offering a store
        // page.
        db = core.privateChatManager.getDbConnection();
        if (db != null) {
            db.readHistory(history, false);
        } else {
            ActivityUtils.showAlertDialog(PrivateChatCommonActivity.this,
                                          "There was an issue reading PM history on your device. Please re-install this app.",
                                          new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  startActivity(new Intent(Intent.ACTION_VIEW,
                                                                           Uri.parse("market://details?id=ata.squid.kaw")));
                                              }
                                          });
        }

        // Negative ids get a read-only view: the send panel is hidden and the soft keyboard is
        // kept closed, and none of the entry wiring below runs.
        if (otherUserId < 0) {
            sendPanel.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            sendPanel.setVisibility(View.VISIBLE);

            if (intent.hasExtra(INITIAL_MESSAGE)) {
                chatEntry.setText(intent.getStringExtra(INITIAL_MESSAGE));
            }

            // Uses the same "chatEntry" key that onPause passes to saveEditTextState.
            loadEditTextState(chatEntry, "chatEntry");

            // Called by hand before the watcher is registered, so the send button matches any
            // prefilled or restored text.
            afterTextChanged(chatEntry.getText());
            chatEntry.addTextChangedListener(this);
            chatEntry.requestFocus();
            // Android input filters act only on later edits. Text already placed by the intent or
            // the restored state is not cut to the length limit here.
            chatEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.private_chat_message_max_length)), Emoji.emojiInputFilterIfNeeded});
            // The IME Done action sends the message, just as the send button does.
            chatEntry.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PrivateChatCommonActivity.this.sendChatMessage();
                    return true;
                }
                return false;
            });

            // In chat mode this second watcher publishes typing status and updates the character
            // counter; in trading mode it forwards the text to the trading fragment's filter. The
            // activity's own watcher still toggles the send button in both modes.
            chatEntry.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (!PrivateChatCommonActivity.this.trading) {

                        final int currentTime = Utility.getLocalTime();

                        if (PrivateChatCommonActivity.this.core.subscriptionManager != null
                                && PrivateChatCommonActivity.this.core.subscriptionManager.isActive()) {
                            // Clearing the entry sends status 0 and opens the window, so the next
                            // keystroke notifies at once. While typing, status 2 goes out only
                            // once the window has passed. With nextStatusUpdate at 99, a keystroke
                            // at 100 sends and moves it to 120; a keystroke at 110 sends nothing
                            // and moves it to 130.
                            if (s.length() == 0) {
                                PrivateChatCommonActivity.this.core.subscriptionManager
                                        .notifyPrivateChatStatus(otherUserId, 0);
                                nextStatusUpdate = currentTime - 1;
                            } else {
                                if (currentTime > nextStatusUpdate) {
                                    PrivateChatCommonActivity.this.core.subscriptionManager
                                            .notifyPrivateChatStatus(otherUserId, 2);
                                }
                                nextStatusUpdate = currentTime + INTERVAL_BETWEEN_TYPING_STATUS_UPDATE;
                            }
                        }

                        // Every edit restarts the idle timer, so idleTask fires 20 000 ms after
                        // the last change, not 20 s after the first one.
                        futureHandler.removeCallbacks(idleTask);
                        futureHandler.postDelayed(idleTask, INTERVAL_BETWEEN_TYPING_STATUS_UPDATE * 1000);

                        updateCharsLeft(s.toString());
                    } else {
                        PrivateChatCommonActivity.this.tradingFragment.filter(s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // needed when implements TextWatcher
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // needed when implements TextWatcher
                }
            });
        }

        // Runs for read-only chats too, so the counter's visibility is set even when the entry was
        // never wired.
        updateCharsLeft(chatEntry.getText().toString());

        // Subscribes to the other user's status, which arrives later as
        // private_chat_status_changed updates in socialStoreChanged. onPause unsubscribes.
        SquidApplication googlePlayApplication = SquidApplication.sharedApplication;
        if (googlePlayApplication.subscriptionManager != null && googlePlayApplication.subscriptionManager.isActive()) {
            googlePlayApplication.subscriptionManager.subscribePrivateChatStatus(otherUserId);
        }
        
        // Depends on onCreate or onRestoreInstanceState having set up the trading fragment.
        getTradingFragment().onActivityLoggedIn();
    }
    
    protected abstract PrivateChatAdapter makePrivateChatAdapter();
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Zero means the height was never measured, so nothing is stored and the next start
        // measures again.
        if (keyboardHeight > 0) {
            outState.putInt("keyboard_height", keyboardHeight);
        }

        // The fragment reference is saved before super so onRestoreInstanceState can assign
        // tradingFragment directly.
        if (getTradingFragment() != null) {
            getSupportFragmentManager().putFragment(outState, "trade_fragment", getTradingFragment());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("keyboard_height")) {
            keyboardHeight = savedInstanceState.getInt("keyboard_height");
        }

        if (savedInstanceState.containsKey("trade_fragment")) {
            tradingFragment = (TradingCommonFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "trade_fragment");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void updateCharsLeft(String s) {
        // The limit comes from the same integer resource as the LengthFilter, so the counter and
        // the filter agree. The result can go negative only if text longer than the limit was
        // placed before the filter was set.
        int charsLeftNumber = getResources().getInteger(R.integer.private_chat_message_max_length) - s.length();
        if (charsLeftNumber < SHOW_CHARS_LEFT_UNDER) {
            charsLeft.setVisibility(View.VISIBLE);
            charsLeft.setText(getResources().getString(R.string.private_chat_characters_left, charsLeftNumber));
        } else {
            charsLeft.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Zero until the first global layout records the visible height. The layout listener compares
     * every later height against it.
     */
    private int fullScreenHeight;

    @Injector.InjectView(R.id.private_chat_list_view)
    protected ModelListView chatList;
    
    @Injector.InjectView(R.id.private_chat_send_panel)
    ViewGroup sendPanel;
    
    @Injector.InjectView(R.id.private_chat_send_button)
    View sendButton;
    
    @Injector.InjectView(R.id.private_chat_chars_left)
    TextView charsLeft;

    @Injector.InjectView(R.id.private_chat_entry)
    protected TokenAutoCompleteTextView chatEntry;
    /**
     * Replaces the avatar with the profile's avatar and redraws the list so the left-side avatars
     * refresh. The null check covers the call made from onLogin before the adapter exists.
     */
    private BaseObserves<Profile> profileLoaded = new BaseObserves<Profile>() {
        public void onUpdate(Profile profile, Object extra) {
            otherAvatar = profile.getPlayerAvatar();
            if (adapter != null)
                adapter.notifyDataSetObservers();
        }
    };
    
    protected PrivateChatAdapter adapter;
    
    /**
     * The flat row model shown by the list. layOutChat clears and refills it, and the adapter
     * reads it by position, so its order is the on-screen order.
     */
    protected final List<CellInfo> chatLayout = new ArrayList<PrivateChatCommonActivity.CellInfo>();

    View chatHeaderView = null;

    /**
     * The loading header is added only for histories longer than this. Shorter conversations never
     * reach the onScroll branch that reads older history, because that branch needs the header as
     * the first row.
     */
    protected static final int CHAT_HEADER_THRESHOLD = 20;

    /**
     * One list row. The meaning of value depends on type: a message id for message and trade rows,
     * the group start for a group header, and 0 for the loading header. The adapter uses value as
     * the row id and type as the view type.
     */
    public static class CellInfo {
        static final int TYPE_MESSAGE = 0;
        static final int TYPE_GROUP_HEADER = 1;
        static final int TYPE_LOADING_HEADER = 2;

        static final int TYPE_TRADE_UPDATE_LOADING = 3;
        static final int TYPE_TRADE_UPDATE_ITEMS = 4;
        static final int TYPE_TRADE_UPDATE_CONCLUSION = 5;

        final public int type;
        public final boolean omitUsername;
        public final long value;

        public static CellInfo loadingHeader() {
            return new CellInfo(TYPE_LOADING_HEADER, 0, false);
        }

        static CellInfo groupHeader(long groupStart) {
            return new CellInfo(TYPE_GROUP_HEADER, groupStart, false);
        }

        static CellInfo message(long msgId, boolean omitUsername) {
            return new CellInfo(TYPE_MESSAGE, msgId, omitUsername);
        }

        static CellInfo tradeUpdateLoading(long msgId) {
            return new CellInfo(TYPE_TRADE_UPDATE_LOADING, msgId, false);
        }

        static CellInfo tradeUpdateItems(long msgId, boolean omitUsername) {
            return new CellInfo(TYPE_TRADE_UPDATE_ITEMS, msgId, omitUsername);
        }

        static CellInfo tradeUpdateConclusion(long msgId) {
            return new CellInfo(TYPE_TRADE_UPDATE_CONCLUSION, msgId, false);
        }

        public CellInfo(int type, long value, boolean omitUsername) {
            this.type = type;
            this.value = value;
            this.omitUsername = omitUsername;
        }
    }
    
    /**
     * Shared by the message, trade-items and trade-conclusion layouts. Each builder fills only the
     * fields its layout has, so the others stay null; this is why avatarRight is null-checked
     * before use.
     */
    public static class ChatViewHolder extends ViewHolder {
        public View background;
        public View bubbleContainer;
        public ImageView avatarLeft;
        public TextView username;
        public ImageView avatarRight;
        public TextView text;
        public TextView text2;
        public TextView text3;
        public TextView text4;
        public ImageView icon;
        public View cancelButton;
        public ImageView arrowLeft;
        public ImageView arrowRight;
        public RecyclerView recyclerView;
        public RecyclerView recyclerView2;
        public ImageView image;
        public RecyclerView gridView;
        public View buttonsContainer;
    }
    

    /** how long a history write is deferred before it goes to the database */
    protected static final int WRITE_HISTORY_DEFERRAL_SECONDS = 5;

    /** The client's connection to the local message database. */
    PrivateChatManager.DbConnection db;

    /**
     * true if we have never obtained information from the cache. The cache operates in a background thread and does not complete by the time
     * the observe() call completes; thus this variable guarantees that we read any new messages that arrive while the initial read is
     * ongoing.
     */
    boolean initialCacheLoad = true;

    /**
     * true if all of our history has been read from the database. A scroll to the top of the listview will not trigger reads from the
     * database if this is true.
     */
    boolean allHistoryRead = false;



    /**
     * Runs on each change to the history. It updates the loading-header state, rebuilds the rows
     * and picks the scroll behaviour, then either starts the first poll for new messages or
     * schedules a database write.
     */
    ObserverActivity.Observes<PrivateMessageHistory> historyChanged =
            new BaseActivity.BaseObserves<PrivateMessageHistory>() {
                @Override
                public void onUpdate(PrivateMessageHistory model, Object updateData) {
                    // first, initialize the flags relevant to scrolling behavior
                    boolean pastHistory = false;
                    // A HistoryReadInfo update comes from a database read. A read of past history
                    // that added nothing means the start has been reached: paging stops, the
                    // scroll listener is removed and the header switches to its no-more state.
                    if (updateData != null && updateData instanceof PrivateChatManager.HistoryReadInfo) {
                        PrivateChatManager.HistoryReadInfo hri = (PrivateChatManager.HistoryReadInfo) updateData;
                        pastHistory = hri.pastHistory;
                        DebugLog.d(TAG, String.format("Obtained %s messages from cache.", hri.messagesAdded));
                        if (hri.pastHistory && hri.messagesAdded == 0) {
                            // we were reading past history but there were no messages
                            PrivateChatCommonActivity.this.allHistoryRead = true;
                            chatList.setOnScrollListener(null);
                            if (PrivateChatCommonActivity.this.chatHeaderView != null) {
                                PrivateChatCommonActivity.this
                                        .disclaimAllHistoryRead(PrivateChatCommonActivity.this.chatHeaderView);
                            }
                        }
                    }

                    // now, refresh the list
                    PrivateChatCommonActivity.this.chatList.update(model);
                    // After a read of older history, transcript mode is turned off so rows added
                    // at the top do not jump the list to the bottom. Any other update keeps it
                    // pinned to the newest message.
                    if (model.isPresentable()) {
                        if (pastHistory) {
                            PrivateChatCommonActivity.this.chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                            PrivateChatCommonActivity.this.layOutChat();
                        } else {
                            PrivateChatCommonActivity.this.chatList
                                    .setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            PrivateChatCommonActivity.this.layOutChat();
                        }
                    }

                    // The first callback after observe polls for messages that arrived while the
                    // initial read ran. Later callbacks schedule a write only when the model is
                    // marked dirty.
                    if (PrivateChatCommonActivity.this.db != null) {
                        if (PrivateChatCommonActivity.this.initialCacheLoad) {
                            // make a note that we've loaded the cache at least once
                            // ensure we have the newest messages
                            PrivateChatCommonActivity.this.initialCacheLoad = false;
                            PrivateChatCommonActivity.this.db.pollForNewMessages(model);
                        } else if (model.dirty) {
                            PrivateChatCommonActivity.this.deferHistoryWrite();
                        }
                    }
                }
            };

    /**
     * Handles three kinds of store update: a status map, which updates the title; a recent_history
     * JSON for this chat, which is loaded and marked as read; and anything else, which falls
     * through to a poll when unread counts are positive.
     */
    ObserverActivity.Observes<SocialStore> socialStoreChanged = new BaseActivity.BaseObserves<SocialStore>() {
        @SuppressWarnings("unchecked")
        public void onUpdate(SocialStore model, Object updateData) {
            if (updateData instanceof HashMap) {
                HashMap<String, Object> update = (HashMap<String, Object>) updateData;
                if (update.containsKey("private_chat_status_changed")) {
                    HashMap<Integer, PrivateChatUserStatus> statusUpdate =
                            (HashMap<Integer, PrivateChatUserStatus>) update
                                    .get("private_chat_status_changed");
                    // A status map that lacks this user, or an action bar that is still null,
                    // falls through to the unread poll at the end.
                    if (statusUpdate.containsKey(otherUserId) && actionBar != null) {
                        PrivateChatUserStatus otherUserStatus = statusUpdate.get(otherUserId);
                        // Status 2 shows the typing string, 1 the idle string and 0 the unknown
                        // string. Any other value clears the title status. These are the values
                        // this activity itself sends in notifyPrivateChatStatus.
                        if (otherUserStatus.status == 2) {
                            actionBar.setTitleStatus(getString(R.string.private_chat_status_typing));
                        } else if (otherUserStatus.status == 1) {
                            actionBar.setTitleStatus(getString(R.string.private_chat_status_idle));
                        } else if (otherUserStatus.status == 0) {
                            actionBar.setTitleStatus(getString(R.string.private_chat_status_unknown));
                        } else {
                            actionBar.setTitleStatus(null);
                        }
                        return;
                    }
                } else if (update.containsKey("recent_history")) {
                    JSONObject newRecentHistoryJSON = (JSONObject) update.get("recent_history");

                    try {
                        // Recent history for a different conversation is ignored. A JSON object
                        // without other_user_id is only logged.
                        if (newRecentHistoryJSON.getInt("other_user_id") != otherUserId) {
                            return;
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        return;
                    }

                    try {
                        history.loadFromJSON(newRecentHistoryJSON);
                        ArrayList<Integer> historyList = new ArrayList<Integer>();
                        historyList.add(history.getId());
                        // Marks this history as read on the server with a one-element id list. A
                        // failure is logged and does not roll back the loaded messages.
                        core.privateChatManager.markPrivateMessagesAsRead(historyList, new RemoteClient.Callback<Void>() {
                            @Override
                            public void onSuccess(Void unused) throws RemoteClient.FriendlyException {
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                DebugLog.e("PrivateChatCommonActivity.markPrivateMessagesAsRead failed");
                            }
                        });
                        return;
                    } catch (ModelException exception) {
                        exception.printStackTrace();
                        return;
                    }
                }

            }


            /*
             * if we have unread messages and are unable to tell which history is changing, we can poll and see if there's anything new in our
             * database.
             */
            boolean hasUnreadInfo = 0 < model.messageUnreadCount || 0 < model.prevMessageUnreadCount;
            // Reached when the update is not a HashMap or did not return early above. The poll
            // reads the database for this history only if the store reports unread messages.
            if (hasUnreadInfo && PrivateChatCommonActivity.this.db != null) {
                PrivateChatCommonActivity.this.db.pollForNewMessages(history);
            }
        }
    };

    /**
     * Fires after 20 s without edits and sends status 1. It then reopens the typing window so the
     * next keystroke reports status 2 at once.
     */
    Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            if (PrivateChatCommonActivity.this.core.subscriptionManager != null
                    && PrivateChatCommonActivity.this.core.subscriptionManager.isActive()) {
                PrivateChatCommonActivity.this.core.subscriptionManager.notifyPrivateChatStatus(otherUserId, 1);
                nextStatusUpdate = Utility.getLocalTime() - 1;
            }

        }
    };

    /**
     * Created while the activity is constructed on the main thread, so the idle task and the
     * deferred write both run on that thread.
     */
    final Handler futureHandler = new Handler();

    /**
     * Writes the whole history under its lock, the same lock onCreateContextMenu holds for its
     * lookup. It then clears futureWrite so the next change can schedule a new write.
     */
    class HistoryWriteRunnable implements Runnable {
        public void run() {
            DebugLog.d(TAG, "Submitting deferred write");
            synchronized (history) {
                // (so long as the database is available)
                if (db != null) {
                    db.writeHistory(history);
                }
            }
            futureWrite = null;
        }
    }

    /**
     * Non-null while a write is queued on futureHandler. deferHistoryWrite uses it to fold several
     * changes into one write.
     */
    HistoryWriteRunnable futureWrite = null;

    /**
     * Schedules a write of the history to the database after a short delay, unless a write is already pending.
     */
    synchronized void deferHistoryWrite() {
        // Changes at 0 s, 2 s and 4 s produce a single write at about 5 s, because only the first
        // call posts a runnable. postDelayed returns false when the handler's looper is exiting.
        if (futureWrite == null) {
            futureWrite = new HistoryWriteRunnable();
            if (!futureHandler.postDelayed(futureWrite, WRITE_HISTORY_DEFERRAL_SECONDS * 1000)) {
                // the handler could not take the write; nothing is pending anymore
                futureWrite = null;
            }
        }
    }

    @Override
    public void onPause() {
        // Reports status 0 and stops following the other user's status when the screen pauses.
        SquidApplication googlePlayApplication = SquidApplication.sharedApplication;
        if (googlePlayApplication.subscriptionManager != null && googlePlayApplication.subscriptionManager.isActive()) {
            googlePlayApplication.subscriptionManager.notifyPrivateChatStatus(otherUserId, 0);
            googlePlayApplication.subscriptionManager.unsubscribePrivateChatStatus(otherUserId);
        }

        // Only writable chats have a wired entry whose draft is worth saving; negative ids are
        // read-only.
        if (otherUserId >= 0) {
            saveEditTextState(chatEntry, "chatEntry");
        }
        super.onPause();
    }

    @Override
    protected void setupActionBarActions(ActionBar actionBar) {

    }

    /**
     * With no messages, setupEmptyMessage puts up the empty-state adapter and chatLayout is left
     * as it was. Otherwise the rows are rebuilt header first, so the loading header stays at
     * position 0, which onScroll checks.
     */
    public void layOutChat() {
        if (!setupEmptyMessage()) {
            // no history to show
            return;
        }
        chatLayout.clear();
        layOutChatHeader();
        layOutChatHistory();
    }

    public void layOutChatHeader() {
        // The header is added only for histories longer than CHAT_HEADER_THRESHOLD.
        if (history.history.size() > PrivateChatCommonActivity.CHAT_HEADER_THRESHOLD) {
            chatLayout.add(CellInfo.loadingHeader());
        }
    }

    /**
     * Adds a group header whenever groupStart changes, and hides the username on rows from the
     * same sender as the row before. For own messages A and B in group g1, then another user's C
     * in g1 and D in g2, the rows are: header g1, A shown, B omitted, C shown, header g2, D shown.
     */
    public void layOutChatHistory() {
        long lastSendDate = -1;
        int lastUserId = 0;
        for (PrivateMessage message : history.history) {
            if (message.groupStart != lastSendDate) { // new date! date header
                lastSendDate = message.groupStart;
                chatLayout.add(CellInfo.groupHeader(message.groupStart));
                // Resetting the last sender after a header makes the first row under each header
                // show its username.
                lastUserId = 0;
            }
            int uid = message.ownMessage ? ownUserId : message.otherUserId;
            boolean omitUsername = lastUserId == uid;

            // Type 4 messages become trade rows. With no trade loaded yet the row is a loading
            // row; with update status 1 or 4 it shows items; any other status gives a conclusion
            // row. Loading and conclusion rows reset the sender, so the next message shows its
            // avatar.
            if (message.type == 4) {
                TradeUpdate tradeUpdate = getTradeUpdate(message.getTradeUpdateId());
                Trade trade = null;
                if (tradeUpdate != null)
                    trade = getTrade(tradeUpdate.tradeId);
                if (trade == null) {
                    chatLayout.add(CellInfo.tradeUpdateLoading(message.msgId));
                    lastUserId = 0;
                } else if (tradeUpdate.newStatus == 1 || tradeUpdate.newStatus == 4) {
                    chatLayout.add(CellInfo.tradeUpdateItems(message.msgId, omitUsername));
                    lastUserId = uid;
                } else {
                    chatLayout.add(CellInfo.tradeUpdateConclusion(message.msgId));
                    lastUserId = 0;
                }
            } else {
                chatLayout.add(CellInfo.message(message.msgId, omitUsername));
                if (message.type == 7 || message.type == 6 || message.type == 11) {
                    // these message types break a run of consecutive messages
                    uid = -1;
                }
                lastUserId = uid;
            }
        }

        // The ListView re-reads the count and the rows only when the adapter notifies its
        // observers.
        adapter.notifyDataSetObservers();
    }

    /**
     * @return true if there is history to show
     */
    protected boolean setupEmptyMessage() {
        // Switching adapters only when the current one is the wrong kind keeps the scroll position
        // across updates. An empty chat lists from the top; a non-empty one stacks from the bottom
        // so it opens at the newest message.
        ListAdapter adapter = chatList.getAdapter();
        if (history.history.isEmpty()) {
            if (adapter == null || !(adapter instanceof NoResultsAdapter)) {
                chatList.setAdapter(new NoResultsAdapter(PrivateChatCommonActivity.this, ActivityUtils
                        .tr(R.string.private_chat_empty)));
            }
            chatList.setStackFromBottom(false);
            return false;
        } else {
            if (adapter != this.adapter) {
                chatList.setStackFromBottom(true);
                chatList.setAdapter(this.adapter);
            }
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This watcher only enables the send button when there is text. Status and the counter are
        // handled by the anonymous watcher set in onLogin.
        sendButton.setEnabled(s.length() != 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Older history is requested when row 0 is visible and is the loading header, unless a
        // past-history read is already running. The result returns through historyChanged with
        // pastHistory set.
        if (visibleItemCount > 0 && firstVisibleItem == 0) {
            Object firstItem = view.getItemAtPosition(0);
            if (firstItem instanceof CellInfo && ((CellInfo) firstItem).type == CellInfo.TYPE_LOADING_HEADER) {
                if (PrivateChatCommonActivity.this.db != null
                        && !PrivateChatCommonActivity.this.db.currentlyReadingPastHistory) {
                    DebugLog.d(TAG, "History requery activated");
                    db.readHistory(history, true);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // we don't care about this event
    }

    /**
     * Changes the header's text to the no-more message and hides its spinner. Each view is
     * null-checked, so header layouts without those ids are left unchanged.
     */
    public void disclaimAllHistoryRead(View headerView) {
        View v = headerView.findViewById(R.id.pm_loading_message);
        if (v != null) {
            TextView loadingMessage = (TextView) v;
            loadingMessage.setText(R.string.private_chat_no_more);
        }

        v = headerView.findViewById(R.id.pm_loading_progress_bar);
        if (v != null)
            v.setVisibility(View.GONE);
    }
    
    /**
     * Takes a View so it matches the signature that a layout onClick attribute needs.
     */
    public void sendChat(View view) {
        sendChatMessage();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only text message views offer a copy option.
        if (v.findViewById(R.id.pm_text) != null) {
            Long key = (Long) v.getTag();
            synchronized (history) {
                copyMessage = history.idMap.get(key);
            }
            if (key != null && (key instanceof Long))
                menu.add(0, 0, 0, R.string.private_chat_copy_title);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item is recognised by its title, not by its id, which is 0. With no message found, a
        // toast reports that the copy failed.
        if (item.getTitle().toString().equals(ActivityUtils.tr(R.string.private_chat_copy_title).toString())) {
            if (copyMessage != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(copyMessage.text);
            } else {
                ActivityUtils.makeToast(this, R.string.private_chat_copy_fail, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Empty text is ignored. The result can hold more than one message, and each is added to the
     * history before a single deferred write is scheduled. The entry is cleared only inside
     * onResult.
     */
    protected void sendChatMessage() {
        final String textBody = chatEntry.getText().toString();
        if (chatEntry.getText().toString().equals(""))
            return;

        core.privateChatManager.sendPrivateMessage(history.getId(), textBody,
                new ProgressCallback<ImmutableList<PrivateMessage>>(ActivityUtils.tr(R.string.private_chat_sending)) {
                    @Override
                    protected void onResult(ImmutableList<PrivateMessage> messages) {
                        for (PrivateMessage message : messages) {
                            // adorn the history with our new message
                            history.addSentMessage(message);
                        }
                        // schedule a database write
                        deferHistoryWrite();
                        chatEntry.setText("");
                    }
                });
    }

    public void goFeedback(View v) {
        FeedbackCommonActivity.start(this);
    }
    
    
    protected void showKeyboard() {
        chatEntry.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though it was not opened by a direct touch on the
        // field.
        mgr.showSoftInput(chatEntry, InputMethodManager.SHOW_FORCED);
    }

    protected void hideKeyboard() {
        // Hiding needs a window token from a focused view, so with nothing focused the call does
        // nothing.
        View v = getCurrentFocus();
        if (v == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Must be called once the layout is set. Until then keyboardReplacement is null and show, hide
     * and toggle all do nothing.
     */
    public void setKeyboardReplacementId(int id) {
        keyboardReplacement = findViewById(id);
    }

    public void showKeyboardReplacement() {
        if (keyboardReplacement == null) {
            return;
        }
        // With a known height, any open keyboard is closed and the panel takes its place. Without
        // one, the keyboard is opened first so the layout listener can measure it, and that
        // listener calls back here.
        if (keyboardHeight > 0) {
            if (keyboardVisible) {
                hideKeyboard();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            keyboardReplacement.setVisibility(View.VISIBLE);
            onKeyboardReplacementOpened();
        } else {
            openingKeyboardReplacement = true;
            showKeyboard();
        }
    }

    public void hideKeyboardReplacement() {
        if (keyboardReplacement == null) {
            return;
        }
        // Hiding the panel also sets ADJUST_RESIZE and tells the trading fragment through
        // onKeyboardReplacementClosed.
        keyboardReplacement.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        onKeyboardReplacementClosed();
    }

    public void toggleKeyboardReplacement() {
        if (isKeyboardReplacementVisible()) {
            hideKeyboardReplacement();
        } else {
            showKeyboardReplacement();
        }
    }

    private boolean isKeyboardReplacementVisible() {
        return keyboardReplacement != null && keyboardReplacement.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open replacement panel and leaves the activity open.
        if (isKeyboardReplacementVisible()) {
            hideKeyboardReplacement();
            return;
        }
        super.onBackPressed();
    }


    /**
     * An inner class, so rows read the activity's chatLayout, history and avatars directly. It
     * keeps its own observer list in place of a BaseAdapter, and layOutChatHistory and
     * profileLoaded trigger its notifyDataSetObservers.
     */
    public abstract class PrivateChatAdapter implements View.OnClickListener, ListAdapter {
        /**
         * Must be larger than every CellInfo type value, 0 through 5, because the list uses
         * getItemViewType as an index into its recycled views.
         */
        private final int TYPES_COUNT = 7;
        private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

        protected PrivateChatAdapter() {
        }

        protected View getChatView(PrivateMessage message, boolean omitUsername, View v, ViewGroup parent) {
            ChatViewHolder holder;
            // Rows are recycled by view type, so a non-null view here always came from this method
            // and carries a ChatViewHolder tag.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_message, parent, false);
                holder = createViewHolder(v);

                registerForContextMenu(holder.text);

                v.setTag(holder);
            } else {
                holder = (ChatViewHolder) v.getTag();
            }

            // Own messages keep the left avatar invisible and show the right avatar only on the
            // first row of a run. Another user's messages do the mirror image. The placeholder is
            // set before the fetch so a recycled row never shows the previous avatar.
            if (message.ownMessage) {
                holder.avatarLeft.setVisibility(View.INVISIBLE);

                if (!omitUsername) {
                    if (holder.avatarRight != null) {
                        holder.avatarRight.setVisibility(View.VISIBLE);
                        holder.avatarRight.setImageResource(R.drawable.avatar_unknown_thumbnail);
                        if (myAvatar != null) {
                            core.mediaStore.fetchAvatarImage(myAvatar, true, holder.avatarRight);
                        }
                    }
                } else {
                    if (holder.arrowRight != null) {
                        holder.avatarRight.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (holder.avatarRight != null) {
                    holder.avatarRight.setVisibility(View.INVISIBLE);
                }
                if (!omitUsername) {
                    holder.avatarLeft.setVisibility(View.VISIBLE);
                    holder.avatarLeft.setImageResource(R.drawable.avatar_unknown_thumbnail);
                    if (otherAvatar != null) {
                        core.mediaStore.fetchAvatarImage(otherAvatar, true, holder.avatarLeft);
                    }
                } else {
                    holder.avatarLeft.setVisibility(View.INVISIBLE);
                }
            }

            holder.background.setBackgroundResource(getMessageBackground(message.ownMessage));

            CharSequence messageText;
            // Supported types show their text after emoji conversion. Type 2 and any unknown type
            // show fixed strings.
            if (message.isSupportedMessageType()) {
                messageText = message.text;
                messageText = Emoji.convertImageEmojiIfNeeded(messageText);
            } else if (message.type == 2) {
                messageText = getString(R.string.private_chat_images_not_supported);
            } else {
                messageText = getString(R.string.private_chat_unknown_type);
            }
            holder.text.setText(messageText);
            // The msgId tag is what onCreateContextMenu reads to find the message to copy.
            holder.text.setTag(message.msgId);
            return v;
        }
        
        protected abstract int getMessageBackground(boolean ownMessage);

        /**
         * Fills only the fields the base message layout is looked up for; avatarRight, arrowRight
         * and the rest stay null. It is protected, so subclasses can fill more, and the left
         * avatar's clicks go to onClick.
         */
        protected ChatViewHolder createViewHolder(View v) {
            ChatViewHolder holder = new ChatViewHolder();
            holder.text = (TextView) v.findViewById(R.id.pm_text);
            holder.bubbleContainer = v.findViewById(R.id.pm_bubble_container);
            holder.background = v.findViewById(R.id.pm_background);
            holder.avatarLeft = (ImageView) v.findViewById(R.id.pm_avatar_left);
            holder.username = (TextView) v.findViewById(R.id.pm_username_left);
            holder.avatarLeft.setOnClickListener(this);
            return holder;
        }

        View getGroupHeaderView(long timestamp, View v, ViewGroup parent) {
            GroupHeaderViewHolder holder;
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_header, parent, false);
                holder = new GroupHeaderViewHolder();
                holder.groupStart = (TextView) v.findViewById(R.id.pm_timestamp);
                v.setTag(holder);
            } else {
                holder = (GroupHeaderViewHolder) v.getTag();
            }
            // The server timestamp is converted to local time before formatting.
            holder.groupStart.setText(Utility
                    .formatConversationTimestamp(core.getLocalTimeFromServerTime(timestamp)));
            return v;
        }

        View getChatHeaderView(View v, ViewGroup parent) {
            // A new header created after all history is read shows the no-more state at once.
            // Views that were already inflated are changed only through disclaimAllHistoryRead.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_loading_header, parent, false);
                if (allHistoryRead) {
                    disclaimAllHistoryRead(v);
                }
            }
            return v;
        }

        /**
         * Has no binding; the same inflated view is returned until the trade data loads and the
         * row becomes an items row.
         */
        private View getTradeUpdateLoading(View v, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = inflater.inflate(R.layout.list_item_trade_update_loading, parent, false);
            }

            return v;
        }

        /**
         * Inflation also looks up all child views, caps three text widths at the parent width
         * minus 125 dp, routes the avatar, cancel, no and yes clicks to onClick, and sets up both
         * item grids once. Binding then reads the update and its trade by id.
         */
        protected View getTradeUpdateItems(PrivateMessage message, boolean omitUsername, View v, ViewGroup parent) {
            ChatViewHolder holder;
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_trade_update_items, parent, false);
                holder = new ChatViewHolder();

                holder.text = (TextView) v.findViewById(R.id.header_text);
                holder.text2 = (TextView) v.findViewById(R.id.footer_text);
                holder.text3 = (TextView) v.findViewById(R.id.initial_offer_title);
                holder.text4 = (TextView) v.findViewById(R.id.counteroffer_title);
                holder.avatarLeft = (ImageView) v.findViewById(R.id.avatar_left);
                holder.avatarRight = (ImageView) v.findViewById(R.id.avatar_right);
                holder.arrowLeft = (ImageView) v.findViewById(R.id.arrow_left);
                holder.arrowRight = (ImageView) v.findViewById(R.id.arrow_right);
                holder.background = v.findViewById(R.id.bubble);
                holder.recyclerView = (RecyclerView) v.findViewById(R.id.initial_offer_items);
                holder.recyclerView2 = (RecyclerView) v.findViewById(R.id.counteroffer_items);
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.cancelButton = v.findViewById(R.id.cancel);
                holder.buttonsContainer = v.findViewById(R.id.buttons_container);

                int maxTextWidth = parent.getWidth() - dpToPx(125);
                holder.text2.setMaxWidth(maxTextWidth);
                holder.text3.setMaxWidth(maxTextWidth);
                holder.text4.setMaxWidth(maxTextWidth);

                holder.avatarLeft.setOnClickListener(this);
                holder.cancelButton.setOnClickListener(this);
                v.findViewById(R.id.no).setOnClickListener(this);
                v.findViewById(R.id.yes).setOnClickListener(this);
                setUpRecyclerViewForTradeItems(holder.recyclerView);
                setUpRecyclerViewForTradeItems(holder.recyclerView2);

                v.setTag(holder);
            } else {
                holder = (ChatViewHolder) v.getTag();
            }

            final int tradeUpdateId = message.getTradeUpdateId();
            TradeUpdate tradeUpdate = getTradeUpdate(tradeUpdateId);
            Trade trade = getTrade(tradeUpdate.tradeId);

            if (trade == null) {
                // should not be called because getTradeUpdateLoading is called instead in
                // getView(...) if trade == null. Just in case.
                return v;
            }

            // The wording and the buttons below depend on whether the signed-in player started the
            // trade.
            boolean userIsInitializer = SquidApplication.sharedApplication.accountStore.getPlayer().userId == trade.initializerId;

            // Own updates sit on the right with the right arrow, and the other user's on the left.
            // The avatar is hidden on rows that continue a run.
            if (message.ownMessage) {
                holder.avatarLeft.setVisibility(View.GONE);
                if (holder.avatarRight != null) {
                    if (omitUsername) {
                        holder.avatarRight.setVisibility(View.INVISIBLE);
                    } else {
                        holder.avatarRight.setVisibility(View.VISIBLE);
                        core.mediaStore.fetchAvatarImage(myAvatar, true, holder.avatarRight);
                    }
                }

                holder.arrowLeft.setVisibility(View.GONE);
                holder.arrowRight.setVisibility(View.VISIBLE);

                ((LinearLayout) v).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                if (omitUsername) {
                    holder.avatarLeft.setVisibility(View.INVISIBLE);
                } else {
                    holder.avatarLeft.setVisibility(View.VISIBLE);
                    if (otherAvatar != null) {
                        core.mediaStore.fetchAvatarImage(otherAvatar, true, holder.avatarLeft);
                    }
                }
                if (holder.avatarRight != null) {
                    holder.avatarRight.setVisibility(View.GONE);
                }

                holder.arrowLeft.setVisibility(View.VISIBLE);
                holder.arrowRight.setVisibility(View.GONE);

                ((LinearLayout) v).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

            holder.background.setBackgroundResource(getMessageBackground(message.ownMessage));

            if (tradeUpdate.newStatus == 1) {
                holder.text.setText("Wanna trade with me?");
            } else {
                holder.text.setText("Deal?");
            }

            populateRecyclerViewForTradeItems(holder.recyclerView, trade.getInitialOfferItems());

            String statusString = null;
            // An update with status 1 shows only the initial offer, and only the initiator can
            // cancel while the trade status is 1. Other updates also show the counteroffer grid,
            // with cancel for the non-initiator while the status is 4.
            if (tradeUpdate.newStatus == 1) {
                    switch (trade.status) {
                        case 1:
                            if (userIsInitializer) {
                                statusString = String.format("Waiting for %s...", otherUsername);
                            }
                            break;

                        case 2:
                            if (userIsInitializer) {
                                statusString = "You canceled the trade.";
                            } else {
                                statusString = String.format("%s canceled the trade.", otherUsername);
                            }
                            break;

                        case 3:
                            if (userIsInitializer) {
                                statusString = String.format("%s rejected the trade", otherUsername);
                            } else {
                                statusString = "You rejected the trade.";
                            }
                            break;

                        case 9:
                            statusString = "Trade ended";
                            break;

                        default:
                            if (userIsInitializer) {
                                statusString = String.format("%s has responded.", otherUsername);
                            } else {
                                statusString = "You have responded.";
                            }
                            break;
                    }

                    holder.recyclerView2.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.GONE);
                    holder.text4.setVisibility(View.GONE);

                    holder.cancelButton.setVisibility(trade.status == 1 && userIsInitializer
                            ? View.VISIBLE : View.GONE);
            } else {
                    switch (trade.status) {
                        case 4:
                            if (!userIsInitializer) {
                                statusString = String.format("Waiting for %s...", otherUsername);
                            }
                            break;

                        case 5:
                            if (userIsInitializer) {
                                statusString = "You rejected the trade.";
                            } else {
                                statusString = String.format("%s rejected the trade.", otherUsername);
                            }
                            break;

                        case 6:
                            if (userIsInitializer) {
                                statusString = String.format("%s canceled the trade.", otherUsername);
                            } else {
                                statusString = "You canceled the trade.";
                            }
                            break;

                        case 7:
                            if (userIsInitializer) {
                                statusString = "You tried to accept the trade.";
                            } else {
                                statusString = String.format("%s tried to accept the trade.", otherUsername);
                            }
                            break;

                        case 9:
                            statusString = "Trade ended";
                            break;

                        default:
                            if (userIsInitializer) {
                                statusString = "You accepted the trade.";
                            } else {
                                statusString = String.format("%s accepted the trade.", otherUsername);
                            }
                            break;
                    }

                    holder.recyclerView2.setVisibility(View.VISIBLE);
                    populateRecyclerViewForTradeItems(holder.recyclerView2, trade.getCounterofferItems());
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.text4.setVisibility(View.VISIBLE);
                    holder.text4.setText(userIsInitializer ? String.format("%s's offer", otherUsername) : "Your offer");
                    holder.cancelButton.setVisibility(trade.status == 4
                            && !userIsInitializer ? View.VISIBLE : View.GONE);
            }

            // A null status string means this user must answer, so the yes and no buttons appear
            // in its place. With update status 1, trade status 1 and a user who did not start the
            // trade, no case sets a string and the buttons show.
            if (statusString != null) {
                holder.text2.setVisibility(View.VISIBLE);
                holder.text2.setText(statusString);
                holder.buttonsContainer.setVisibility(View.GONE);
            } else {
                holder.text2.setVisibility(View.GONE);
                holder.buttonsContainer.setVisibility(View.VISIBLE);
            }

            // The initial offer is labelled from this user's side: "Your offer" for the initiator,
            // otherwise the other user's name.
            holder.text3.setText(userIsInitializer ? "Your offer" : String.format("%s's offer", otherUsername));

            return v;
        }

        /**
         * Inflates the conclusion layout and tags a holder the first time. Nothing is bound here,
         * so a subclass override supplies the content.
         */
        protected View getTradeUpdateConclusion(PrivateMessage message, View v, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = inflater.inflate(R.layout.list_item_trade_conclusion, parent, false);

                ChatViewHolder holder = new ChatViewHolder();
                holder.text = (TextView) v.findViewById(R.id.title);
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.avatarLeft = (ImageView) v.findViewById(R.id.avatar_left);
                holder.avatarRight = (ImageView) v.findViewById(R.id.avatar_right);

                v.setTag(holder);
            }

            return v;
        }

        @Override
        public CellInfo getItem(int index) {
            return chatLayout.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Row ids come straight from CellInfo.value, which hasStableIds declares stable.
            return getItem(index).value;
        }

        @Override
        public int getItemViewType(int index) {
            return getItem(index).type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPES_COUNT;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return chatLayout.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The ListView registers here when the adapter is set. notifyDataSetObservers sends
            // onChanged to each registered observer.
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        public void notifyDataSetObservers() {
            for (DataSetObserver o : observers) {
                o.onChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int index) {
            return true;
        }

        @Override
        public int getCount() {
            return chatLayout.size();
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            CellInfo data = getItem(index);
            switch (getItemViewType(index)) {
                case CellInfo.TYPE_MESSAGE:
                    long msgId = data.value;
                    PrivateMessage msg = history.idMap.get(msgId);
                    v = getChatView(msg, data.omitUsername, v, parent);
                    break;
                case CellInfo.TYPE_GROUP_HEADER:
                    v = getGroupHeaderView(data.value, v, parent);
                    break;
                case CellInfo.TYPE_LOADING_HEADER:
                    v = getChatHeaderView(v, parent);
                    break;
                case CellInfo.TYPE_TRADE_UPDATE_LOADING:
                    v = getTradeUpdateLoading(v, parent);
                    break;
                case CellInfo.TYPE_TRADE_UPDATE_ITEMS:
                    msgId = data.value;
                    msg = history.idMap.get(msgId);
                    v = getTradeUpdateItems(msg, data.omitUsername, v, parent);
                    break;
                case CellInfo.TYPE_TRADE_UPDATE_CONCLUSION:
                    msgId = data.value;
                    msg = history.idMap.get(msgId);
                    v = getTradeUpdateConclusion(msg, v, parent);
                    break;
                default:
                    return null;
            }
            return v;
        }

        @Override
        public void onClick(View v) {
            // Both avatar ids, from trade rows and from chat rows, open the other user's profile.
            // The trade buttons are passed on to the trading fragment.
            switch (v.getId()) {
                case R.id.avatar_left:
                case R.id.pm_avatar_left:
                    ViewProfileCommonActivity.startProfileActivity(PrivateChatCommonActivity.this, otherUserId);
                    break;
                case R.id.no:
                    getTradingFragment().rejectTrade();
                    break;
                case R.id.yes:
                    getTradingFragment().makeCounterOfferOrConcludeTrade();
                    break;
                case R.id.cancel:
                    getTradingFragment().cancelTrade();
                    break;
            }
        }

        private void populateRecyclerViewForTradeItems(RecyclerView recyclerView, List<TradeItem> items) {
            // Each TradeItem is turned into an (Item, count) pair through the tech tree. The span
            // count is min(items, 4) and at least 1, since GridLayoutManager rejects fewer than
            // one span. Two items give 2 columns, six give 4, and none give 1.
            List<Pair<Item, Integer>> pickedItems = new ArrayList<>();
            TechTree techTree = SquidApplication.sharedApplication.techTree;

            for (TradeItem item : items) {
                Pair<Item, Integer> pair = new Pair<>(techTree.getItem(item.itemId), item.count);
                pickedItems.add(pair);
            }

            int numColumns = Math.min(pickedItems.size(), maxColumnsNumberForTradeUpdateView());
            if (numColumns == 0)
                numColumns = 1;
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(numColumns);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            ((TradingCommonFragment.ItemsAdapter) adapter).setItems(pickedItems);
        }

        private void setUpRecyclerViewForTradeItems(final RecyclerView recyclerView) {
            recyclerView.setLayoutManager(
                    new GridLayoutManager(PrivateChatCommonActivity.this, maxColumnsNumberForTradeUpdateView()));
            // ItemsAdapter is an inner class of the fragment, so it is created through the
            // fragment instance. Each item's cancel view is hidden, which makes these grids
            // display-only.
            RecyclerView.Adapter adapter = getTradingFragment().new ItemsAdapter(R.layout.trade_picked_item) {
                @Override
                public TradingCommonFragment.ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    final TradingCommonFragment.ItemsAdapter.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                    holder.itemView.findViewById(R.id.cancel).setVisibility(View.GONE);
                    return holder;
                }
            };
            recyclerView.setAdapter(adapter);
        }

        protected int maxColumnsNumberForTradeUpdateView() {
            // Subclasses can override this to change the column cap used by both the initial
            // layout and populateRecyclerViewForTradeItems.
            return 4;
        }
    }
    
    static class GroupHeaderViewHolder extends ViewHolder {
        public TextView groupStart;
    }

    abstract static class ViewHolder {
    }
    
    protected Trade getTrade(int tradeId) {
        // Trades and their updates are held by the trading fragment. Either lookup can return null
        // until that data has loaded, which layOutChatHistory turns into a loading row.
        return getTradingFragment().getTrade(tradeId);
    }

    protected TradeUpdate getTradeUpdate(int tradeUpdateId) {
        return getTradingFragment().getTradeUpdate(tradeUpdateId);
    }

    private boolean tradeUpdateRetrieved(int tradeUpdateId) {
        // True only when both the update and the trade it refers to have been found.
        final TradeUpdate tradeUpdate = getTradeUpdate(tradeUpdateId);
        if (tradeUpdate == null) {
            return false;
        }
        final Trade trade = getTrade(tradeUpdate.tradeId);
        return trade != null;
    }

    // region trading optional methods
    protected boolean trading;
    /**
     * Assigned in onCreate or onRestoreInstanceState, or found lazily by tag in
     * getTradingFragment.
     */
    private TradingCommonFragment tradingFragment;

    protected TradingCommonFragment createTradingFragment() {
        return new TradingCommonFragment();
    }

    protected final TradingCommonFragment getTradingFragment() {
        // Falls back to the FragmentManager by tag whenever the field is still null, which covers
        // access before onRestoreInstanceState runs.
        if (tradingFragment == null) {
            tradingFragment = (TradingCommonFragment) getSupportFragmentManager().findFragmentByTag(TRADING_FRAGMENT_TAG);
        }
        return tradingFragment;
    }

    protected void onKeyboardReplacementOpened() {
        // Both keyboard-replacement callbacks are forwarded to the trading fragment.
        getTradingFragment().onKeyboardReplacementOpened();
    }

    protected void onKeyboardReplacementClosed() {
        getTradingFragment().onKeyboardReplacementClosed();
    }

    protected void setSendButtonEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    public void scrollToTheLastTradingMessage() {
        // Scans from the last row back to the newest trade loading row or items row; conclusion
        // rows are skipped. For rows header, message, items, message, conclusion it scrolls to
        // index 2, and with no trade row it does not scroll.
        int index = chatLayout.size() - 1;
        for (; index >= 0; --index) {
            final CellInfo cellInfo = chatLayout.get(index);
            if (cellInfo.type == CellInfo.TYPE_TRADE_UPDATE_LOADING
                    || cellInfo.type == CellInfo.TYPE_TRADE_UPDATE_ITEMS) {
                break;
            }
        }
        if (index >= 0) {
            chatList.smoothScrollToPosition(index);
        }
    }

    private int dpToPx(int dp) {
        // The scale is xdpi divided by DisplayMetrics.DENSITY_DEFAULT, which is 160. With an xdpi
        // of 320 the scale is 2.0, so 125 dp becomes 250 px.
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round((float) dp * density);
    }

    /**
     * The getters below expose the chat's user id, username and history.
     */
    public int getOtherUserId() {
        return otherUserId;
    }

    public String getOtherUsername() {
        return otherUsername;
    }

    public PrivateMessageHistory getHistory() {
        return history;
    }
}
