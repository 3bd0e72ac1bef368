/*
 * Abstract base activity that the game's screens extend: it handles login when the screen resumes,
 * builds each screen inside a shared shell, and shows achievement toasts and quest popups. The
 * shell holds the action bar, a side drawer, player stats and mini chat. onResume picks a login
 * path, and each path that reaches a logged-in state ends in onLoginActivity, which calls the
 * subclass onLogin, then every registered LifecycleFragment, then setupView. The
 * setContentViewWith...Shell methods inflate the shell, inject views and register observers on the
 * application's stores. onPause removes the action bar observers and re-queues unclosed quest
 * popups, and onStop unbinds the polling service unless keepLoginOnNextActivitySwitch was called
 * just before. The inner callback classes turn remote call results into progress dialogs and
 * alerts, or into a return to the login screen when the server reports an expired session.
 */
package ata.squid.common;

import static ata.common.ActivityUtils.appIntent;
import static ata.common.ActivityUtils.tr;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import ata.common.ActionBar;
import ata.common.ActionBar.Action;
import ata.common.ActionBar.HomeAction;
import ata.common.ActionBar.RunnableAction;
import ata.common.ActionBar.ViewRunnable;
import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.chat.PublicChatChannelCommonActivity;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.notice.NoticesCommonActivity.NoticesAction;
import ata.squid.common.notice.SwipeClosePopupFragment;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.quest.QuestCompleteFragment;
import ata.squid.common.quest.QuestProgressFragment;
import ata.squid.common.social.ForumCommonActivity;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.CommonPlayerStatsMiniView;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.MiniChatView;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.PollingService;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuestTask;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.stores.PublicChatStore.PublicChatPreview;
import ata.squid.core.stores.PublicChatStore.UnreadGuildMessages;

import com.facebook.CallbackManager;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;

/**
 * Subclasses must implement onLogin, and should build their screen through one of the
 * setContentViewWith...Shell methods so the injected shell views and observers are in place.
 */
public abstract class BaseActivity extends ObserverActivity {
    /**
     * Two popups for the same quest whose currentDuration values differ by less than this are
     * treated as duplicates in checkAndShowQuestProgressOrCompletion.
     */
    public static final int POPUP_CANCEL_TIME_THRESHOLD = 200;
    /**
     * Static, so it counts creations across all instances of every subclass for the crash
     * reporting keys set in onCreate.
     */
    static int activitiesCreated;

    /**
     * Holds only the most recent achievement toast, so onStop can cancel just that one.
     */
    protected Toast baseActivityToast;

    /**
     * Fragments that receive onLogin after the activity's own onLogin; they register through
     * addFragment and leave through removeFragment.
     */
    protected HashSet<LifecycleFragment> fragments = new HashSet<LifecycleFragment>();

    /**
     * Both actions are created in setupActionBarActions and torn down and nulled in onPause, which
     * also detaches them from the stores they observe.
     */
    private NoticesAction viewNoticesAction = null;
    private SocialCommonActivity.SocialAction viewSocialAction = null;

    /**
     * Static maps keyed by user quest id and by quest task id, shared by every activity instance,
     * holding the last popup duration shown for that key.
     */
    public static Map<Integer, Long> questCompletePopupDurations = new HashMap<Integer, Long>();
    public static Map<Integer, Long> questProgressPopupDurations = new HashMap<Integer, Long>();

    /**
     * Result codes of getAdDisplayPrefs; only WIFI_ONLY_OK and PREFS_OK let checkDisplayAdPrefs go
     * on to show an ad.
     */
    public static int ADS_DISABLED = 1;
    public static int DATA_DISABLED = 2;
    public static int WIFI_ONLY_OK = 3;
    public static int PREFS_OK = 4;

    /**
     * Non-null exactly while this activity holds a binding to PollingService; every unbind site
     * sets it back to null so a later enterLoggedInState binds again.
     */
    protected ServiceConnection pollingServiceConnection = null;

    /**
     * One-shot flag: set by keepLoginOnNextActivitySwitch, it stops the next onStop from unbinding
     * the polling service and is then cleared.
     */
    private boolean keepLoginAlive = false;
    private boolean resumed;
    /**
     * Cleared in onPause so that the next onLoginActivity runs setupView again.
     */
    private boolean isViewSetup;
    private boolean onLoginAdsEnabled;
    private boolean onLoginDataEnabled;
    /**
     * Set when a shell is built and cleared at the start of onResume, so onResumeFragments only
     * shows quest popups for a shell built during the current resume pass.
     */
    private boolean needToCheckAndShowQuestProgress;
    /**
     * Set in onDestroy and cleared again in onResume.
     */
    protected boolean isDestroyed = false;
    
    /**
     * True from onLoginActivity until the next onPause.
     */
    public boolean isLoggedIn;

    /**
     * Assigned at the end of onCreate; anything that uses core in a subclass must run after
     * super.onCreate.
     */
    protected SquidApplication core;
    protected PlayerAvatar myAvatar;
    protected int ownUserId;
    protected String myUsername;

    @InjectView(R.id.actionbar)
    protected ActionBar actionBar;

    @InjectView(R.id.mini_chat)
    private MiniChatView miniChat;

    @InjectView(R.id.player_stats)
    protected AbstractPlayerStats playerStats;

    /**
     * Filled once in onCreate; onResume may copy it back into the resource display metrics.
     */
    protected DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Set by setupActionBarMenu; showActionBarMenu depends on it having run first.
     */
    private DrawerLayout drawerLayout;

    /**
     * Runs displayAd only when the preferences allow ads on the current network, and only after
     * the GDPR question is answered when one is due; otherwise it runs displayPrefs so the user
     * can change the settings.
     */
    public void checkDisplayAdPrefs(final Runnable displayAd, final Runnable displayPrefs) {
        // getAdDisplayPrefs is evaluated up to twice here, and each call re-reads preferences and
        // connectivity.
        if (getAdDisplayPrefs() == BaseActivity.PREFS_OK || getAdDisplayPrefs() == BaseActivity.WIFI_ONLY_OK) {
            // When a GDPR dialog is due, displayAd is handed to the agree listener instead of
            // running directly, so the ad waits for consent.
            if (core.gdprManager.shouldShowGDPRDialog()) {
                int gameId = getResources().getInteger(R.integer.game_id);
                ActivityUtils.showConfirmationDialog(BaseActivity.this, core.gdprManager.getGDPRMessage(gameId), R.string._gdpr_agree, R.string._gdpr_disagree, new BaseActivityGdprAgreeClickListener(this, displayAd), BaseActivityGdprDisagreeClickListener.INSTANCE);
            } else {
                displayAd.run();
            }
        } else {
            displayPrefs.run();
        }
    }

    /**
     * Maps the two ad preferences and the Wi-Fi state to one code. Example: rewards enabled,
     * mobile data ads disabled and no Wi-Fi gives DATA_DISABLED; the same settings with Wi-Fi
     * connected give WIFI_ONLY_OK.
     */
    public int getAdDisplayPrefs() {
        // The two preference fields are refreshed before the forced case returns, so they hold the
        // stored values even when the result is forced.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        onLoginAdsEnabled = prefs.getBoolean("enable_video_rewards", true);
        onLoginDataEnabled = prefs.getBoolean("enable_mobile_data_ads", false);
        // A resource flag can force PREFS_OK regardless of user settings and network.
        if (getResources().getBoolean(R.bool.force_load_sponsorpay)) {
            return PREFS_OK;
        }
        // A missing Wi-Fi NetworkInfo counts as not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) core.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = wifiInfo != null && wifiInfo.isConnected();
        // The ads switch is checked before the network, so disabled ads report ADS_DISABLED even
        // without Wi-Fi.
        if (!onLoginAdsEnabled) {
            return ADS_DISABLED;
        }
        if (!onLoginDataEnabled && !wifiConnected) {
            return DATA_DISABLED;
        }
        // Reached only with Wi-Fi connected, so mobile data ads being off still allows ads here.
        if (!onLoginDataEnabled) {
            return WIFI_ONLY_OK;
        }
        return PREFS_OK;
    }

    /**
     * Shorthand for a shell with no extra view placed ahead of the content.
     */
    private void setContentViewWithShell(int layoutResId, int shellResId) {
        setContentViewWithShell(layoutResId, shellResId, 0);
    }

    /**
     * Builds the view tree in order: shell layout, drawer layout inside the shell's content area,
     * an optional view, then the screen's own layout, with each piece passed to injectSubview.
     */
    private void setContentViewWithShell(int layoutResId, int shellResId, int viewBeforeContentResId) {
        // Everything below looks up ids inside this shell, so it must be set first.
        setContentView(shellResId);
        LinearLayout shellContent = (LinearLayout) findViewById(R.id.shell_content);
        // Inflated with attach set to true, so content_frame from the drawer layout is findable by
        // the next lookup.
        injectSubview(getLayoutInflater().inflate(R.layout.drawer_layout, shellContent, true));
        LinearLayout contentFrame = (LinearLayout) findViewById(R.id.content_frame);
        // A resource id of 0 means no view goes ahead of the content.
        if (viewBeforeContentResId != 0) {
            View beforeView = getLayoutInflater().inflate(viewBeforeContentResId, contentFrame, false);
            contentFrame.addView(beforeView);
            injectSubview(beforeView);
        }
        View content = getLayoutInflater().inflate(layoutResId, contentFrame, false);
        contentFrame.addView(content);
        injectSubview(content);
        // Runs last because it reads actionBar, playerStats and miniChat, the @InjectView fields
        // filled from the inflated views.
        setupAfterSetupContentView();
    }

    /**
     * Sets up the home action, player stats, mini chat and observers once the shell content is inflated.
     */
    private void setupAfterSetupContentView() {
        // Each shell piece is optional, so every injected view is checked for null before use.
        if (actionBar != null) {
            Action homeAction = makeActionBarHomeAction();
            if (homeAction != null) {
                actionBar.setHomeAction(homeAction);
            }
        }
        AbstractPlayerStats playerStats = this.playerStats;
        if (playerStats != null) {
            playerStats.startObservation();
        }

        MiniChatView miniChat = this.miniChat;
        if (miniChat != null) {
            // The mini chat's own injected views are bound before its listeners are created.
            injectSubview(miniChat);
            PublicChatPreview previewObserver = core.publicChatStore.getChatPreview();
            ObserverActivity.Observes<PublicChatPreview> publicChatListener = this.miniChat.getListener(this);
            observe(previewObserver, publicChatListener);
            // Called once by hand with a null argument so the mini chat shows the current preview
            // without waiting for the next change.
            publicChatListener.onUpdate(previewObserver, null);
            // The resource holds text, so it is parsed; anything other than "true" (ignoring case)
            // leaves guild badges off.
            if (Boolean.parseBoolean(getString(R.string.enable_guild_chat_badges))) {
                final UnreadGuildMessages unreadGuildObservable = core.publicChatStore.getGuildUnreadObserver();
                final Observes<UnreadGuildMessages> unreadGuildMessagesObserver = this.miniChat.getUnreadListener(this);
                observe(unreadGuildObservable, unreadGuildMessagesObserver);
                unreadGuildMessagesObserver.onUpdate(unreadGuildObservable, null);
            }
        }

        // These observers are registered for every shell, whatever the layout holds.
        observe(core.accountStore.getAccolades(), userAchievementsChanged);
        observe(core.questData, questCompleteObserver);

        // Marks that onResumeFragments should look for pending quest popups.
        setNeedToCheckAndShowQuestProgress();
    }

    /**
     * Static shortcut so inner classes and subclasses can translate a resource with format
     * arguments.
     */
    public static CharSequence tr(int id, Object... objs) {
        return ActivityUtils.tr(id, objs);
    }

    /**
     * Subclasses may return null to leave the action bar without a home action.
     */
    protected Action makeActionBarHomeAction() {
        return new HomeAction(this, appIntent(HomeCommonActivity.class), R.drawable.actionbar_home);
    }


    /**
     * Called before each menu navigation below so the application's activity count starts over.
     */
    private void startActivityCommon() {
        ((SquidApplication) getApplication()).resetActivityCount();
    }

    public void addFragment(LifecycleFragment frag) {
        fragments.add(frag);
    }

    /**
     * Called from onLoginActivity each time the activity becomes logged in; a FriendlyException
     * raised here is shown to the user and closes the activity.
     */
    protected abstract void onLogin() throws FriendlyException;

    /**
     * @return true if this activity should require a login to view.
     */
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Records the player id, binds the polling service if not already bound, then runs
     * onLoginActivity unless the activity is paused.
     */
    public void enterLoggedInState() {
        ownUserId = core.accountStore.getPlayer().userId;
        // The null check keeps one binding per activity even when login is entered repeatedly.
        if (pollingServiceConnection == null) {
            Intent intent = new Intent(this, PollingService.class);

            pollingServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE starts the service if needed and keeps it running while this
            // binding exists; the connection callbacks do nothing.
            bindService(intent, pollingServiceConnection, Context.BIND_AUTO_CREATE);
        }

        String errorMsg = null;
        // When paused, login handling is skipped entirely, and onResume will decide the login path
        // again.
        try {
            if (!isPaused()) {
                onLoginActivity();
            }
        } catch (FriendlyException e) {
            errorMsg = e.getMessage();
        }
        // A failed subclass login shows the message, and closing the alert finishes the activity.
        if (errorMsg != null) {
            ActivityUtils.showAlertDialog(this, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    System.gc();
                }
            });
        }
    }

    public void hamburgerMenuButtonClickEffect(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.hamburger_menu_button_active));
    }

    /**
     * Whether the activity is in resumed state.
     */
    public boolean isActivityResumed() {
        return this.resumed;
    }

    /**
     * Lets a caller keep the polling service bound through the onStop that follows switching to
     * another activity.
     */
    public void keepLoginOnNextActivitySwitch() {
        keepLoginAlive = true;
    }

    /**
     * Results go first to a Facebook CallbackManager, then a back press reported by the login
     * screen closes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
        if (resultCode == LoginCommonActivity.BACK_PRESSED) {
            finish();
        }
    }

    public void onAlliesButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(appIntent(MyAlliesCommonActivity.class));
    }

    /**
     * The extra marks activities opened from the action bar; leaving them uses the slide-up
     * animation pair.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent().getBooleanExtra("launched_by_actionbar", false)) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    public void onBattleListButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(appIntent(BattleListCommonActivity.class));
    }

    public void onClanButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        // REORDER_TO_FRONT brings an existing guild profile instance forward instead of stacking a
        // new one.
        startActivity(appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void onKingdomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(appIntent(KingdomCommonActivity.class));
    }

    /**
     * Sets crash report keys, locks portrait orientation where allowed, captures display metrics
     * and binds core.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crashlytics throws IllegalStateException when not yet initialized; the keys are then
        // skipped and creation continues.
        try {
            DebugLog.d(getClass().getName(), "onCreate");
            FirebaseCrashlytics.getInstance().setCustomKey("LastActivityCreated", getClass().getName());
            FirebaseCrashlytics.getInstance().setCustomKey("activitiesCreated", activitiesCreated);
        } catch (IllegalStateException e) {
            // Crashlytics is not initialized.
        }
        // The count is recorded before the increment, so the first activity created reports 0.
        activitiesCreated++;
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, which is why it follows super.onCreate and
        // precedes all shell setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only on API 26 exactly is a translucent and floating theme left without the portrait
        // lock; every other case locks portrait.
        boolean isNotAOrientableActivity = false;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {// android 8 rejects a fixed orientation for translucent floating activities
            isNotAOrientableActivity = findBoolAttributeInTheme(android.R.attr.windowIsTranslucent, false) && findBoolAttributeInTheme(android.R.attr.windowIsFloating, false);
        }
        if (!isNotAOrientableActivity) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Kept last so core is ready by the time a subclass's onCreate continues after
        // super.onCreate.
        this.core = (SquidApplication) getApplication();
    }

    /**
     * Returns the theme's value for a boolean attribute, or defaultValue when the attribute is
     * missing or not of boolean type.
     */
    protected boolean findBoolAttributeInTheme(int attr, boolean defaultValue) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();

        // References are resolved, so an attribute that points to another boolean resource still
        // yields its final value.
        boolean isFound = theme.resolveAttribute(attr, typedValue, true);
        if (isFound && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        
        return defaultValue;
    }

    public ImageView findImageViewById(int resId) {
        return (ImageView) findViewById(resId);
    }

    public ListView findListViewById(int resId) {
        return (ListView) findViewById(resId);
    }

    public TextView findTextViewById(int resId) {
        return (TextView) findViewById(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Lets code still holding this activity see that it is gone; onResume clears it again.
        isDestroyed = true;
        DebugLog.d(getClass().getName(), "onDestroy");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityDestroyed", getClass().getName());
        super.onDestroy();
        System.gc();
    }

    public void onForumButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        Intent intent = appIntent(ForumCommonActivity.class);
        startActivity(intent);
    }


    public void onHomeButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startHomeActivity();
    }


    @Override
    public boolean onKeyDown(int code, KeyEvent evt) {
        // The menu key is consumed without effect while logged out, so the options menu cannot
        // open before login.
        if (code == KeyEvent.KEYCODE_MENU) {
            if (core.isLoggedIn()) {
                return super.onKeyDown(code, evt);
            }
            return true;
        }
        return super.onKeyDown(code,evt);
    }

    /**
     * Can be called from enterLoggedInState or, without an account, directly from onResume;
     * subclass and fragment onLogin run before setupView.
     */
    public void onLoginActivity() throws FriendlyException {
        isLoggedIn = true;
        // With no player loaded the name and avatar keep their previous values, which
        // setupActionBarMenu then shows.
        if (core.accountStore.getPlayer() != null) {
            myUsername = core.accountStore.getPlayer().username;
            myAvatar = core.accountStore.getPlayer().getPlayerAvatar();
        }

        DebugLog.d(getClass().getName(), "onLogin");

        // If the subclass throws, fragments are not notified and setupView is not called.
        onLogin();
        for (LifecycleFragment fragment : fragments) {
            fragment.onLogin();
        }
        // setupView sets isViewSetup, so it runs once per login until onPause clears the flag.
        if (!isViewSetup) {
            setupView();
        }
    }

    public void onMarketplaceButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        Intent intent = appIntent(MarketplaceGridCommonActivity.class);
        startActivity(intent);
    }

    public void onDialogDismiss() {
        // Override to listen to dismiss event
    }



    /**
     * Resets login state and removes the action bar observers; it unbinds polling only when the
     * screen is off, and saves unclosed quest popups back into the shared quest data.
     */
    @Override
    protected void onPause() {
        DebugLog.d(getClass().getName(), "onPause");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityPaused", getClass().getName());

        super.onPause();

        // Clearing these makes the next onResume run its login path and setupView again.
        isLoggedIn = false;
        resumed = false;
        isViewSetup = false;

        if (playerStats != null) {
            playerStats.stopObservation();
        }

        // Observers are removed from every store they were added to in setupActionBarActions, and
        // the fields are nulled so this runs once.
        if (viewNoticesAction != null) {
            if (actionBar != null) {
                actionBar.removeAction(viewNoticesAction);
            }
            core.newsStore.deleteObserver(viewNoticesAction);
            core.videoRewardData.deleteObserver(viewNoticesAction);
            viewNoticesAction = null;
        }

        if (viewSocialAction != null) {
            if (actionBar != null) {
                actionBar.removeAction(viewSocialAction);
            }
            core.socialStore.deleteObserver(viewSocialAction);
            core.newsStore.deleteObserver(viewSocialAction);
            viewSocialAction = null;
        }

        // With the screen still on, the binding is kept here and onStop decides whether to unbind.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if(!powerManager.isScreenOn()) {
            if (pollingServiceConnection != null) {
                unbindService(pollingServiceConnection);
                pollingServiceConnection = null;
            }
        }

        // Popups still open go back into the pending lists so the next check, in this or another
        // activity, can show them again.
        for (QuestCompleteFragment frag : swipeClosePopupCompleteFragments) {
            if (!frag.isClosed()) {
                core.questData.completedUserQuestIds.add(frag.getUserQuestId());
            }
        }
        swipeClosePopupCompleteFragments.clear();

        for (QuestProgressFragment frag : swipeClosePopupProgressFragments) {
            if (!frag.isClosed()) {
                core.questData.inProgressNotificationUserQuestTasks.add(frag.getUserQuestTask());
            }
        }
        swipeClosePopupProgressFragments.clear();
    }

    public void onProfileButtonClicked(final View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(appIntent(ViewOwnProfileCommonActivity.class));
    }


    @Override
    protected void onResume() {
        // Clears the flag set by a prior onDestroy, because the activity is in use again.
        isDestroyed = false;
        DebugLog.d(getClass().getName(), "onResume");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityResumed", getClass().getName());

        super.onResume();

        // on Samsung devices, restore the display metrics captured at creation
        // if the screen size has changed since then
        if(Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT > 29) {
            DisplayMetrics runningMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(runningMetrics);

            boolean widthChanged = runningMetrics.widthPixels != displayMetrics.widthPixels;
            boolean heightChanged = runningMetrics.heightPixels != displayMetrics.heightPixels;

            if (widthChanged || heightChanged) {
                getResources().getDisplayMetrics().setTo(displayMetrics);
            }
        }

        resumed = true;
        // Cleared before the login path runs, so only a shell built during this resume sets it
        // again for onResumeFragments.
        needToCheckAndShowQuestProgress = false;

        // Branches: an automatic reconnect when a previous session exists and no full login is
        // forced; direct entry when this screen needs no login and there is no account; the login
        // screen when logged out; otherwise login state is entered at once.
        boolean forceLoginNext = core.isForceFullLoginOnNextResumeConnection();
        if (!core.isLoggedIn() && core.wasLoggedIn() && requiresLogin() && !forceLoginNext) {
            // Auto-login on resume.
            setContentView(R.layout.resume_connection);
            // Cancelling the reconnect dialog closes the activity instead of leaving it on the
            // resume screen.
            final ResumeConnectionDialog dialog = new ResumeConnectionDialog(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            ActivityUtils.showDialog(this, dialog);


            // On failure the login screen is opened for a result, and a back press there finishes
            // this activity through onActivityResult.
            core.onRestart(new RemoteClient.Callback<Void>() {
                @Override
                public void onFailure(final RemoteClient.Failure failure) {
                    ActivityUtils.dismissDialog(dialog);
                    startActivityForResult(appIntent(LoginCommonActivity.class), 0);
                }

                @Override
                public void onSuccess(Void nothing) {
                    ActivityUtils.dismissDialog(dialog);
                    // Success continues exactly as an already logged in resume, then ticks the
                    // shortcut and invite counters.
                    enterLoggedInState();
                    core.shortcutCounter.tick(BaseActivity.this);
                    core.inviteFriendsCounter.tick(BaseActivity.this);
                }
            });
        } else if (!requiresLogin() && core.hasNoAccount()) {
            // This path calls onLoginActivity without enterLoggedInState, so no polling service
            // binding is made and ownUserId is not set.
            try {
                onLoginActivity();
            } catch (FriendlyException e) {
                ActivityUtils.showAlertDialog(this, e.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        System.gc();
                    }
                });
            }
        } else if (!core.isLoggedIn()) {
            // We've been explicitly logged out or we are forcing a full login on
            // next login
            core.setForceFullLoginOnNextResumeConnection(false);
            // Started for a result so that backing out of login finishes this activity.
            startActivityForResult(appIntent(LoginCommonActivity.class), 0);
        } else {
            // Already logged in: the polling binding and onLogin run straight away.
            enterLoggedInState();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Show any pending quest completed or in progress popup now that fragments are resumed.
        if (needToCheckAndShowQuestProgress) {
            // Runs after fragments are resumed so popup fragments can be added; the flag is
            // cleared so it runs once per shell setup.
            checkAndShowQuestProgressOrCompletion();
            needToCheckAndShowQuestProgress = false;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one string entry into the saved state before the superclass saves its own, so the
        // bundle is never empty.
        outState.putString("Workaround for Android OS bug", "See http://code.google.com/p/android/issues/detail?id=19917");
        super.onSaveInstanceState(outState);
    }

    public void onSearchButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(appIntent(SearchCommonActivity.class));
    }
    
    /**
     * Returning false tells the system the search request was handled here; home is started first
     * so search opens on top of it.
     */
    public boolean onSearchRequested() {
        startHomeActivity();
        startActivity(appIntent(SearchCommonActivity.class));
        return false;
    }

    @Override
    protected void onStop() {
        DebugLog.d(getClass().getName(), "onStop");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityStopped", getClass().getName());
        // Only the last achievement toast is tracked, so earlier ones still on screen are not
        // cancelled.
        if (baseActivityToast != null) {
            baseActivityToast.cancel();
        }
        super.onStop();

        // The polling service stays bound across one activity switch when keepLoginAlive was set;
        // the flag is cleared afterwards either way.
        if (pollingServiceConnection != null && !keepLoginAlive) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
        keepLoginAlive = false;

        // mContentView comes from the superclass; its drawables are released and the reference
        // dropped.
        ActivityUtils.nullViewDrawablesRecursive(this, mContentView);
        mContentView = null;
        System.gc();
    }

    public void removeFragment(LifecycleFragment fragment) {
        fragments.remove(fragment);
    }

    /**
     * Saves text and selection into this activity's own intent under keys built from
     * wellKnownName, e.g. "chat" gives "chatText", "chatSelectionStart" and "chatSelectionEnd"; a
     * null editText saves nothing.
     */
    protected void saveEditTextState(EditText editText, String wellKnownName) {
        Intent intent = getIntent();
        if (editText != null) {
            intent.putExtra(wellKnownName + "Text", editText.getText().toString());
            intent.putExtra(wellKnownName + "SelectionStart", editText.getSelectionStart());
            intent.putExtra(wellKnownName + "SelectionEnd", editText.getSelectionEnd());
        }
    }

    /**
     * Restores what saveEditTextState stored and returns true, or returns false when no text was
     * saved.
     */
    protected boolean loadEditTextState(EditText editText, String wellKnownName) {
        if (getIntent().hasExtra(wellKnownName + "Text")) {
            Bundle extras = getIntent().getExtras();
            editText.setText(extras.getString(wellKnownName + "Text"));
            int selectionStart = extras.getInt(wellKnownName + "SelectionStart");
            int selectionEnd = extras.getInt(wellKnownName + "SelectionEnd");
            // Only a non-empty selection is restored; a plain cursor position such as start 4, end
            // 4 is left to setText's default.
            if (selectionEnd - selectionStart != 0) {
                editText.setSelection(selectionStart, selectionEnd);
            }
            return true;
        }
        return false;
    }

    /**
     * Full action bar shell: the layout plus social, notices and menu actions.
     */
    public void setContentViewWithActionBarShell(int layoutResId) {
        setContentViewWithShell(layoutResId, R.layout.actionbar_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
    }

    /**
     * Same shell as setContentViewWithActionBarShell but with no action bar actions added.
     */
    public void setContentViewWithBareActionBarShell(int layoutResId) {
        setContentViewWithShell(layoutResId, R.layout.actionbar_shell);
    }

    public void setContentViewWithChatShell(int layoutResId) {
        setContentViewWithChatShell(layoutResId, true);
    }

    /**
     * showsNoticeAction decides whether the notices action is added to the action bar.
     */
    public void setContentViewWithChatShell(int layoutResId, boolean showsNoticeAction) {
        setContentViewWithShell(layoutResId, R.layout.chat_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar, showsNoticeAction);
        }
    }

    public void setContentViewWithEnchantmentShell(int layoutResId, int chatWindowResId) {
        setContentViewWithShell(layoutResId, R.layout.enchantment_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
        if (chatWindowResId != 0) {
            findViewById(R.id.header).setBackgroundResource(chatWindowResId);
        }
    }

    /**
     * Unlike the enchantment, marketplace and store shells, the header background is always set
     * here, so 0 clears it.
     */
    public void setContentViewWithFullShell(int layoutResId, int chatWindowResId) {
        setContentViewWithShell(layoutResId, R.layout.full_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
        findViewById(R.id.header).setBackgroundResource(chatWindowResId);
    }

    public void setContentViewWithMarketplaceShell(int layoutResId, int backgroundResId) {
        setContentViewWithShell(layoutResId, R.layout.marketplace_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
        if (backgroundResId != 0) {
            findViewById(R.id.header).setBackgroundResource(backgroundResId);
        }
    }

    public void setContentViewWithMiniShell(int layoutResId, int chatWindowResId) {
        // The mini player stats bar is placed above the screen's content inside the chat shell.
        setContentViewWithShell(layoutResId, R.layout.chat_shell, R.layout.player_stats_mini_bar);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
        if (chatWindowResId != 0) {
            // Here the background goes on the player stats view rather than on a header.
            CommonPlayerStatsMiniView pStats = (CommonPlayerStatsMiniView) findViewById(R.id.player_stats);
            pStats.setBackgroundResource(chatWindowResId);
        }
    }

    public void setContentViewWithStoreShell(int layoutResId, int backgroundResId) {
        setContentViewWithShell(layoutResId, R.layout.store_shell);
        if (this.actionBar != null) {
            setupActionBarActions(actionBar);
        }
        if (backgroundResId != 0) {
            findViewById(R.id.header).setBackgroundResource(backgroundResId);
        }
    }

    /**
     * Default set of actions, including the notices action.
     */
    protected void setupActionBarActions(ActionBar actionBar) {
        setupActionBarActions(actionBar, true);
    }

    /**
     * Subclasses override this to build their views after login; the flag stops onLoginActivity
     * from calling it twice before the next onPause.
     */
    public void setupView() {
        isViewSetup=true;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (this.actionBar != null) {
            this.actionBar.setTitle(title);
        }
    }

    public void setTitleStatus(CharSequence title) {
        if (this.actionBar != null) {
            this.actionBar.setTitleStatus(title);
        }
    }

    /**
     * Synchronized like checkAndShowQuestProgressOrCompletion, which reads the same flag
     * indirectly through onResumeFragments.
     */
    private synchronized void setNeedToCheckAndShowQuestProgress() {
        needToCheckAndShowQuestProgress = true;
    }

    /**
     * Chooses the channel list or the single public chat by the application flag, bringing an
     * existing instance forward.
     */
    public void showPublicChatScreen(View view) {
        if (SquidApplication.sharedApplication.chatChannelsEnabled) {
            startActivity(appIntent(PublicChatChannelCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            startActivity(appIntent(PublicChatCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Skips the launch when this class directly extends HomeCommonActivity; otherwise CLEAR_TOP
     * removes activities above an existing home.
     */
    public void startHomeActivity() {
        startActivityCommon();
        if (!getClass().getSuperclass().getName().equals(HomeCommonActivity.class.getName())) {
            startActivity(appIntent(HomeCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    protected void setupActionBarActions(ActionBar actionBar, boolean showsNoticeAction) {
        // The drawer is set up first so the more button added below has a drawer to toggle.
        setupActionBarMenu();

        // The social action is updated from both stores right away so its state is current before
        // any change notification arrives.
        viewSocialAction = new SocialCommonActivity.SocialAction(this);
        actionBar.addAction(viewSocialAction);
        viewSocialAction.update(core.socialStore, null);
        viewSocialAction.update(core.newsStore, null);
        core.socialStore.addObserver(viewSocialAction);
        core.newsStore.addObserver(viewSocialAction);

        // The notices action also watches video reward data, and its first update passes the
        // current unread count.
        if (showsNoticeAction) {
		    viewNoticesAction = new NoticesAction(this);
            actionBar.addAction(viewNoticesAction);
            viewNoticesAction.update(core.newsStore, core.newsStore.getUnreadCount());
            core.newsStore.addObserver(viewNoticesAction);
            core.videoRewardData.addObserver(viewNoticesAction);
        }
        RunnableAction action = new RunnableAction(R.drawable.actionbar_more, new ViewRunnable() {
            public void run(final View view) {
                showActionBarMenu(view);
            }
        });
        // On screens 340dp wide or narrower the more button is left out, which leaves no action
        // bar button for the drawer.
        if (getResources().getConfiguration().screenWidthDp > 340) {
            actionBar.addAction(action);
        }
    }

    @TargetApi(13)
    protected void showActionBarMenu(View view) {
        // Toggles the right drawer; it requires setupActionBarMenu to have set drawerLayout.
        if (drawerLayout.isDrawerOpen(findViewById(R.id.drawer_menu))) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    protected void setupActionBarMenu() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both sides are locked closed, so the drawer cannot be swiped open and opens only from
        // showActionBarMenu.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        ImageView avatar = (ImageView) findViewById(R.id.menu_avatar);
        // Uses myAvatar and myUsername, which only onLoginActivity fills in.
        core.mediaStore.fetchAvatarImage(myAvatar, true, avatar);
        TextView usernameView = (TextView) findViewById(R.id.menu_profile_text);
        usernameView.setText(myUsername);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (this.actionBar != null) {
            this.actionBar.setTitle(titleId);
        }
    }

    /**
     * Shows a progress dialog for a call whose result is ignored; the dialog is hidden on
     * completion.
     */
    public final class NoOpProgressCallback<E> extends ProgressCallback<E> {
        public NoOpProgressCallback(CharSequence message) {
            super(message);
        }
        @Override
        protected final void onResult(E elt) {
        }
    }

    /**
     * Shows a progress dialog while the call runs, then hides it and shows the returned string as
     * an alert.
     */
    public class AlertProgressCallback extends AlertCallback {
        SkinnedProgressDialog dlg;

        public AlertProgressCallback(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }

        @Override
        protected void onComplete() { ActivityUtils.hideProgressDialog(dlg); }
    }

    /**
     * Shows the string result of a successful call in an alert dialog.
     */
    protected class AlertCallback extends UICallback<String> {
        @Override
        protected void onResult(String message) throws ModelException { ActivityUtils.showAlertDialog(BaseActivity.this, message); }
    }

    /**
     * The progress dialog appears when the callback is constructed, not when the call starts, and
     * onComplete hides it on success and on failure.
     */
    public abstract class ProgressCallback<E> extends UICallback<E> {
        protected SkinnedProgressDialog dlg = null;
        /**
         * Cancel listener that leaves the activity open.
         */
        DialogInterface.OnCancelListener nullCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        /**
         * Cancel listener that closes the activity; the two-argument constructor uses it.
         */
        DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        /**
         * Leaves no dialog; subclasses use this before assigning their own.
         */
        protected ProgressCallback() {
            dlg = null;
        }

        public ProgressCallback(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }

        public ProgressCallback(CharSequence message, boolean cancelable) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancelable, finishCancelListener);
        }

        public ProgressCallback(CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancelable, listener);
        }

        @Override
        protected void onComplete() { ActivityUtils.hideProgressDialog(dlg); }
    }

    /**
     * Same progress handling, but failures are shown through the points store failure screen
     * instead of an alert.
     */
    public abstract class ProgressCallbackPointsStoreFailure<E> extends ProgressCallback<E> {
        public static final String UPSELL_DISABLE = "upsell_prompt_disable";

        public ProgressCallbackPointsStoreFailure(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }

        public ProgressCallbackPointsStoreFailure(CharSequence message, boolean cancelable) {
            // Unlike ProgressCallback's two-argument form, cancelling here leaves the activity
            // open.
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancelable, nullCancelListener);
        }

        public ProgressCallbackPointsStoreFailure(CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancelable, listener);
        }

        /**
         * Returns null so UICallback.onFailure shows no second dialog.
         */
        @Override
        protected AlertDialog createFailureDialog(RemoteClient.Failure failure) {
            CharSequence msg = getFailureMessage(failure);
            ActivityUtils.showPointsStoreFailure(BaseActivity.this, msg.toString());
            return null;
        }
    }

    /**
     * Base for remote call callbacks: onResult handles data, onComplete runs once after success or
     * failure, and an expired session sends the user to login.
     */
    public abstract class UICallback<E> implements RemoteClient.Callback<E> {
        /**
         * Falls back to the generic unknown error text when the failure has no friendly message.
         */
        protected CharSequence getFailureMessage(RemoteClient.Failure failure) {
            CharSequence msg = failure.friendlyMessage;
            if (msg == null) {
                msg = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return msg;
        }

        protected AlertDialog createFailureDialog(Failure failure) {
            CharSequence msg = getFailureMessage(failure);

            final InfoAlertDialog dialog = new InfoAlertDialog(BaseActivity.this);
            dialog.setMessage(msg);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            // The dialog cannot be cancelled; only its OK button dismisses it.
            dialog.setCancel(false);
            dialog.setTitleText(tr(R.string.default_alert_title));

            dialog.setOkButton(tr(R.string._ok), new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }});
            return dialog;
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            // Only server failures whose response carries a true "expired" value take the logout
            // path.
            if (failure instanceof RemoteClient.ServerFailure) {
                RemoteClient.ServerFailure sf = (RemoteClient.ServerFailure) failure;
                // The isNull check treats a missing key and an explicit JSON null alike, so
                // neither counts as expired.
                if (!sf.response.isNull("expired") && sf.response.optBoolean("expired")) {
                    if (pollingServiceConnection != null) {
                        unbindService(pollingServiceConnection);
                        pollingServiceConnection = null;
                    }
                    core.setLoggedIn(false);
                    startActivityForResult(appIntent(LoginCommonActivity.class), 0);
                    // onComplete still runs on this path, so progress dialogs are hidden before
                    // login opens.
                    onComplete();
                    return;
                }
            }
            // A null dialog means the failure was shown some other way, as in
            // ProgressCallbackPointsStoreFailure.
            AlertDialog dialog = createFailureDialog(failure);
            if (dialog != null) {
                ActivityUtils.showDialog(BaseActivity.this, dialog);
            }
            onComplete();
        }

        /**
         * When onResult throws, onComplete is skipped here and runs through onFailure instead, so
         * it runs once either way.
         */
        @Override
        public void onSuccess(E e) {
            try {
                onResult(e);
                onComplete();
            } catch (FriendlyException ex) {
                // The exception is wrapped in a Failure carrying its friendly message, and follows
                // the same display path as a remote failure.
                onFailure(new RemoteClient.Failure(ex.friendlyMessage, ex));
            }
        }

        /**
         * Hook for cleanup such as hiding a progress dialog.
         */
        protected void onComplete() { }

        protected abstract void onResult(E e) throws FriendlyException;
    }


    /**
     * Observer base whose failures are shown as an alert with an OK button.
     */
    public abstract class BaseObserves<T extends Observable> extends Observes<T> {
        @Override
        public void onFailure(RemoteClient.Failure failure) {
            // No null check here, unlike UICallback, so createFailureDialog overrides must return
            // a dialog.
            AlertDialog dialog = createFailureDialog(failure);
            ActivityUtils.showDialog(BaseActivity.this, dialog);
        }

        protected CharSequence getFailureMessage(Failure failure) {
            CharSequence msg = failure.friendlyMessage;
            if (msg == null) {
                msg = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return msg;
        }

        protected AlertDialog createFailureDialog(Failure failure) {
            CharSequence msg = getFailureMessage(failure);

            final InfoAlertDialog dialog = new InfoAlertDialog(BaseActivity.this);
            dialog.setMessage(msg);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setOkButton(tr(R.string._ok), new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancel(false);
            return dialog;
        }
    }

    /**
     * Shows one toast per new achievement of the listed types while the accolades change.
     */
    ObserverActivity.Observes<Accolades> userAchievementsChanged =
        new BaseObserves<Accolades>() {
            @Override
            public void onUpdate(Accolades ua, Object arg) {
                LayoutInflater inflater =
                    BaseActivity.this.getLayoutInflater();
                View layout = inflater.inflate(R.layout.view_achievement_toast,
                                               (ViewGroup) findViewById(R.id.view_achievement_toast_root));

                final ImageView image =
                    (ImageView) layout.findViewById(R.id.view_achievement_toast_avater);

                // Achievements whose type is outside this list are skipped without a toast.
                ImmutableList<Integer> achievementTypes =
                    ImmutableList.of(1, 2, 3, 4);

                // Show a toast for each pending achievement of one of the listed types

                PlayerAchievement pa;
                Achievement achievement;
                // Each pass takes the next entry from getLatestUserAchievement, so the loop ends
                // only when it returns null, and skipped entries are still consumed.
                while ((pa = ua.getLatestUserAchievement()) != null) {
                    achievement = core.techTree.getAchievement(pa.id);
                    // Inactive achievements are skipped even when their type is listed.
                    if (!achievementTypes.contains(achievement.type) ||
                        !achievement.active) {
                        continue;
                    }

                    core.mediaStore.fetchAchievementImage(achievement, pa.level, false, image);

                    TextView tv = (TextView)layout.findViewById(R.id.view_achievement_toast_text);
                    tv.setText(tr(R.string.achievement_toast_text, achievement.name, pa.level));

                    // The same inflated layout is reused for every toast in the loop, so each
                    // toast replaces the text and image shown by the one before.
                    baseActivityToast = new Toast(BaseActivity.this);
                    baseActivityToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    baseActivityToast.setDuration(Toast.LENGTH_SHORT);
                    baseActivityToast.setView(layout);
                    baseActivityToast.show();
                }
            }
        };

    /**
     * Shows at most one quest popup per call, and completions take priority over progress; the
     * rest of the chosen list is then cleared.
     */
    private synchronized void checkAndShowQuestProgressOrCompletion() {
        // Nothing is taken from the lists when popups are turned off or the activity is paused, so
        // pending items stay queued.
        if (!core.showQuestCompletedPopUp() || isPaused()) {
            return;
        }
        SwipeClosePopupFragment frag;
        if (core.questData.completedUserQuestIds.size() > 0) {
            // Only the first completed quest is popped; the clear below drops any others.
            Integer userQuestId = core.questData.completedUserQuestIds.remove(0);
            frag = QuestCompleteFragment.popup(this, userQuestId);

            //if a previous popup for this quest had nearly the same duration, drop the new popup
            if (frag != null) {
                // Duplicate check: with 5000 stored and a new popup at 5150, the difference 150 is
                // under 200, so the popup is removed and the entry forgotten; at 5300 the
                // difference is 300, the popup stays and 5300 is stored.
                if (questCompletePopupDurations.containsKey(userQuestId) && Math.abs(questCompletePopupDurations.get(userQuestId) - frag.currentDuration) < POPUP_CANCEL_TIME_THRESHOLD) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(frag);
                    //use commit allowing state loss to prevent any crash related to trying to modify fragments
                    //when this activity instance is no longer visible to the user
                    fragmentTransaction.commitAllowingStateLoss();
                    // Forgetting the entry means a third popup for the same quest is compared with
                    // nothing and shown.
                    questCompletePopupDurations.remove(userQuestId);
                    frag = null;
                } else {
                    questCompletePopupDurations.put(userQuestId, frag.currentDuration);
                }
            } else {
                frag = null;
            }

            // Only popups that stay on screen are tracked, so onPause can re-queue them if still
            // open.
            if (frag != null) {
                swipeClosePopupCompleteFragments.add((QuestCompleteFragment)frag);
            }
            // Clears every remaining completed quest id, not just the one shown.
            core.questData.completedUserQuestIds.clear();
        } else if (core.questData.inProgressNotificationUserQuestTasks.size() > 0) {
            // Same flow as the completed branch, keyed by the quest task id in the progress map.
            UserQuestTask userQuestTask = core.questData.inProgressNotificationUserQuestTasks.remove(0);
            Integer userQuestTaskId =  userQuestTask.id;
            frag = QuestProgressFragment.popup(this, userQuestTask);

            if (frag != null) {
                if (questProgressPopupDurations.containsKey(userQuestTaskId) && Math.abs(questProgressPopupDurations.get(userQuestTaskId) - frag.currentDuration) < POPUP_CANCEL_TIME_THRESHOLD) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(frag);
                    //use commit allowing state loss to prevent any crash related to trying to modify fragments
                    //when this activity instance is no longer visible to the user
                    fragmentTransaction.commitAllowingStateLoss();
                    questProgressPopupDurations.remove(userQuestTaskId);
                    frag = null;
                } else {
                    questProgressPopupDurations.put(userQuestTaskId, frag.currentDuration);
                }
            } else {
                frag = null;
            }
            if (frag != null) {
                swipeClosePopupProgressFragments.add((QuestProgressFragment)frag);
            }
            // Clears every remaining progress notification after the first.
            core.questData.inProgressNotificationUserQuestTasks.clear();
        }
    }

    /**
     * Popups currently shown by this activity; onPause re-queues those not closed and empties both
     * lists.
     */
    private ArrayList<QuestCompleteFragment> swipeClosePopupCompleteFragments = new ArrayList<QuestCompleteFragment>();
    private ArrayList<QuestProgressFragment> swipeClosePopupProgressFragments = new ArrayList<QuestProgressFragment>();

    /**
     * Any change to the shared quest data triggers a popup check at once, subject to the pause and
     * setting checks.
     */
    protected ObserverActivity.Observes<QuestData> questCompleteObserver = new BaseObserves<QuestData>() {
        @Override
        public void onUpdate(final QuestData qd, Object arg) {
            checkAndShowQuestProgressOrCompletion();
        }
    };

}
