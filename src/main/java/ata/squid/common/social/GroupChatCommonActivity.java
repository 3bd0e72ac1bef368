/*
 * Runs a group chat screen: it loads the group's members, fetches recent history, keeps it current
 * by polling and by watching the shared chat store, and shows it as a flat list of header and
 * message cells. The order of calls matters: onCreate reads the intent extras, and onLogin
 * inflates the layout and fetches members. Whether that fetch succeeds or fails, setupGroupChatUI
 * then builds the adapter and calls initializeGroupChatConnection. The first history response
 * becomes the history object, and later ones are merged message by message through
 * processNewMessage. Each change runs historyChanged, which rebuilds chatLayout; the adapter reads
 * chatLayout and history.idMap to draw rows. Polling pauses once the subscription manager reports
 * an active connection.
 */
package ata.squid.common.social;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.common.TokenAutoCompleteTextView;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.GroupChat;
import ata.squid.core.models.social.GroupChatHistory;
import ata.squid.core.stores.GroupChatStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Subclasses supply the concrete adapter and the message backgrounds. The TextWatcher methods
 * enable the send button, and the scroll callback loads older messages when the loading header
 * reaches the top of the list.
 */
public abstract class GroupChatCommonActivity extends BaseActivity implements TextWatcher, AbsListView.OnScrollListener {
  /**
   * If the first message in the loaded history contains this phrase, historyChanged adds no
   * loading header, so no further scroll-back load can start.
   */
  public static final String BEGINNING_OF_CHAT_IDENTIFIER = "created a group";
  public static final String DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER = "default_group_title_status";
  public static final String DEFAULT_GROUP_NAME_IDENTIFIER = "default_group_name";
  /**
   * A loading header is added only when more than this many messages are loaded. For example, 20
   * messages give no header, while 21 give one unless the first message holds the beginning
   * phrase.
   */
  static final int CHAT_HEADER_THRESHOLD = 20;
  /**
   * The remaining-characters counter is shown only below this number. With exactly 100 left it
   * stays hidden, because the check is strict.
   */
  static final int SHOW_CHARS_LEFT_UNDER = 100;
  /**
   * Key under which the draft in the entry field is saved in onPause and restored in
   * setupGroupChatUI.
   */
  static final String CHAT_ENTRY_IDENTIFIER = "chat_entry";

  @Injector.InjectView(R.id.private_chat_chars_left)
  TextView charsLeft;
  @Injector.InjectView(R.id.private_chat_entry)
  protected TokenAutoCompleteTextView chatEntry;
  @Injector.InjectView(R.id.private_chat_list_view)
  ModelListView chatList;
  @Injector.InjectView(R.id.private_chat_progress_bar)
  protected View progressBar;
  @Injector.InjectView(R.id.private_chat_send_button)
  View sendButton;
  @Injector.InjectView(R.id.private_chat_send_panel)
  ViewGroup sendPanel;
  @Injector.InjectView(R.id.private_chat_trade_button)
  View tradeButton;

  /**
   * Filled by processMemberData and reset to empty in each onLogin.
   */
  public List<GuildMember> participants = new ArrayList<>();
  protected GroupChatAdapter adapter;
  /**
   * Keyed by user id and read by getChatView. Entries come from member profiles and, when a sender
   * is missing, from the avatar id carried on the message.
   */
  protected Map<Integer, PlayerAvatar> otherAvatarsByOtherUserIds = new TreeMap<>();
  protected Map<Integer, String> otherUsernamesByOtherUserIds = new TreeMap<>();
  protected Map<Integer, BaseActivity.BaseObserves<GuildMember>> profileLoadedEventsByOtherUserIds = new TreeMap<>();
  /**
   * The cells the adapter displays, in order. Each history change clears and refills it. It is
   * final, so the adapter always reads the same list instance.
   */
  protected final List<CellInfo> chatLayout = new ArrayList<>();
  protected List<Integer> otherUserIds;
  protected int groupId;
  protected GroupChatHistory history;
  /**
   * Periodic history poll. It is paused in onPause, and also once the subscription manager is
   * active.
   */
  protected PollingConnection gcConnection;
  protected PlayerAvatar myAvatar;
  /**
   * Set when a message's context menu opens and read when the copy item is chosen.
   */
  protected GroupChat copyMessage;
  /**
   * The first visible-frame height seen by the layout listener in onCreate. Later, smaller heights
   * are taken to mean the keyboard is open.
   */
  private int fullScreenHeight;
  private int keyboardHeight;
  private boolean keyboardVisible;
  private boolean openingKeyboardReplacement;
  /**
   * Ensures the title status view is switched to horizontal scrolling only once, on the first
   * incoming message.
   */
  private boolean isHorizontallyScrolling = false;

  protected String defaultGroupName;
  protected String defaultGroupTitleStatus;

  @Override
  public void onBackPressed() {
    // Mark the group chat as read when the user leaves
    ArrayList<Integer> groupIds = new ArrayList<>(Arrays.asList(groupId));
    // Marking the chat as read is fire-and-forget: both callbacks are empty, and
    // super.onBackPressed runs without waiting for the reply.
    core.groupChatManager.markGroupChatsAsRead(groupIds, new RemoteClient.Callback<Void>() {

      @Override
      public void onFailure(RemoteClient.Failure failure) { }

      @Override
      public void onSuccess(Void result) throws RemoteClient.FriendlyException { }

    });
    super.onBackPressed();
  }

  /**
   * Builds the launch intent. onCreate reads the same extra keys back, and the default name and
   * status act as the fallback title until the server supplies one.
   */
  public static Intent chat(List<Integer> userIds, int groupId, String defaultGroupName, String defaultGroupTitleStatus) {
    Intent i = ActivityUtils.appIntent(GroupChatCommonActivity.class);
    i.putIntegerArrayListExtra("other_user_ids", (ArrayList<Integer>)userIds);
    i.putExtra("group_id", groupId);
    i.putExtra(DEFAULT_GROUP_NAME_IDENTIFIER, defaultGroupName);
    i.putExtra(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER, defaultGroupTitleStatus);
    return i;
  }

  /**
   * The initial fetch and every poll result both go through
   * processGetGroupChatRecentHistoryResponse. The store observer registered here also merges
   * messages for this group that arrive through the shared store.
   */
  private void initializeGroupChatConnection() {
    // Retrieve fresh chat initially.
    core.groupChatManager.getGroupChatRecentHistory(groupId, new RemoteClient.Callback<GroupChatHistory>() {
      @Override
      public void onSuccess(GroupChatHistory groupChatHistory) throws RemoteClient.FriendlyException {
        processGetGroupChatRecentHistoryResponse(groupChatHistory);
      }

      @Override
      public void onFailure(RemoteClient.Failure errorCode) {
      }
    });

    observe(core.groupChatStore, groupChatStoreChanged);
    pollGroupChat();
  }

  private void pollGroupChat() {
    // Periodically fetch recent messages of this group chat
    Bundle params = new Bundle();
    params.putInt("group_id", groupId);
    // Each poll asks for at most 30 recent messages.
    params.putInt("limit", 30);
    gcConnection = core.groupChatManager.makePoll(SquidApplication.sharedApplication.chatPingRate, params, new RemoteClient.Callback<GroupChatHistory>() {
      @Override
      public void onSuccess(GroupChatHistory result) throws RemoteClient.FriendlyException {
        processGetGroupChatRecentHistoryResponse(result);

        // If websockets are connected, stop polling
        if (core.subscriptionManager.isActive()) {
          // Websockets is already connected, subscribe to guild chat
          core.subscriptionManager.subscribeGuildChat(groupId);
          // Pause this poll
          gcConnection.pause();
        } else {
          gcConnection.restart(ATAApplication.WORKERS);
        }
        progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onFailure(RemoteClient.Failure errorCode) {
        ActivityUtils.showAlertDialog(GroupChatCommonActivity.this, getString(R.string.private_chat_load_error), "_default");
        progressBar.setVisibility(View.GONE);
      }

    });
    // Starts the first poll cycle. Later cycles are driven from onSuccess above.
    gcConnection.restart(ATAApplication.WORKERS);
  }

  /**
   * The first response, whatever its content, becomes the history and sets the title. Later
   * responses are merged message by message, followed by a single rebuild; empty later responses
   * change nothing.
   */
  private void processGetGroupChatRecentHistoryResponse(GroupChatHistory groupChatHistory) {
    if (history == null) {
      setGroupChatHistory(groupChatHistory);
      setTitleAndTitleStatus(this.history);
    } else if (groupChatHistory != null && groupChatHistory.history != null && !groupChatHistory.history.isEmpty()) {
      for (GroupChat groupChat : groupChatHistory.history) {
        processNewMessage(groupChat);
      }
      historyChanged.onUpdate(history, null);
    }
  }

  /**
   * Blank text is ignored. Sending needs a loaded history with a non-zero group id. The entry is
   * cleared only in the success callback, so a failed send leaves the draft in place.
   */
  private void sendChatMessage() {
    String text = chatEntry.getText().toString();
    if (text == null || text.isEmpty()) {
      return;
    }

    if (history == null || history.groupId == 0) {
      ActivityUtils.showAlertDialog(this, getString(R.string.private_chat_send_error), "_default");
      return;
    }

    RemoteClient.Callback<ImmutableList<GroupChat>> sendCallback = new BaseActivity.ProgressCallback<ImmutableList<GroupChat>>(ActivityUtils.tr(R.string.private_chat_sending)) {
      @Override
      protected void onResult(ImmutableList<GroupChat> groupChats) {
        for (GroupChat groupChat : groupChats) {
          GroupChatCommonActivity.this.history.addSentMessage(groupChat);
        }
        chatEntry.setText("");
        progressBar.setVisibility(View.GONE);
      }
    };

    core.groupChatManager.sendGroupMessage(history.groupId, text, sendCallback);
  }

  private void updateCharsLeft(String text) {
    // The same resource sets the LengthFilter in setupGroupChatUI. For example, with a maximum of
    // 500, text of 420 characters leaves 80 and shows the counter, while 400 characters leaves 100
    // and hides it.
    final int msgLen = getResources().getInteger(R.integer.private_chat_message_max_length);
    int charsLeft = msgLen - text.length();

    if (charsLeft < SHOW_CHARS_LEFT_UNDER) {
      this.charsLeft.setVisibility(View.VISIBLE);
      this.charsLeft.setText(getResources().getString(R.string.private_chat_characters_left, Integer.valueOf(charsLeft)));
    } else {
      this.charsLeft.setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds chatLayout from the whole history. Consecutive messages from one sender inside one
   * time group share a username and avatar. For example, A (user 5, group t1), B (user 5, t1), C
   * (user 7, t1) and D (user 7, t2) produce: header t1, A in full, B with the username omitted, C
   * in full, header t2, D in full.
   */
  protected ObserverActivity.Observes<GroupChatHistory> historyChanged = new BaseObserves<GroupChatHistory>() {
    @Override
    public void onUpdate(GroupChatHistory source, Object arg) {
      // When the history is empty, setupEmptyMessage shows the empty-state adapter and the layout
      // is not rebuilt.
      if (!setupEmptyMessage()) {
        return;
      }

      chatLayout.clear();

      // The first entry of the sorted history is the one whose id onScroll uses as the cursor for
      // loading earlier messages.
      if (source.history.size() > CHAT_HEADER_THRESHOLD && !source.history.first().text.contains(BEGINNING_OF_CHAT_IDENTIFIER)) {
        chatLayout.add(CellInfo.loadingHeader());
      }

      long lastGroupStart = -1;
      int lastMessageId = 0;

      for (GroupChat kiki : source.history) {
        long startTime = kiki.groupStart;

        if (startTime != lastGroupStart) {
          chatLayout.add(CellInfo.groupHeader(startTime));
          lastGroupStart = startTime;
          // Resetting the last sender to 0 makes the first message after a new group header show
          // its username, unless the sender id is itself 0.
          lastMessageId = 0;
        }

        // Own messages are keyed by ownUserId, so a run of the user's own messages collapses just
        // as other senders' runs do.
        int newMessageId = kiki.ownMessage ? ownUserId : kiki.userId;
        boolean sameMessage = newMessageId == lastMessageId;
        chatLayout.add(CellInfo.message(kiki.msgId, sameMessage));

        lastMessageId = newMessageId;
      }

      // The adapter is null until setupGroupChatUI has run, so an early history update only
      // rebuilds the layout.
      if (adapter != null) {
        adapter.notifyDataSetObservers();
      }
    }
  };

  /**
   * The store passes a HashMap whose "group_chats_received" entry maps group ids to sorted sets of
   * messages. Only the set for this groupId is merged, with a single rebuild after the batch.
   */
  protected ObserverActivity.Observes<GroupChatStore> groupChatStoreChanged = new BaseObserves<GroupChatStore>() {
    @Override
    public void onUpdate(GroupChatStore source, Object arg) {
      if (arg instanceof HashMap<?, ?>) {
        HashMap<?, ?> map = (HashMap<?, ?>) arg;
        if (map.containsKey("group_chats_received")) {
          HashMap<?, ?> mappedGroupChats = (HashMap<?, ?>) map.get("group_chats_received");
          if (history != null && mappedGroupChats.containsKey(groupId)) {
            // This path calls processNewMessage, which dereferences history, so it is skipped
            // until the initial history has arrived.
            SortedSet<Object> groupChats = (SortedSet<Object>) mappedGroupChats.get(groupId);
            if (groupChats != null && !groupChats.isEmpty()) {
              // If any message received from the polled group chat containers matches the current group chat open,
              // Add it to the history
              progressBar.setVisibility(View.GONE);
              for (Object groupChat : groupChats) {
                processNewMessage((GroupChat) groupChat);
              }
              historyChanged.onUpdate(history, null);
            }
          }
        }
      }
    }
  };

  /**
   * A ListAdapter over chatLayout that keeps its own observer list. Callers must call
   * notifyDataSetObservers after chatLayout changes so the list redraws. TYPES_COUNT matches the
   * three CellInfo types, 0 to 2.
   */
  protected abstract class GroupChatAdapter implements ListAdapter, View.OnClickListener {
    private final List<DataSetObserver> observers = new ArrayList<>();
    private final int TYPES_COUNT = 3;

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public boolean isEnabled(int i) {
      return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      observers.remove(observer);
    }

    public void notifyDataSetObservers() {
      for (DataSetObserver observer : observers) {
        observer.onChanged();
      }
    }

    @Override
    public int getCount() {
      return chatLayout.size();
    }

    @Override
    public CellInfo getItem(int i) {
      return chatLayout.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The id is the cell value: the msgId for messages, the groupStart time for group headers,
      // and 0 for the loading header.
      return getItem(i).value;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
      return TYPES_COUNT;
    }

    @Override
    public boolean isEmpty() {
      return chatLayout.isEmpty();
    }

    /**
     * Dispatches on cell type. Message cells are resolved through history.idMap by msgId, and null
     * is returned only for a type outside the three known ones.
     */
    @Override
    public View getView(int i, View convertView, final ViewGroup parent) {
      CellInfo cell = getItem(i);
      int type = getItemViewType(i);

      switch (type) {
        case CellInfo.TYPE_MESSAGE:
          return getChatView(history.idMap.get(cell.value), cell.omitUsername, convertView, parent);

        case CellInfo.TYPE_GROUP_HEADER:
          return getGroupHeaderView(cell.value, convertView, parent);

        case CellInfo.TYPE_LOADING_HEADER:
          return getChatHeaderView(convertView, parent);
      }
      return null;
    }

    /**
     * Rows are recycled through the holder stored in the view tag. There are three cases: group
     * update messages hide both avatars, own messages use the right avatar, and other users'
     * messages use a tappable left avatar that opens their profile. Rows with omitUsername hide
     * the avatar so consecutive messages share one.
     */
    protected View getChatView(final GroupChat message, boolean omitUsername, View convertView, ViewGroup parent) {
      final ChatViewHolder viewHolder;

      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_message, parent, false);

        viewHolder = createViewHolder(convertView);

        // Registering the text view lets a long press reach onCreateContextMenu, which reads the
        // msgId tag set further down.
        registerForContextMenu(viewHolder.text);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ChatViewHolder) convertView.getTag();
      }

      if (message.username.equals("**UPDATE**")) {
        viewHolder.avatarLeft.setVisibility(View.INVISIBLE);
        // createViewHolder here does not set avatarRight, so it stays null unless a subclass's
        // holder fills it; hence these null checks.
        if (viewHolder.avatarRight != null) {
          viewHolder.avatarRight.setVisibility(View.INVISIBLE);
        }
      } else if (message.ownMessage) {
        viewHolder.avatarLeft.setVisibility(View.INVISIBLE);
        if (!omitUsername) {
          if (viewHolder.avatarRight != null) {
            viewHolder.avatarRight.setVisibility(View.VISIBLE);
            // The placeholder is set first so a recycled row never shows a previous user's avatar
            // while the fetch runs.
            viewHolder.avatarRight.setImageResource(R.drawable.avatar_unknown_thumbnail);
            if (myAvatar != null) {
              core.mediaStore.fetchAvatarImage(myAvatar, true, viewHolder.avatarRight);
            }
          }
        } else if (viewHolder.arrowRight != null) {
          viewHolder.avatarRight.setVisibility(View.INVISIBLE);
        }
      } else {
        if (viewHolder.avatarRight != null) {
          viewHolder.avatarRight.setVisibility(View.INVISIBLE);
        }
        if (!omitUsername) {
          viewHolder.avatarLeft.setVisibility(View.VISIBLE);
          viewHolder.avatarLeft.setImageResource(R.drawable.avatar_unknown_thumbnail);
          if (otherAvatarsByOtherUserIds.containsKey(message.userId)) {
            core.mediaStore.fetchAvatarImage(otherAvatarsByOtherUserIds.get(message.userId), true, viewHolder.avatarLeft);
          } else if (message.avatarId != 0) {
            // Simulate a PlayerAvatar so that the MediaStore can use it to fetch the avatar image from message userinfo
            otherAvatarsByOtherUserIds.put(message.userId, new PlayerAvatar(1, message.avatarId, message.avatarId, 0));
            core.mediaStore.fetchAvatarImage(otherAvatarsByOtherUserIds.get(message.userId), true, viewHolder.avatarLeft);
          }
          viewHolder.avatarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              ViewProfileCommonActivity.startProfileActivity(GroupChatCommonActivity.this, message.userId);
            }
          });
        } else {
          viewHolder.avatarLeft.setVisibility(View.INVISIBLE);
        }
      }

      viewHolder.background.setBackgroundResource(getMessageBackground(message));
      // Messages of unsupported types show a generic string instead of their text.
      Object obj = message.isSupportedMessageType() ?
              Emoji.convertImageEmojiIfNeeded(message.text) : getString(R.string.private_chat_unknown_type);
      viewHolder.text.setText(obj + " ");

      // onCreateContextMenu reads this boxed msgId back to find the message to copy.
      viewHolder.text.setTag(message.msgId);

      return convertView;
    }

    /**
     * Subclasses pick the bubble background, for example to tell own messages apart from others.
     */
    protected abstract int getMessageBackground(GroupChat message);

    /**
     * Shown only at the top of the list. Its presence at position 0 is what onScroll checks before
     * loading older messages.
     */
    View getChatHeaderView(View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_loading_header, parent, false);
      }

      return convertView;
    }

    View getGroupHeaderView(long startTime, View convertView, ViewGroup parent) {
      GroupHeaderViewHolder viewHolder;

      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_header, parent, false);
        viewHolder = new GroupHeaderViewHolder();
        viewHolder.groupStart = (TextView) convertView.findViewById(R.id.pm_timestamp);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (GroupHeaderViewHolder) convertView.getTag();
      }

      // Group start times are in server time and are converted to local time before formatting.
      viewHolder.groupStart.setText(Utility.formatConversationTimestamp(core.getLocalTimeFromServerTime(startTime)));

      return convertView;
    }

    /**
     * Fills only the fields shared by every row layout; subclasses may override it to fill the
     * rest. The adapter becomes the left avatar's click listener until getChatView replaces it on
     * other users' messages.
     */
    protected ChatViewHolder createViewHolder(View row) {
      ChatViewHolder viewHolder = new ChatViewHolder();

      viewHolder.text = (TextView) row.findViewById(R.id.pm_text);
      viewHolder.bubbleContainer = row.findViewById(R.id.pm_bubble_container);
      viewHolder.background = row.findViewById(R.id.pm_background);
      viewHolder.avatarLeft = (ImageView) row.findViewById(R.id.pm_avatar_left);
      viewHolder.avatarLeft.setOnClickListener(this);
      viewHolder.username = (TextView) row.findViewById(R.id.pm_username_left);
      return viewHolder;
    }

    @Override
    public void onClick(View view) {
      view.getId();
    }
  }

  /**
   * Viewholder used through the chat
   */
  public static class ChatViewHolder extends ViewHolder {
    public TextView text;
    public View bubbleContainer;
    public View background;
    public ImageView avatarLeft;
    public ImageView avatarRight;
    public ImageView icon;
    public ImageView arrowLeft;
    public ImageView arrowRight;
    public ImageView image;
    public RecyclerView gridView;
    public TextView username;
  }

  static class GroupHeaderViewHolder extends ViewHolder {
    public TextView groupStart;
  }

  abstract static class ViewHolder {
  }

  /**
   * One row of the chat list. The meaning of value depends on type: a message id, a group start
   * time, or 0 for the loading header.
   */
  public static class CellInfo {
    static final int TYPE_MESSAGE = 0;
    static final int TYPE_GROUP_HEADER = 1;
    static final int TYPE_LOADING_HEADER = 2;

    public final int type;
    public final long value;
    public final boolean omitUsername;

    CellInfo(int type, long value, boolean omitUsername) {
      this.type = type;
      this.value = value;
      this.omitUsername = omitUsername;
    }

    static CellInfo groupHeader(long value) {
      return new CellInfo(TYPE_GROUP_HEADER, value, false);
    }

    static CellInfo loadingHeader() {
      return new CellInfo(TYPE_LOADING_HEADER, 0, false);
    }

    static CellInfo message(long msgId, boolean omitUsername) {
      return new CellInfo(TYPE_MESSAGE, msgId, omitUsername);
    }
  }

  public GroupChatHistory getHistory() { return history; }

  /**
   * Joins up to the first three usernames with ", ". For example, ann, bo, cy and di give "ann,
   * bo, cy". An empty list leaves an empty string, which the length check returns as is.
   */
  protected String getDefaultGroupName(List<GuildMember> groupMembers) {
    String listMembers = "";
    for (int i = 0; i < groupMembers.size() && i < 3; i++) {
      listMembers = listMembers + groupMembers.get(i).username + ", ";
    }

    if (listMembers.length() < 2) {
      return "";
    }

    // Remove the trailing comma
    return listMembers.substring(0, listMembers.length() - 2);
  }

  /**
   * Counts the members not named in the default name. A group of 4 gives "and 1 others", and
   * groups under 4 give "".
   */
  protected String getDefaultTitleStatus(int groupSize) {
    if (groupSize < 4) {
      return "";
    }

    return "and " + Integer.toString(groupSize - 3) + " others";
  }
  
  /**
   * With an empty or null status, only the name is returned; otherwise the two are joined by a
   * space.
   */
  protected String getDetailedGroupTitleStatus(String groupName, String titleStatus) {
    if (titleStatus == null || titleStatus.isEmpty()) {
      return groupName;
    }

    return groupName + " " + titleStatus;
  }

  /*
  Event Handling
   */

  @Override
  public void onTextChanged(CharSequence s, int i, int i2, int i3) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
  }

  /**
   * The send button is enabled only when there is text. setupGroupChatUI also calls this once
   * directly to set the initial state.
   */
  @Override
  public void afterTextChanged(Editable s) {
    sendButton.setEnabled(s.length() != 0);
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int i) {
  }

  /**
   * When the top row is visible and is the loading header, fetches messages before the first
   * loaded message's id and prepends them. It then keeps the rows that were on screen in place.
   */
  @Override
  public void onScroll(AbsListView listView, int firstVisible, int visible, int total) {
    if (visible > 0 && firstVisible == 0) {
      Object obj = listView.getItemAtPosition(0);

      if ((obj instanceof GroupChatCommonActivity.CellInfo) && ((GroupChatCommonActivity.CellInfo) obj).type == CellInfo.TYPE_LOADING_HEADER) {
        core.groupChatManager.getGroupChatRecentHistoryBeforeId(groupId, (int) history.history.first().msgId, new RemoteClient.Callback<GroupChatHistory>() {

          @Override
          public void onFailure(RemoteClient.Failure errorCode) {
            ActivityUtils.showAlertDialog(GroupChatCommonActivity.this, getString(R.string.private_chat_load_error), "_default");
          }

          @Override
          public void onSuccess(GroupChatHistory obj) throws RemoteClient.FriendlyException {
            // Position, row count and the header's bottom edge are captured before the rebuild so
            // the view can be restored afterwards.
            final int firstVisiblePos = listView.getFirstVisiblePosition();
            final int oldLength = adapter.getCount();
            final View firstChild = listView.getChildAt(0);
            final int topY = (firstChild == null ? 0 : firstChild.getBottom());

            if (obj != null && obj.history != null && !obj.history.isEmpty()) {
              for (GroupChat kiki : obj.history) {
                // Messages already in the history are skipped so overlapping pages do not
                // duplicate rows.
                if (!history.history.contains(kiki)) {
                  history.addMessage(kiki, true);
                }
              }

              historyChanged.onUpdate(history, null);

              // Example: the first visible row is 0 (the header), and the count grows from 25 to
              // 40. Then pos is 0 + 15 + 1 = 16, the message that sat just below the header, which
              // is placed at the header's old bottom edge.
              if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                // This is a hack to make the listview stay at same visible position after list elements are prepended.
                int pos = firstVisiblePos + adapter.getCount() - oldLength + 1;
                listView.setSelectionFromTop(pos,topY);
              } else{
                int pos = firstVisiblePos + adapter.getCount() - oldLength + 1;
                listView.setSelection(pos);
              }
            }
          }
        });
      }
    }
  }

  /**
   * Needs a non-null history. Adds the message, and for group update messages reloads the title.
   * The group name arrives as a quoted JSON string; a length over 2 means the name is not empty.
   * For example, "\"Raid\"" becomes Raid. The member list then supplies the status line, or both
   * title and status when the group has no name.
   */
  protected void processNewMessage(GroupChat message) {
    if (actionBar.mTitleStatusView != null && !isHorizontallyScrolling) {
      actionBar.mTitleStatusView.setHorizontallyScrolling(true);
      isHorizontallyScrolling = true;
    }

    history.addMessage(message, true);
    // Update title on group update messages
    if (message.username.equals("**UPDATE**")) {
      // First, get the group name
      core.groupChatManager.getGroupName(message.groupId, new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onFailure(RemoteClient.Failure errorCode) { }

        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
          String json = result.optString("string");
          if (json != null && json.length() > 2) {
            // Strip quotes from string
            String groupTitle = json.substring(1, json.length() - 1);
            setTitle(groupTitle);

            // Now check group size
            core.guildManager.getMembers(message.groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
              @Override
              public void onFailure(RemoteClient.Failure errorCode) {
                // If something goes wrong here, clear the title status
                setTitleStatus("");
              }

              @Override
              public void onSuccess(ImmutableList<GuildMember> result) throws RemoteClient.FriendlyException {
                // Storing the defaults lets setTitleAndTitleStatus and onSaveInstanceState reuse
                // them later.
                defaultGroupName = getDefaultGroupName(result);
                defaultGroupTitleStatus = getDefaultTitleStatus(result.size());
                setTitleStatus(getDetailedGroupTitleStatus(defaultGroupName, defaultGroupTitleStatus));
              }
            });

          } else {
            // Otherwise, show the default name and title status
            core.guildManager.getMembers(message.groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
              @Override
              public void onSuccess(ImmutableList<GuildMember> result) throws RemoteClient.FriendlyException {
                setTitle(getDefaultGroupName(result));
                setTitleStatus(getDefaultTitleStatus(result.size()));
              }

              @Override
              public void onFailure(RemoteClient.Failure errorCode) { }
            });
          }
        }
      });
    }
  }

  /**
   * Called in setupGroupChatUI before any history arrives. The adapter is attached to the list
   * only once setupEmptyMessage finds messages.
   */
  protected abstract GroupChatAdapter makeGroupChatAdapter();

  /**
   * Android calls this after onCreate, so restored values replace those taken from the intent
   * there.
   */
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    if (state.containsKey("keyboard_height")) {
      keyboardHeight = state.getInt("keyboard_height");
    }
    otherUserIds = state.getIntegerArrayList("other_user_ids");

    groupId = state.getInt("group_id", 0);
    defaultGroupName = state.getString(DEFAULT_GROUP_NAME_IDENTIFIER);
    defaultGroupTitleStatus = state.getString(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER);

    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    // The keyboard height is saved only once it has been measured.
    if (keyboardHeight > 0) {
      state.putInt("keyboard_height", keyboardHeight);
    }

    // Save original state
    state.putIntegerArrayList("other_user_ids", new ArrayList<Integer>(otherUserIds));
    state.putInt("group_id", groupId);
    state.putString(DEFAULT_GROUP_NAME_IDENTIFIER, defaultGroupName);
    state.putString(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER, defaultGroupTitleStatus);

    super.onSaveInstanceState(state);
  }

  /**
   * Long-pressing a message text finds the message by the msgId tag and offers a copy item, but
   * only when the tag is a Long.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (v.findViewById(R.id.pm_text) != null) {
      Object id = v.getTag();
      synchronized (history) {
        copyMessage = history.idMap.get((Long) id);
      }

      if (id != null && (id instanceof Long)) {
        menu.add(0, 0, 0, R.string.private_chat_copy_title);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    String itemTitle = item.getTitle().toString();
    // The item is matched by its title text, as added in onCreateContextMenu.
    if (itemTitle.equals(ActivityUtils.tr(R.string.private_chat_copy_title).toString())) {
      if (copyMessage != null) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(copyMessage.text);
      } else {
        ActivityUtils.makeToast(this, R.string.private_chat_copy_fail, Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void setupActionBarActions(ActionBar actionBar) {
  }

  /**
   * The layout listener measures the keyboard. The first frame height is taken as full screen, and
   * the first smaller one records the difference and removes the listener. For example, a height
   * of 1800 followed by 1100 gives a keyboardHeight of 700.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final View rootView = getWindow().getDecorView();
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int height = r.height();
        if (fullScreenHeight == 0) {
          fullScreenHeight = height;
        }

        keyboardVisible = height < fullScreenHeight;
        if (keyboardVisible) {
          keyboardHeight = fullScreenHeight - height;
          rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (openingKeyboardReplacement) {
            openingKeyboardReplacement = false;
          }
        }
      }
    });

    // Intent extras fill only the fields that are still unset.
    Intent intent = getIntent();
    if (otherUserIds == null || otherUserIds.isEmpty() ) {
      otherUserIds = intent.getIntegerArrayListExtra("other_user_ids");
    }
    if (groupId == 0) {
      groupId = intent.getIntExtra("group_id", 0);
    }
    if (defaultGroupName == null || defaultGroupName.isEmpty()) {
      defaultGroupName = intent.getStringExtra(DEFAULT_GROUP_NAME_IDENTIFIER);
    }
    if (defaultGroupTitleStatus == null || defaultGroupTitleStatus.isEmpty()) {
      defaultGroupTitleStatus = intent.getStringExtra(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER);
    }
  }

  @Override
  public void onLogin() {
    // Each login inflates the layout again and starts the member fetch, which leads to
    // setupGroupChatUI.
    setContentViewWithActionBarShell(R.layout.private_chat);
    chatList.setOnScrollListener(this);
    chatList.setTranscriptMode(ModelListView.TRANSCRIPT_MODE_NORMAL);

    myAvatar = core.accountStore.getPlayer().getPlayerAvatar();
    participants = new ArrayList<>();

    updateCharsLeft(chatEntry.getText().toString());

    // Disable the entry while loading group chat
    chatEntry.setEnabled(false);
    progressBar.setVisibility(View.VISIBLE);

    // Retrieve guild members and initialize UI
    core.guildManager.getMembers(groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
      @Override
      public void onSuccess(ImmutableList<GuildMember> groupMembers) throws RemoteClient.FriendlyException {
        processMemberData(groupMembers);
      }

      @Override
      public void onFailure(RemoteClient.Failure errorCode) {
        // If this call fails, continue to set up UI.
        setupGroupChatUI();
      }

    });

    // A history already held from an earlier login sets the title at once, without waiting for a
    // fetch.
    if (history != null) {
      setTitleAndTitleStatus(this.history);
    }
  }

  /**
   * Each member gets an observer that caches their avatar and redraws. It is called once
   * immediately so avatars are available before any profile update, and is kept by user id along
   * with the username.
   */
  protected void processMemberData(List<GuildMember> groupMembers) {
    for (final GuildMember gm : groupMembers) {
      BaseObserves<GuildMember> profileLoadedEvent = new BaseObserves<GuildMember>() {
        @Override
        public void onUpdate(GuildMember source, Object arg) {
          otherAvatarsByOtherUserIds.put(source.userId, source.getPlayerAvatar());
          if (adapter != null) {
            adapter.notifyDataSetObservers();
          }
        }
      };

      observe(gm, profileLoadedEvent);
      profileLoadedEvent.onUpdate(gm);
      profileLoadedEventsByOtherUserIds.put(gm.userId, profileLoadedEvent);
      otherUsernamesByOtherUserIds.put(gm.userId, gm.username);

      participants.add(gm);
    }

    setupGroupChatUI();
  }

  /**
   * Creates the adapter before starting the connection, so the first history update can attach it.
   * It then restores the draft and wires two text watchers, one for the send button and one for
   * the counter. The IME done action sends the message, and a 4dp left margin is applied while the
   * trade button is hidden.
   */
  protected void setupGroupChatUI() {
    adapter = makeGroupChatAdapter();

    sendPanel.setVisibility(View.VISIBLE);
    loadEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER);

    afterTextChanged(chatEntry.getText());
    chatEntry.addTextChangedListener(this);
    chatEntry.requestFocus();

    chatEntry.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(getResources().getInteger(R.integer.private_chat_message_max_length)), Emoji.emojiInputFilterIfNeeded
    });

    chatEntry.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(android.widget.TextView textView, int imeKey, KeyEvent keyEvent) {
            if (imeKey == EditorInfo.IME_ACTION_DONE) {
              sendChatMessage();
              return true;
            }
            return false;
          }
        }
    );

    chatEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        updateCharsLeft(editable.toString());
      }
    });

    tradeButton.setVisibility(View.GONE);

    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) chatEntry.getLayoutParams();
    p.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()),
        p.topMargin, p.rightMargin, p.bottomMargin);
    chatEntry.setLayoutParams(p);

    progressBar.setVisibility(View.VISIBLE);
    chatEntry.setEnabled(true);

    initializeGroupChatConnection();
  }

  /**
   * Observing the new history and then calling the observer directly builds the list at once,
   * without waiting for the first change notification.
   */
  protected void setGroupChatHistory(GroupChatHistory groupChatHistory) {
    progressBar.setVisibility(View.GONE);
    this.history = groupChatHistory;
    observe(groupChatHistory, historyChanged);
    historyChanged.onUpdate(this.history, null);
  }

  /**
   * A server-side group name takes the title, with the default name and status as the subtitle.
   * Without one, the defaults fill both.
   */
  protected void setTitleAndTitleStatus(GroupChatHistory history) {
    if (history != null && history.groupName != null && !history.groupName.isEmpty()) {
      setTitle(history.groupName);
      setTitleStatus(getDetailedGroupTitleStatus(defaultGroupName, defaultGroupTitleStatus));
    } else {
      setTitle(defaultGroupName);
      setTitleStatus(defaultGroupTitleStatus);
    }
  }

  /**
   * Returns false and shows the empty-state adapter, stacked from the top, when the history is
   * empty. Otherwise it installs the chat adapter, stacked from the bottom so new messages sit at
   * the end.
   */
  boolean setupEmptyMessage() {
    ListAdapter lAdapter = chatList.getAdapter();

    if (history.history.isEmpty()) {
      if (lAdapter == null || !(lAdapter instanceof NoResultsAdapter) ) {
        ListAdapter noResults = new NoResultsAdapter(this, ActivityUtils.tr(R.string.private_chat_empty));
        chatList.setAdapter(noResults);
      }
      chatList.setStackFromBottom(false);
      return false;
    } else {
      if (lAdapter != adapter) {
        chatList.setStackFromBottom(true);
        chatList.setAdapter(adapter);
      }
      return true;
    }
  }

  /**
   * Public entry for the send action; the view argument is not used.
   */
  public void sendChat(final View target) {
    sendChatMessage();
  }

  @Override
  public void onDestroy() {
    // Unsubscribe from guild chat when leaving the chat screen while websockets are connected
    if (SquidApplication.websocketConnected) {
      core.subscriptionManager.unsubscribeGuildChat(groupId);
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    // The draft is saved only when the other user ids are known. The poll is paused, not torn
    // down.
    if (otherUserIds != null && !otherUserIds.isEmpty()) {
      saveEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER);
    }
    if (gcConnection != null) {
      gcConnection.pause();
    }

    super.onPause();
  }
}
