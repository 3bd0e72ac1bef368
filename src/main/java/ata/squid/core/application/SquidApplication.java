/*
 * Holds the app-wide state of the game client: the server endpoint from config, the stores and
 * managers rebuilt from each login packet, and the switch between polling and websocket updates.
 * onCreate reads the endpoint and sets up what exists before any login: metrics, media, Helpshift,
 * reCAPTCHA, a refresh-token migration and the install referrer lookup. processLoginPacket builds
 * stores and managers from a login response, and startPolling starts polls on the shared WORKERS
 * pool and then connects the websocket. While the websocket is up, most polls are paused and
 * replaced by channel subscriptions. A drop restarts them and reconnects with jittered exponential
 * backoff, and pausePolling unsubscribes and stops everything. It also rate-limits two call types
 * and keeps notification preferences in sync with the push settings.
 */
package ata.squid.core.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import ata.common.ActivityUtils;
import ata.common.InviteFriendsCounter;
import ata.common.ShortcutCounter;
import ata.core.ATAApplication;
import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.server_config.ServerConfig;
import ata.core.managers.GDPRManager;
import ata.core.meta.Model;
import ata.core.util.AbstractDbHelper;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.hunt_event.HuntEventCommonActivity;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.managers.AtaAccountManager;
import ata.squid.core.managers.CollectionPackManager;
import ata.squid.core.managers.CollectionPackMultiOpenManager;
import ata.squid.core.managers.CompanionManager;
import ata.squid.core.managers.CompetitionManager;
import ata.squid.core.managers.CoupleManager;
import ata.squid.core.managers.CrossPromoManager;
import ata.squid.core.managers.DormBattleManager;
import ata.squid.core.managers.EventManager;
import ata.squid.core.managers.FightManager;
import ata.squid.core.managers.GiftManager;
import ata.squid.core.managers.GroupChatManager;
import ata.squid.core.managers.GroupMissionManager;
import ata.squid.core.managers.GuildManager;
import ata.squid.core.managers.HelpshiftManager;
import ata.squid.core.managers.IncrementerManager;
import ata.squid.core.managers.LeaderboardManager;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.managers.MessageManager;
import ata.squid.core.managers.MetricsManager;
import ata.squid.core.managers.MissionManager;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.managers.NewsManager;
import ata.squid.core.managers.NotificationsManager;
import ata.squid.core.managers.PointsManager;
import ata.squid.core.managers.PrivacyManager;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.managers.PromotionManager;
import ata.squid.core.managers.PublicChatManager;
import ata.squid.core.managers.PurchaseManager;
import ata.squid.core.managers.QuestManager;
import ata.squid.core.managers.RecaptchaManager;
import ata.squid.core.managers.RegenManager;
import ata.squid.core.managers.RegistrationManager;
import ata.squid.core.managers.RelationshipManager;
import ata.squid.core.managers.RewardManager;
import ata.squid.core.managers.RewardedVideoManager;
import ata.squid.core.managers.RoomManager;
import ata.squid.core.managers.SubscriptionManager;
import ata.squid.core.managers.TargetedOfferManager;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.managers.TunaAndroidStoreManager;
import ata.squid.core.managers.UserManager;
import ata.squid.core.managers.VaultManager;
import ata.squid.core.managers.VideoRewardManager;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.offer_reward.OfferRewardData;
import ata.squid.core.models.offer_reward.OfferRewardManager;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.core.models.video_reward.VideoRewardData;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CollectionPackStore;
import ata.squid.core.stores.CompetitionStore;
import ata.squid.core.stores.GroupChatStore;
import ata.squid.core.stores.HelpshiftStore;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.core.stores.MediaStore;
import ata.squid.core.stores.ModeratorMessagesStore;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.NotificationStore;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.core.stores.RecommenderStore;
import ata.squid.core.stores.RelationshipStore;
import ata.squid.core.stores.RewardedVideoStore;
import ata.squid.core.stores.RewardedVideoTransientItemStore;
import ata.squid.core.stores.RoomStore;
import ata.squid.core.stores.SocialStore;
import ata.squid.core.stores.SubscriptionStore;
import ata.squid.core.stores.TargetedOfferStore;
import ata.squid.core.stores.VideoRewardOfferStore;
import ata.squid.kaw.R;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Injector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PropertyChangeListener to hear subscription-status changes from the SubscriptionStore
 * it registers itself on during login.
 */
public class SquidApplication extends ATAApplication implements PropertyChangeListener {
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getCanonicalName();

    /**
     * The same object as the parent's session client, narrowed to RemoteOAuthClient in
     * processLoginPacket after the parent has set it.
     */
    public RemoteOAuthClient sessionClient;

    public CompanionManager companionManager;
    public VaultManager vaultManager;
    public GiftManager giftManager;
    public OfferRewardManager offerRewardManager;
    public LeaderboardManager leaderboardManager;
    public AccountStore accountStore;
    public PublicChatStore publicChatStore;
    public SocialStore socialStore;
    public NewsStore newsStore;
    public GroupChatStore groupChatStore;
    public MarketplaceFeatureStore marketplaceFeatureStore;
    public MediaStore mediaStore;
    public ModeratorMessagesStore moderatorMessagesStore;
    public HelpshiftStore helpshiftStore;
    public HelpshiftManager helpshiftManager;
    public RecommenderStore recommenderStore;
    public RegistrationManager registrationManager;
    public LinkManager linkManager;
    public TunaAndroidStoreManager tunaAndroidStoreManager;
    public TradeManager tradeManager;
    public GroupChatManager groupChatManager;
    public PublicChatManager publicChatManager;
    public PrivateChatManager privateChatManager;
    public RelationshipStore relationshipStore;
    public RoomStore roomStore;
    public GroupMissionManager groupMissionManager;
    public QuestManager questManager;
    public CompetitionManager competitionManager;
    public PointsManager pointsManager;
    public TargetedOfferStore targetedOfferStore;
    public AtaAccountManager ataAccountManager;
    public CompetitionStore competitionStore;
    public CrossPromoManager crossPromoManager;
    public AppLovinVideoManager appLovinVideoManager;
    public RewardedVideoManager rewardedVideoManager;
    public RewardedVideoStore rewardedVideoStore;
    public RewardedVideoTransientItemStore rewardedVideoTransientItemStore;
    public NotificationStore notificationStore;
    public CollectionPackStore collectionPackStore;
    public CollectionPackManager collectionPackManager;
    public CollectionPackMultiOpenManager collectionPackMultiOpenManager;
    public VideoRewardOfferStore videoRewardOfferStore;
    public SubscriptionStore subscriptionStore;
    /**
     * Final and created with the instance, but it reads techTree only when called, not at
     * construction.
     */
    public final ItemAlerter itemAlerter = new ItemAlerter();

    public GuildManager guildManager;
    public CoupleManager coupleManager;
    public FightManager fightManager;
    public MessageManager messageManager;
    public MetricsManager metricsManager;
    public MissionManager missionManager;
    public ModeratorManager moderatorManager;
    public NewsManager newsManager;
    public PrivacyManager privacyManager;
    public PromotionManager promotionManager;
    public RecaptchaManager recaptchaManager;
    public RewardManager rewardManager;
    public GDPRManager gdprManager;

    public ShortcutCounter shortcutCounter;
    public InviteFriendsCounter inviteFriendsCounter;

    private InstallReferrerClient installReferrerClient;

    public RelationshipManager relationshipManager;
    public RegenManager regenManager;
    public DormBattleManager dormBattleManager;
    public FirebaseAnalytics firebaseAnalytics;


    public TechTree techTree;
    // Item id to point an arrow at
    public Integer itemIdToHighlight = null;
    public UserManager userManager;
    public EventManager eventManager;
    public PurchaseManager purchaseManager;
    public NotificationsManager notificationsManager;
    public VideoRewardManager videoRewardManager;
    /**
     * Created once in onCreate and kept across logins; each login with an account registers its
     * hooks and refills it from the packet.
     */
    public QuestData questData;

    public IncrementerManager incrementerManager;
    public TargetedOfferManager targetedOfferManager;

    public RoomManager roomManager;

    // from server config
    public String realm;
    public int serverPort;
    /**
     * Also the key under which refresh tokens are stored: the onCreate migration reads it, and
     * refreshTokenKey() and getRefreshToken() use it.
     */
    public String serverUrl;


    /**
     * Starts from the server config and is replaced by the login packet's websocket_domain when
     * that key is present and not the text null.
     */
    public String websocketServerUrl;
    public boolean useSecureWebsocket;

    /**
     * offerRewardData is made once in onCreate; videoRewardData is rebuilt on every login that has
     * an account.
     */
    public VideoRewardData videoRewardData = null;
    public OfferRewardData offerRewardData = null;

    /**
     * Both come from the login packet, and a missing key leaves each at its previous value.
     */
    public boolean resetAccountEnabled;
    public boolean ignorePercentEquipmentStats;

    public SubscriptionManager subscriptionManager;

    /**
     * Bounds for the reconnect backoff in onWebsocketDisconnected. The delay starts at 1, doubles
     * after each reconnect attempt and is capped at 120, so it runs 1, 2, 4, 8, 16, 32, 64, 120.
     */
    public static final int MIN_WEBSOCKET_RECONNECT_DELAY = 1;
    public static final int MAX_WEBSOCKET_RECONNECT_DELAY = 120;
    /**
     * Current backoff step, reset to the minimum in onCreate and after each successful websocket
     * connection.
     */
    private int websocketReconnectDelay;

    public static final int DEFAULT_CHANNEL = 16;

    /**
     * Polling fallbacks, each made by a manager's makePoll in startPolling and run on WORKERS.
     * They stay null until the first startPolling, which is why every pause and restart checks for
     * null first.
     */
    private PollingConnection pmConnection;
    private PollingConnection noticesConnection;
    private PollingConnection chatConnection;
    private PollingConnection giftConnection;
    private PollingConnection regenConnection;
    private PollingConnection questConnection;
    private PollingConnection competitionConnection;
    /**
     * True while updates should be off. It is set in onCreate and pausePolling and cleared in
     * startPolling and onWebsocketConnected. A websocket drop schedules a reconnect only while
     * this is false.
     */
    private boolean pollingStopped;

    public boolean showChatPopup;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only through weak
     * references; without this one the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Poll intervals from the login packet. These four and competitionsPingRate are required
     * there, and login fails if any is missing.
     */
    public int noticesPingRate;
    public int chatPingRate;
    public int pmPingRate;
    public int questPingRate;

    public int competitionsPingRate;
    /**
     * Read from the login packet; partyLogPingRate and partyTargetPingRate return a third of each.
     */
    public int groupMissionLogPingRate;
    public int groupMissionTargetPingRate;
    /**
     * Feature switches from the login packet. When its key is missing, clubAnnouncementEnabled and
     * guildAvatarEnabled default to true, chatChannelsEnabled to false, and the multi-dorm flags
     * keep their previous value.
     */
    public boolean clubAnnouncementEnabled;
    public boolean chatChannelsEnabled;
    public boolean guildAvatarEnabled;
    public boolean helpshiftEnabled;
    public boolean multiDormRoomsEnabled;
    public boolean fullMultiDormsEnabled;

    public boolean avatarStoreV1Enabled;


    /**
     * Looks the token up under serverUrl, the same key refreshTokenKey() returns and the onCreate
     * migration writes.
     */
    public String getRefreshToken() {
        return AccountAuthenticator.refreshToken(this, serverUrl);
    }

    public static final String FACEBOOK_PREFS = "facebook_prefs";
    public static final String AUTHENTICATION_PREFS = "authentication";

    /**
     * Static, so it is shared across the process. It is set true in onWebsocketConnected and false
     * when onWebsocketDisconnected handles a drop.
     */
    public static boolean websocketConnected = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here in attachBaseContext so classes outside the main dex
        // file can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Polling counts as stopped until startPolling runs, so an early websocket drop schedules
        // no reconnect.
        pollingStopped = true;
        websocketReconnectDelay = MIN_WEBSOCKET_RECONNECT_DELAY;

        // The endpoint comes from the app's meta-data config; later, the login packet may override
        // only the websocket URL.
        ServerConfig config = metaData.remoteServerConfig();
        realm = config.realm;
        serverUrl = config.serverUrl;
        serverPort = config.serverPort;
        websocketServerUrl = config.websocketServerUrl;
        useSecureWebsocket = config.useSecureWebsocket;

        // Per-call limits for incrementActivityCount, with counts zeroed just below. The maps are
        // instance fields initialized at construction, so they already exist here even though they
        // are declared further down.
        activityLimit.put("RemoteProfile", 5);
        activityLimit.put("WallPost", 10);

        this.resetActivityCount();

        // Published as the process-wide instance; processLoginPacket itself reaches
        // competitionStore through this static reference.
        SquidApplication.sharedApplication = this;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Metrics use a plain client on the configured endpoint, so pings work before any session
        // exists; setupApplication uses it to record login events.
        RemoteClient remoteClient = new RemoteClient(serverUrl, serverPort);
        metricsManager = new MetricsManager(remoteClient);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));

        shortcutCounter = new ShortcutCounter(this);
        inviteFriendsCounter = new InviteFriendsCounter(this);

        offerRewardData = new OfferRewardData();

        questData = new QuestData();

        // Create Media Manager
        mediaStore = new MediaStore(getResources().getString(R.string.media_url), this);

        // Create empty HelpshiftStore object
        helpshiftStore = new HelpshiftStore();
        // Helpshift is configured here, but it is set up for the player only in
        // processLoginPacket, and only when the login packet enables it.
        helpshiftManager = new HelpshiftManager(helpshiftStore, this, getString(R.string.helpshift_platform_id),
                getString(R.string.helpshift_domain), getString(R.string.helpshift_webpage), realm);

        // Created with the site key before login; processLoginPacket later enables it per split
        // test and runs a login assessment.
        recaptchaManager = new RecaptchaManager(this, getResources().getString(R.string.recaptcha_site_key));

        // Move a refresh token stored in the authentication preferences to the
        // account authenticator and clear those preferences.
        SharedPreferences authenticationPrefs = getSharedPreferences(AUTHENTICATION_PREFS, Context.MODE_PRIVATE);
        String refreshTokenKey = serverUrl;
        String refreshToken = authenticationPrefs.getString(refreshTokenKey, null);
        if (refreshToken != null) {
            // Only a non-null token is moved. Afterwards the whole authentication file is cleared
            // with a synchronous commit, so a stored token is moved at most once.
            AccountAuthenticator.updateRefreshToken(this, serverUrl, refreshToken);
            authenticationPrefs.edit().clear().commit();
        }

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();

        // Crash reports get the device id as a custom key when one is available; the user id is
        // added after login.
        String androidId = Utility.getAndroidId(ATAApplication.sharedApplication);
        if (androidId != null) {
            firebaseCrashlytics.setCustomKey("user_android_id", androidId);
        }

        if (Utility.getReferrer() == null) {  // don't call this more than once
            try {
                // Query library for the install referrer api and grab the referrer
                installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                // startConnection returns at once, and the outcome arrives later in this listener.
                installReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    String referrer = installReferrerClient.getInstallReferrer().getInstallReferrer();
                                    // Only a non-empty referrer is stored; once it is stored,
                                    // getReferrer() is non-null, and the check above skips this
                                    // lookup.
                                    if (referrer != null && !"".equals(referrer)) {
                                        Utility.setReferrer(referrer);
                                    }
                                } catch (RemoteException ignore) {}
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // do nothing
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // do nothing
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        /* do nothing */
                    }
                });
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * There are three cases. Without a loginManager, the callback fails at once with a restart
     * message. Otherwise the connection resumes with the loaded tech tree's version, or with the
     * version bundled in resources when no tree is loaded yet.
     */
    private void resumeConnection(RemoteClient.Callback<Void> callback) {
        if (loginManager == null) {
            callback.onFailure(new RemoteClient.Failure("Setup failed. Restart app."));
        } else if (techTree != null) {
            loginManager.resumeConnection(techTree.getVersion(), callback);
        } else {
            loginManager.resumeConnection(getResources().getString(R.string.techtree_version), callback);
        }
    }

    @Override
    public void onRestart(final RemoteClient.Callback<Void> callback) {
        // Delegates to resumeConnection, so a restart reports success or failure through the
        // caller's callback.
        resumeConnection(callback);
    }

    /**
     * Runs when the websocket is up. It pauses the pm, notices, chat, gift and quest polls, whose
     * data now comes through subscriptions; regen and competition polls keep running. It is
     * synchronized on this, like pausePolling, startPolling and the disconnect handler, so their
     * state changes don't interleave.
     */
    public synchronized void onWebsocketConnected() {
        if (pmConnection != null) {
            pmConnection.pause();
        }
        if (noticesConnection != null) {
            noticesConnection.pause();
        }
        if (chatConnection != null) {
            chatConnection.pause();
        }
        if (giftConnection != null) {
            giftConnection.pause();
        }
        if (questConnection != null) {
            questConnection.pause();
        }

        // Subscribes every channel the paused polls served; guild chat follows only when the
        // player has a guild.
        subscriptionManager.subscribeGlobalChat();
        subscriptionManager.subscribeClubAnnouncementChat();
        subscriptionManager.subscribeClanChat();
        subscriptionManager.subscribePrivateMessage();
        subscriptionManager.subscribeGifts();
        subscriptionManager.subscribeNotices();
        subscriptionManager.subscribeQuests();


        GuildInfo guildInfo = accountStore.getGuildInfo();
        // A guildId of 0 is treated as no guild, so nothing is subscribed.
        if(guildInfo != null && guildInfo.guildId!= 0) {
            subscriptionManager.subscribeGuildChat(accountStore.getGuildInfo().guildId);
        }
        // A successful connection resets the backoff, so the next drop starts again at the minimum
        // delay. It also clears pollingStopped so that drop will reconnect.
        websocketConnected = true;
        websocketReconnectDelay = MIN_WEBSOCKET_RECONNECT_DELAY;
        this.pollingStopped = false;
    }

    /**
     * Falls back to polling and schedules a reconnect. Nothing happens when the player is logged
     * out or when WORKERS is shut down or terminated and can't take the restarted polls.
     */
    public void onWebsocketDisconnected() {
        synchronized(this) {
            if (!this.isLoggedIn() || WORKERS.isShutdown() || WORKERS.isTerminated())
                return;
            // Websocket is not connected anymore, do a few things:
            // 1. Restart polling connections to fall back on functionality as usual
            // 2. Restart websocket connection with a randomized delay. It will subscribe to everything again.
            // 3. Make delay longer (EXP backoff)
            if (noticesConnection != null) noticesConnection.restart(WORKERS);
            if (chatConnection != null) chatConnection.restart(WORKERS);
            if (pmConnection != null) pmConnection.restart(WORKERS);
            if (giftConnection != null) giftConnection.restart(WORKERS);
            if (questConnection != null) questConnection.restart(WORKERS);
            websocketConnected = false;
            if(!pollingStopped) {
                // Jitter of 0.75 to 1.25 times the current delay. Example: with delay 4 the
                // reconnect waits between 3 and 5 units and the next delay becomes 8; from 64 the
                // next is min(128, 120) = 120.
                double randomDelay = 0.75 + (Math.random() * 0.5) ;
                subscriptionManager.connect(randomDelay * websocketReconnectDelay);
                websocketReconnectDelay = Math.min(websocketReconnectDelay*2, MAX_WEBSOCKET_RECONNECT_DELAY);
            }
        }
    }

    public static Injector injector;
    public static SquidApplication sharedApplication = null;

    public Intent openHuntEvent(int eventId)  {
        return ActivityUtils.appIntent(HuntEventCommonActivity.class);
    }

    /**
     * Divides the group mission rates by three and rounds to the nearest integer. A log rate of 10
     * gives round(3.33) = 3, a rate of 5 gives round(1.67) = 2, and 1 gives 0.
     */
    public int partyLogPingRate() {
        return Math.round((float)groupMissionLogPingRate / 3.0f);
    }
    public int partyTargetPingRate() {
        return Math.round((float)groupMissionTargetPingRate / 3.0f);
    }

    /**
     * Stops real-time updates. It first marks polling as stopped so a later websocket drop
     * schedules no reconnect, then unsubscribes every channel if the websocket is active, and then
     * lets the parent pause polling.
     */
    @Override
    public synchronized void pausePolling() {
        pollingStopped = true;

        // Before any login with an account, subscriptionManager is still null, and this whole
        // block is skipped.
        if (subscriptionManager != null && subscriptionManager.isActive()) {
            subscriptionManager.unsubscribeGlobalChat();
            subscriptionManager.unsubscribeClubAnnouncementChat();
            subscriptionManager.unsubscribeClanChat();
            subscriptionManager.unsubscribePrivateMessage();
            subscriptionManager.unsubscribeGifts();
            subscriptionManager.unsubscribeNotices();
            subscriptionManager.unsubscribeQuests();

            // Unsubscribe from current guild chat
            GuildInfo guildInfo = accountStore.getGuildInfo();
            if(guildInfo != null && guildInfo.guildId!= 0) {
                subscriptionManager.unsubscribeGuildChat(accountStore.getGuildInfo().guildId);
            }
            // Unsubscribe from previously joined in-mission guild chats
            for (int subscribedGuildId : groupChatStore.getSubscribedGroupIds()) {
                subscriptionManager.unsubscribeGuildChat(subscribedGuildId);
            }

            // Cleanup runs on AsyncTask's background executor, so this synchronized method does
            // not wait for it.
            AsyncTask.execute(() -> subscriptionManager.cleanup());
        }


        super.pausePolling();

        // After the parent's pause, WORKERS is replaced with a fresh three-thread scheduled pool;
        // startPolling shuts it down and replaces it again.
        WORKERS = Executors.newScheduledThreadPool(3);
    }

    /**
     * Moves the guild chat subscription from previousGuildId to guildId. Example: 12 to 0 only
     * leaves chat 12; 0 to 7 joins chat 7 and rechecks all chats; equal ids do nothing. The whole
     * step is skipped unless the subscription manager exists and is active.
     */
    public void playerGuildInfoChanged() {
        GuildInfo guildInfo = accountStore.getGuildInfo();
        if (subscriptionManager != null && subscriptionManager.isActive() && guildInfo != null) {
            int previousGuild = guildInfo.previousGuildId;
            int currentGuild = guildInfo.guildId;

            if (previousGuild != currentGuild) {
                if (previousGuild != 0) {
                    subscriptionManager.unsubscribeGuildChat(previousGuild);
                }
                if (currentGuild != 0) {
                    subscriptionManager.subscribeGuildChat(currentGuild);
                    publicChatManager.checkAllChats();
                }
            }
        }


    }

    public void playerLeaveGuild() {
        // The guild chat is reset before the subscription change is applied.
        publicChatManager.resetGuildChat();
        playerGuildInfoChanged();
    }

    @Override
    public void processLoginPacket(JSONObject response) throws RemoteClient.FriendlyException {
        super.processLoginPacket(response);
        // The parent's fields hold wider types, and these casts narrow them for this class.
        sessionClient = (RemoteOAuthClient)super.sessionClient;
        techTree = (TechTree) super.techTree;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        accountStore = new AccountStore(techTree);
        publicChatStore = new PublicChatStore();
        socialStore = new SocialStore();
        groupChatStore = new GroupChatStore();
        marketplaceFeatureStore = new MarketplaceFeatureStore();
        recommenderStore = new RecommenderStore();
        moderatorMessagesStore = new ModeratorMessagesStore();
        relationshipStore = new RelationshipStore();
        competitionStore = new CompetitionStore();
        targetedOfferStore = new TargetedOfferStore();
        notificationStore = new NotificationStore(this);
        roomStore = new RoomStore();
        rewardedVideoStore = new RewardedVideoStore(this);
        rewardedVideoTransientItemStore = new RewardedVideoTransientItemStore(this);
        collectionPackStore = new CollectionPackStore();
        videoRewardOfferStore = new VideoRewardOfferStore();

        if (hasNoAccount()) {
            // In this branch, the three managers get the plain remoteClient instead of
            // sessionClient, and no other manager is created.
            registrationManager = new RegistrationManager(this.remoteClient, techTree);
            linkManager = new LinkManager(this.remoteClient);
            ataAccountManager = new AtaAccountManager(this.remoteClient);
            accountStore = new AccountStore(techTree);

        } else {
            try {
                // Parsing the account has to succeed; a JSON error aborts login with a user-facing
                // message. After that, crash reports and analytics are tagged with the player's
                // user id.
                accountStore.update(response);
                FirebaseCrashlytics.getInstance().setUserId(String.valueOf(accountStore.getPlayer().userId));
                firebaseAnalytics.setUserId(String.valueOf(accountStore.getPlayer().userId));

            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(getString(R.string.error_load_account), e);
            }

            String preferenceFile = NewsStore.PREFS_NAME();
            // newsStore has to exist before newsManager and relationshipManager below, which take
            // it. The last viewed notice id defaults to 0.
            newsStore = new NewsStore(getSharedPreferences(preferenceFile, Context.MODE_PRIVATE));
            newsStore.setLastReceivedNoticeId(response.optInt("notices_last_viewed_id", 0));

            // Read before SubscriptionManager is built, because that constructor takes
            // websocketServerUrl. A missing key, a JSON error or the text null, in any letter
            // case, keeps the config value.
            if (response.has("websocket_domain")) {
                try {
                    String serverUrl = response.getString("websocket_domain");
                    if (serverUrl != null && !"null".equals(serverUrl.toLowerCase())) {
                        this.websocketServerUrl = serverUrl;
                    }
                } catch (JSONException e) {
                    DebugLog.e(TAG, "unable to parse websocket domain from login packet", e);
                }
            }

            ataAccountManager = new AtaAccountManager(this.sessionClient);
            tunaAndroidStoreManager = new TunaAndroidStoreManager(sessionClient, this, techTree, accountStore);
            // The same object also fills the parent's androidStoreManager.
            androidStoreManager = tunaAndroidStoreManager;
            subscriptionStore = new SubscriptionStore();
            // The listener is attached before getUserSubscriptions is called, so subscription
            // status changes from that request can reach propertyChange.
            subscriptionStore.addPropertyChangeListener(this);
            tunaAndroidStoreManager.getUserSubscriptions(accountStore.getPlayer().userId, null);
            coupleManager = new CoupleManager(sessionClient, accountStore);
            fightManager = new FightManager(sessionClient, accountStore);
            giftManager = new GiftManager(sessionClient, accountStore, socialStore);
            guildManager = new GuildManager(sessionClient, accountStore);
            groupMissionManager = new GroupMissionManager(sessionClient, accountStore);
            leaderboardManager = new LeaderboardManager(sessionClient);
            messageManager = new MessageManager(sessionClient);
            missionManager = new MissionManager(sessionClient, accountStore);
            moderatorManager = new ModeratorManager(sessionClient, moderatorMessagesStore);
            newsManager = new NewsManager(sessionClient, newsStore);
            pointsManager = new PointsManager(sessionClient, marketplaceFeatureStore);
            privacyManager = new PrivacyManager(sessionClient);
            privateChatManager = new PrivateChatManager(sessionClient, socialStore);
            groupChatManager = new GroupChatManager(sessionClient);
            publicChatManager = new PublicChatManager(sessionClient, publicChatStore);
            purchaseManager = new PurchaseManager(sessionClient, accountStore, techTree, recommenderStore);
            userManager = new UserManager(sessionClient, accountStore);
            regenManager = new RegenManager(sessionClient, accountStore);
            relationshipManager = new RelationshipManager(sessionClient, socialStore, newsStore, relationshipStore);
            linkManager = new LinkManager(sessionClient);
            vaultManager = new VaultManager(sessionClient, accountStore);
            subscriptionManager = new SubscriptionManager(sessionClient, websocketServerUrl, useSecureWebsocket);
            eventManager = new EventManager(sessionClient);
            // Needs the player's user id, so it has to come after accountStore.update above.
            appLovinVideoManager = new AppLovinVideoManager(this, accountStore.getPlayer().userId);
            // A fresh holder for each login; it is filled from the packet further down, after its
            // hooks are registered.
            videoRewardData = new VideoRewardData();
            videoRewardManager = new VideoRewardManager(sessionClient, videoRewardData);
            offerRewardManager = new OfferRewardManager(sessionClient, offerRewardData);
            questManager = new QuestManager(sessionClient, questData);
            tradeManager = new TradeManager(sessionClient);

            rewardManager = new RewardManager(sessionClient);
            gdprManager = new GDPRManager(sessionClient, "game/gdpr");

            companionManager = new CompanionManager(sessionClient, accountStore);
            competitionManager = new CompetitionManager(sessionClient, accountStore, competitionStore, techTree);
            dormBattleManager = new DormBattleManager(sessionClient, accountStore, competitionStore);
            incrementerManager = new IncrementerManager(sessionClient, techTree);
            targetedOfferManager = new TargetedOfferManager(sessionClient, accountStore, targetedOfferStore);
            promotionManager = new PromotionManager(sessionClient);
            notificationsManager = new NotificationsManager(sessionClient, notificationStore);
            crossPromoManager = new CrossPromoManager(sessionClient, accountStore);
            roomManager = new RoomManager(sessionClient, roomStore, accountStore, techTree);
            rewardedVideoManager = new RewardedVideoManager(sessionClient);
            collectionPackManager = new CollectionPackManager(sessionClient);
            collectionPackMultiOpenManager = new CollectionPackMultiOpenManager(sessionClient, collectionPackStore);

            // reCAPTCHA is turned on for every variation except the control; a login assessment is
            // then run.
            int recaptchaVariation = accountStore.getSplitTestVariationForTest("recaptcha");
            recaptchaManager.onLogin(sessionClient, recaptchaVariation != UserSplitTest.VARIATION_CONTROL);
            recaptchaManager.executeAndAssess(RecaptchaAction.LOGIN);

            // Read showcase preferences (filter, sort and sort order)
            try {
                // All three keys are needed. If any is missing, none is applied and the earlier
                // prefs stay.
                int showcaseFilter = response.getInt("showcase_filter");
                int showcaseSort= response.getInt("showcase_sort");
                boolean showcaseSortOrder = response.getBoolean("showcase_sort_order_increasing");
                accountStore.setShowcasePrefs(showcaseFilter, showcaseSort, showcaseSortOrder);
            } catch (JSONException e) {
            }

            try {
                // These rates are required. Any missing one fails the login with an
                // incomplete-response error, and rates read earlier in this block may already have
                // been overwritten by then.
                noticesPingRate = response.getInt("notices_ping_rate");
                chatPingRate = response.getInt("chat_ping_rate");
                pmPingRate = response.getInt("private_message_ping_rate");
                questPingRate = response.getInt("quest_task_state_ping_rate");
                competitionsPingRate = response.getInt("competitions_ping_rate");
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(getString(R.string.error_incomplete_server_response), e);
            }

            try {
                resetAccountEnabled = response.getBoolean("reset_enabled");
            } catch (JSONException e) {

            }

            try {
                // A missing promo falls back to 0 and a missing wall URL to null. A URL that is
                // the text null is not stored, which leaves the manager's previous value.
                offerRewardManager.setOfferWallPromo(response.getInt("offer_wall_promo"));
            } catch (JSONException e) {
                offerRewardManager.setOfferWallPromo(0);
            }

            try {
                String offerWallUrl = response.getString("rev_u_offer_wall_url");
                if (offerWallUrl != null && !"null".equals(offerWallUrl.toLowerCase()))
                    offerRewardManager.setRevUOfferWallURL(offerWallUrl);
            } catch (JSONException e) {
                offerRewardManager.setRevUOfferWallURL(null);
            }

            // A missing key defaults to true here and for group_avatar_enabled below; the chat
            // popup and chat channel flags default to false.
            try {
                clubAnnouncementEnabled = response.getBoolean("group_announcement_enabled");
            } catch (JSONException e) {
                clubAnnouncementEnabled = true;
            }

            try {
                showChatPopup = response.getBoolean("show_chat_popup");
            } catch (JSONException e) {
                showChatPopup = false;
            }

            try {
                chatChannelsEnabled = response.getBoolean("chat_channels_enabled");
            } catch (JSONException e) {
                chatChannelsEnabled = false;
            }

            try {
                guildAvatarEnabled = response.getBoolean("group_avatar_enabled");
            } catch (JSONException e) {
                guildAvatarEnabled = true;
            }

            try {
                // If the target key is missing, the target rate becomes 0 and the log rate is not
                // read. If only the log key is missing, the target rate that was already read is
                // also reset to 0.
                groupMissionTargetPingRate = response.getInt("group_mission_target_ping_rate");
                groupMissionLogPingRate = response.getInt("group_mission_log_ping_rate");
            } catch (JSONException e) {
                groupMissionTargetPingRate = 0;
            }

            {
                // load video reward data
                videoRewardData.registerHooks();
                try {
                    videoRewardData.update(response);
                } catch (JSONException e) {
                    throw new RemoteClient.FriendlyException("Video reward parsing failed", e);
                }
            }

            // read uncollected rewards count
            try {
                // When the reward and message keys below are missing, the code writes zero or
                // false straight into the fields instead of calling the setters.
                int uncollectedRewardsCount = response.getInt("uncollected_rewards_count");
                rewardManager.setUncollectedRewardsCount(uncollectedRewardsCount);
            } catch (JSONException e) {
                rewardManager.uncollectedRewardsCount = 0;
            }

            // read show reward inbox state
            try {
                boolean showInbox = response.getBoolean("show_reward_inbox");
                rewardManager.setShowRewardInbox(showInbox);
            } catch (JSONException e) {
                rewardManager.showRewardInbox = false;
            }

            try {
                // A missing GDPR message id leaves the manager's stored value unchanged.
                int lastDismissedGdprMessageId = response.getInt("gdpr_last_message_id");
                gdprManager.setGdprLastMessageId(lastDismissedGdprMessageId);
            } catch (JSONException e) {
            }

            try {
                boolean showReviewPrompt = response.getBoolean("show_review_prompt");
                messageManager.setShowReviewPrompt(showReviewPrompt);
            } catch (JSONException e) {
                messageManager.showReviewPrompt = false;
            }

            try {
                boolean askEmailVerification = response.getBoolean("ask_email_verification");
                messageManager.setAskEmailVerification(askEmailVerification);
            } catch (JSONException e) {
                messageManager.askEmailVerification = false;
            }

            try {
                boolean showMarketingConsent = response.getBoolean("show_marketing_consent");
                messageManager.setShowMarketingConsent(showMarketingConsent);
            } catch (JSONException e) {
                messageManager.showMarketingConsent = false;
            }

            try {
                JSONObject args;
                args = response.getJSONObject("competition_config_information");
                // The three competition ids are set together: if any key is missing, all three
                // become null.
                dormBattleManager.voteTokenId = args.getInt("competition_vote_token_id");
                dormBattleManager.supportVoteTokenId = args.getInt("competition_support_vote_token_id");
                dormBattleManager.incrementerHook = args.getInt("competition_incrementer_hook");
            } catch (JSONException e) {
                dormBattleManager.voteTokenId = null;
                dormBattleManager.supportVoteTokenId = null;
                dormBattleManager.incrementerHook = null;
            }


            // A missing key clears the highlight, so no arrow carries over from an earlier login.
            try {
                // test arrow
                itemIdToHighlight = response.getInt("show_arrow_item_id");
            } catch (JSONException e) {
                itemIdToHighlight = null;
            }

            try {
                boolean showGDPRDialog = response.getBoolean("show_gdpr_dialog");
                gdprManager.setShowGDPRDialog(showGDPRDialog);
            } catch (JSONException e) {
                gdprManager.setShowGDPRDialog(false);
            }

            // A missing key counts as enabled.
            competitionStore.competitionScoreTypeCapEnabled = response.optBoolean("competition_score_type_cap_enabled", true);

            try {
                // Competition state is optional. If the instances apply but the progresses are
                // missing, the instances stay applied and the error is ignored.
                JSONObject competitionState = response.getJSONObject("competition_state");
                JSONObject instances = competitionState.getJSONObject("competition_instances");
                if (instances != null) {
                    sharedApplication.competitionStore.onCompetitionInstancesUpdate(instances);
                }
                JSONObject progresses = competitionState.getJSONObject("competition_progresses");
                sharedApplication.competitionStore.onCompetitionProgressesUpdate(progresses);
            } catch (JSONException ignored){ }

            questData.registerHooks();
            // Hooks are registered first; then the quest data is filled from the packet together
            // with the tech tree's static questlines.
            questData.updateWithLoginPackAndTechTree(response, techTree.getStaticQuestlines());

            try {
                // Both targeted-offer sections are optional, and a missing packet or popup leaves
                // the freshly created store as it is.
                JSONObject json = response.getJSONObject("targeted_offers");
                TargetedOfferPacket targetedOfferPacket = Model.create(TargetedOfferPacket.class, json);
                targetedOfferStore.updateTargetedOfferData(targetedOfferPacket);
            } catch (JSONException e) {
            }

            // pick up targeted offer popup from login
            try {
                JSONObject json = response.getJSONObject("targeted_offer_popup");
                TargetedOfferInstance targetedOfferInstance = Model.create(TargetedOfferInstance.class, json);
                targetedOfferStore.setHomeInstance(targetedOfferInstance);
            } catch (JSONException e) {
                // do nothing
            }

            roomStore.updateWithLoginPacket(response);

            // An event counts as active when it starts before, and ends after, the current server
            // time plus 28*60*60 = 100800. Any such event switches the reminder from the
            // server-sent regen notice to a local event alarm.
            boolean hasActiveEvents = false;
            for (HuntEventInfo eventInfo : this.accountStore.getEvents().events.values()) {
                if (eventInfo.startDate < (this.getCurrentServerTime() + (28*60*60)) && eventInfo.endDate > (this.getCurrentServerTime() + (28*60*60))) {
                    hasActiveEvents = true;
                }
            }

            if (!hasActiveEvents) {
                // schedule notification
                Random sr = new Random();
                // nextInt(9) yields 0 to 8, picking one of the nine delays from 20 to 28; for
                // example, 3 selects 23. The notice is sent through the server, and its result is
                // ignored.
                int rand = sr.nextInt(9);
                int hours[] = {20, 21, 22, 23, 24, 25, 26, 27, 28};
                messageManager.sendRegenNotice(hours[rand], "You are now fully regenerated!", new RemoteClient.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                    }
                });
            } else {
                // schedule notification
                Intent alarmIntent = new Intent("ata.squid.SHOW_EVENT_NOTIFICATION");
                // The extra carries 24, while the alarm below fires after a random 20 to 28 hours.
                alarmIntent.putExtra("hours", 24);

                alarmIntent.setPackage(getApplicationContext().getPackageName());
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 0 with FLAG_UPDATE_CURRENT makes each login replace the earlier
                    // pending service intent for this action instead of adding another.
                    // FLAG_IMMUTABLE exists from Android M on, and newer releases require a
                    // mutability flag.
                    pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                Random sr = new Random();
                int rand = sr.nextInt(9);
                int hours[] = {20, 21, 22, 23, 24, 25, 26, 27, 28};
                calendar.add(Calendar.HOUR, hours[rand]);
                // RTC alarms go off at wall-clock time but don't wake the device; an alarm that
                // comes due while the device sleeps is delivered at the next wake.
                alarm.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
            }

            publicChatStore.updateChatCountryCode(response);

            groupChatStore.getAllGuildsAndMembers();

            // Sets default notification preferences and registers the listener that pushes the
            // blocked-category mask whenever they change.
            initNotificationSettings();

            // Enable helpshift based on login pack
            try {
                // If helpshiftManager is null, the packet is not read and Helpshift stays off; a
                // missing key keeps the previous helpshiftEnabled. The cached push token may be
                // null.
                helpshiftEnabled = (helpshiftManager != null)
                    && response.getBoolean("helpshift_enabled");
                if(helpshiftEnabled) {
                    String token = this.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("FCM_TOKEN", null);
                    helpshiftManager.initializeConfig(response);
                    helpshiftManager.initializeContext(accountStore.getPlayer(), response, token);
                    helpshiftManager.initilizeUnreadCountPolling();
                    notificationsManager.cacheSettingsInBackground();
                }
            }
            catch (JSONException e){
                // do nothing
            }

            // Multi dorm rooms
            try {
                // Missing keys for these flags, and for avatar_store_v1_enabled below, leave the
                // previous value.
                multiDormRoomsEnabled = response.getBoolean("multi_dorm_rooms_enabled");
            } catch (JSONException e) {
                // do nothing
            }
            try {
                fullMultiDormsEnabled = response.getBoolean("full_multi_dorms_enabled");
            } catch (JSONException e) {
                // do nothing
            }

            try {
                ignorePercentEquipmentStats = response.getBoolean("ignore_percent_equipment_stats");
            } catch (JSONException e) {
                // do nothing
            }

            // Rewarded videos
            rewardedVideoStore.registerHooks();
            try {
                // Parse failures in the rewarded video, transient item and collection pack
                // sections are ignored, and those stores stay as they were created above.
                rewardedVideoStore.updateWithLoginPacket(response);
            } catch (JSONException e) {
                // do nothing
            }

            // Depends on `accountStore`
            rewardedVideoStore.updateWithInventory(accountStore.inventory);

            try {
                rewardedVideoTransientItemStore.updateWithLoginPacket(response);
            } catch (JSONException e) {
                // do nothing
            }

            // Collection packs
            try {
                collectionPackStore.updateWithLoginPacket(response);
            } catch (JSONException e) {
                // do nothing
            }

            collectionPackMultiOpenManager.updateFromLoginPacket(response);

            try {
                avatarStoreV1Enabled = response.getBoolean("avatar_store_v1_enabled");
            } catch (JSONException e) {
                // do nothing
            }

            // initialize is called last in the account branch, after the other stores above have
            // been filled.
            videoRewardOfferStore.initialize();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (Objects.equals(event.getPropertyName(), "SubscriptionStore.subscriptionStatusMap")) {
            if (this.rewardedVideoManager != null) {
                this.rewardedVideoManager.getGameState(null);
            }
        }
    }

    /**
     * Shows an item's tech tree name and description under a title, e.g. what a store bonus gives.
     */
    public class ItemAlerter {
        /**
         * Looks the item up in the current tech tree and shows a long toast with the title on one
         * line and "name: description" on the next; for example, title Bonus with item Sword
         * described as +5 shows Bonus, then Sword: +5.
         */
        public void alertWithMetaId(String title, int itemId) {
            Item item = techTree.getItem(itemId);
            Toast.makeText(SquidApplication.this, title + "\n" + item.name + ": " + item.description, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Zeroes only the two tracked calls; incrementActivityCount never counts keys that are missing
     * from both maps.
     */
    public void resetActivityCount() {
        this.activityCount.put("RemoteProfile", 0);
        this.activityCount.put("WallPost", 0);
    }

    private Map<String, Integer> activityLimit = new HashMap<>();
    private Map<String, Integer> activityCount = new HashMap<>();

    /**
     * Counts a call and reports whether its limit is now exceeded; only calls found in both maps
     * are counted. Example: RemoteProfile has limit 5, so calls one to five return false and the
     * sixth returns true because 6 > 5. Counting goes on past the limit until a reset or
     * decrement.
     */
    public boolean incrementActivityCount(String apiCall) {
        if (this.activityCount.containsKey(apiCall) && this.activityLimit.containsKey(apiCall)) {
            // increase number of hits
            this.activityCount.put(apiCall, this.activityCount.get(apiCall) + 1);

            // figure out if the limit has been exceeded
            if (this.activityCount.get(apiCall) > this.activityLimit.get(apiCall)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Undoes one count, never going below zero; unknown calls are ignored.
     */
    public void decrementActivityCount(String apiCall) {
        if (this.activityCount.containsKey(apiCall)) {
            // decrease number of hits
            if (this.activityCount.get(apiCall) > 0) {
                this.activityCount.put(apiCall, this.activityCount.get(apiCall) - 1);
            }
        }

    }

    @Override
    public synchronized boolean setupApplication(final String grantType, Bundle credentials, final RemoteClient.Callback<JSONObject> callback) {
        return super.setupApplication(grantType, credentials, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                callback.onSuccess(result);
                if (grantType.equals("urn:athinkingape:facebook:v1")) {
                    metricsManager.pingEvent("login-oauth_Login_FB");
                } else if (grantType.equals("password")) {
                    metricsManager.pingEvent("login-oauth_Login_ATA");
                } else if (grantType.equals("urn:athinkingape:temporary:v1")) {
                    metricsManager.pingEvent("login-oauth_Login_Guest");
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Starts the polling fallbacks and then the websocket. The old WORKERS pool is stopped with
     * shutdownNow, which interrupts its running tasks, and a new three-thread pool takes its place
     * for all polls to share.
     */
    public synchronized void startPolling() {
        pollingStopped = false;
        WORKERS.shutdownNow(); // Turn off all running processes
        WORKERS = Executors.newScheduledThreadPool(3); // Have three threads available

        setLoggedIn(true);

        try {
            // Each poll is created and started at once on the new pool. If a manager is still
            // null, as when only the no-account branch of processLoginPacket has run, the
            // resulting NullPointerException becomes a RuntimeException, just as a
            // FriendlyException does.
            noticesConnection = newsManager.makePoll(noticesPingRate);
            noticesConnection.restart(WORKERS);

            chatConnection = publicChatManager.makePoll(chatPingRate);
            chatConnection.restart(WORKERS);

            regenConnection = regenManager.makePoll();
            regenConnection.restart(WORKERS); // This poll is just for regen

            pmConnection = privateChatManager.makePoll(pmPingRate);
            pmConnection.restart(WORKERS);

            questConnection = questManager.makePoll(questPingRate);
            questConnection.restart(WORKERS);

            competitionConnection = competitionManager.makePoll(competitionsPingRate);
            competitionConnection.restart(WORKERS);

            // Gift polling runs only when the enable_gift_polling resource parses as true (in any
            // letter case), and it uses chatPingRate.
            if (Boolean.parseBoolean(getString(R.string.enable_gift_polling))) {
                giftConnection = giftManager.makePoll(chatPingRate);
                giftConnection.restart(WORKERS); // uses the chat ping rate
            }

        } catch (RemoteClient.FriendlyException e) {
            throw new RuntimeException(getString(R.string.error_couldnt_start_poll), e);
        } catch (NullPointerException e) {
            throw new RuntimeException(getString(R.string.error_couldnt_start_poll), e);
        }

        // When the websocket connects, onWebsocketConnected pauses most of the polls started
        // above.
        if (subscriptionManager != null)
            subscriptionManager.connect();
    }

    private boolean forceFullLoginOnNextResumeConnection;

    public boolean isForceFullLoginOnNextResumeConnection() {
      return forceFullLoginOnNextResumeConnection;
    }

    public void setForceFullLoginOnNextResumeConnection(boolean forceFullLoginOnNextResumeConnection) {
      this.forceFullLoginOnNextResumeConnection = forceFullLoginOnNextResumeConnection;
    }
    /**
     * The session uses this application's endpoint, which SquidReceiver may have switched since
     * start, rather than the one read from meta-data.
     */
    @Override
    protected Client setupSessionClient(String serverUrl, int serverPort, String accessToken, String macKey) {
        return super.setupSessionClient(this.serverUrl, this.serverPort, accessToken, macKey);
    }

    @Override
    protected String refreshTokenKey() {
        // The same key onCreate uses when it moves an old token into the account authenticator.
        return serverUrl;
    }

    @Override
    protected TechTree createTechTree(Resources resources) throws RemoteClient.FriendlyException {

        return new TechTree(resources, this.getApplicationContext());
    }

    @Override
    protected DbHelper createTechTreeDb() throws RemoteClient.FriendlyException {
        // Registers the singleton for the application context and returns it.
        DbHelper.setInstance(getApplicationContext());
        return DbHelper.getInstance();
    }

    @Override
    public void ensureTechTreeDbCreated() throws RemoteClient.FriendlyException {
        // If the db has not been initialized or its internal database has been deleted
        if (DbHelper.getInstance() == null || !AbstractDbHelper.internalDatabaseFileExists(this.getApplicationContext(), false)) {
            // Recreates the db when there is no instance or its internal database file is gone.
            createTechTreeDb();
        }
    }

    public boolean showQuestCompletedPopUp() {
        // Always true here; a subclass can override it to return false.
        return true;
    }

    public void initNotificationSettings() {
        // Writes true only for keys that don't exist yet, so the user's choices survive; commit
        // writes synchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("new_friend_notification"))
            editor.putBoolean("new_friend_notification", true);
        if (!prefs.contains("new_follower_notification"))
            editor.putBoolean("new_follower_notification", true);
        if (!prefs.contains("new_wall_post_notification"))
            editor.putBoolean("new_wall_post_notification", true);
        if (!prefs.contains("new_private_message_notification"))
            editor.putBoolean("new_private_message_notification", true);
        if (!prefs.contains("other_notification"))
            editor.putBoolean("other_notification", true);
        if (!prefs.contains("new_group_message_notification"))
            editor.putBoolean("new_group_message_notification", true);
        editor.commit();

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Bit mask of the notice categories the user has turned off
                int blockedCategories = 0;
                // Any preference change rebuilds the whole mask from the current values and treats
                // a missing key as enabled. Example: friend and private message turned off give 1
                // | 2 = 3; group messages turned off alone give 0x40 = 64. other_notification is
                // not part of the mask.
                if (!prefs.getBoolean("new_follower_notification", true))
                    blockedCategories |= 8;
                if (!prefs.getBoolean("new_friend_notification", true))
                    blockedCategories |= 1;
                if (!prefs.getBoolean("new_private_message_notification", true))
                    blockedCategories |= 2;
                if (!prefs.getBoolean("new_wall_post_notification", true))
                    blockedCategories |= 4;
                if (!prefs.getBoolean("new_group_message_notification", true))
                    blockedCategories |= 0x40;
                // The full mask is sent on every change, even when the changed key is not one of
                // these five.
                pushNotificationManager.updateSettings(blockedCategories);
            }
        };
        // Registered again on each call, and the field keeps only the newest listener.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }


}
