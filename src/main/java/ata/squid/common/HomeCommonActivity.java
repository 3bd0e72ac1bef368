/*
 * Base home screen shown after login. It fills the home layout, sets up store promos, handles
 * notification clicks, registers a stored push token, shows a one-time account deletion notice and
 * opens other screens from its buttons. Subclasses decide how war, peace and mission states are
 * drawn and how the store promo looks. Guild info changes set targetExpiry and start or stop a
 * Timer. That Timer posts updateCountdown to the main thread once a second, and updateCountdown
 * compares targetExpiry with server time to fill the countdown panel.
 */
package ata.squid.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.social.ForumCommonActivity;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.NotificationUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class HomeCommonActivity extends BaseIABActivity {
    public static final String HOME_PREFS = LoginCommonActivity.HOME_PREFS;
    @Injector.InjectView(R.id.home_username)
    protected TextView usernameButton;
    @Injector.InjectView(R.id.home_avatar)
    protected ImageView homeAvatar;
    @Injector.InjectView(R.id.home_timer_panel)
    protected View timerPanel;
    @Injector.InjectView(R.id.war_timer_label)
    protected TextView timerLabel;
    @Injector.InjectView(R.id.war_timer_title_label)
    protected TextView timerTitleLabel;
    @Injector.InjectView(R.id.player_stats_mini)
    protected AbstractPlayerStats playerStatsMini;
    /**
     * Server-time instant that the countdown runs to, in the same units as
     * core.getCurrentServerTime(); 0 means there is nothing to count down to and the panel is
     * hidden.
     */
    protected long targetExpiry = 0;
    /**
     * Null whenever no countdown is running; startWarStateTimer checks this so that only one Timer
     * runs at a time.
     */
    private Timer guildStateTimer = null;
    protected String magicLinkResultTitle;
    protected String magicLinkResultMessage;

    /**
     * Picks the countdown target for the current guild state. CHALLENGE and WAR count to
     * warStateEnd, and INCOMING counts to warStateStart. In PEACE, a group mission instance counts
     * to its start or its end. For example, with server time 100, instanceStateStart 150 and
     * instanceStateEnd 300, the target is 150 with the "starts in" title. At server time 200 the
     * target is 300 with "ends in". Past 300 the target stays 0.
     */
    ObserverActivity.Observes<GuildInfo> guildInfoChanged = new BaseObserves<GuildInfo>() {
        public void onUpdate(GuildInfo info, Object context) {
            // Kept local and written to the field only once, after every branch has run, so a
            // half-computed value is never stored.
            long targetExpiry = 0;

            // Null info or guildId 0 means no guild, so the target stays 0 and the peace state is
            // shown.
            if(info != null && info.guildId != 0) {
                GuildProfile.GuildWarState gws = GuildProfile.GuildWarState.getWarStateOf(info);
                switch(gws.warState) {
                    case PEACE:
                        // With instanceState 0 there is no running instance, so peace shows no
                        // countdown.
                        if(info.instanceState != 0) {
                            // before instanceStateStart the instance hasn't started yet
                            long dispatchDate = core.getCurrentServerTime();
                            if(dispatchDate < info.instanceStateStart) {
                                targetExpiry = (long) info.instanceStateStart;
                                timerTitleLabel.setText(R.string.home_starts_in);
                                displayGroupMissionAvatar(info.instanceGroupMissionId, false); // true if it's ending, false if it's starting
                            }
                            else if (dispatchDate <= info.instanceStateEnd) {
                                targetExpiry = (long) info.instanceStateEnd;
                                timerTitleLabel.setText(R.string.home_ends_in);
                                displayGroupMissionAvatar(info.instanceGroupMissionId, true); // true if it's ending
                            }
                        }
                        break;

                    case CHALLENGE:
                    case WAR:
                        targetExpiry = (long) info.warStateEnd;
                        break;

                    case INCOMING:
                        targetExpiry = (long) info.warStateStart;
                        break;
                }

                // showWarState is called only outside PEACE. A peace with an active instance gets
                // a nonzero target, so neither show method is called for it and only the countdown
                // runs.
                if (gws.warState != GuildProfile.GuildWarState.WarState.PEACE) {
                    showWarState(gws);
                }
            }
            HomeCommonActivity.this.targetExpiry = targetExpiry;

            // A zero target hides the war display and stops ticking. Otherwise the timer is
            // started, which does nothing if one is already running.
            if (targetExpiry == 0) {
                showPeaceState();
                stopWarStateTimer();
            }
            else {
                startWarStateTimer();
            }
        }
    };

    protected abstract void showWarState(GuildProfile.GuildWarState gws);
    protected abstract void showPeaceState();

    protected abstract void displayGroupMissionAvatar(int instanceGroupMissionId, boolean isEnding);

    protected abstract void displayGlobalMissionAvatar(int instanceId, boolean isAttacker);

    /**
     * Creates the channel only if the device supports notification channels.
     * @param channel
     */
    protected void createNotificationChannel(CustomChannels channel) {
        if (NotificationUtils.meetsNotificationChannelsAPILevel()) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channel.getChannelId(),
                            channel.getChannelName(),
                            channel.getPriority());

            notificationChannel.setDescription(channel.getLongTextDescription());

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Deletes the channel only if the device supports notification channels.
     * @param channel
     */
    protected void deleteNotificationChannel(CustomChannels channel) {
        if (NotificationUtils.meetsNotificationChannelsAPILevel()) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(channel.getChannelId());
        }
    }

    public abstract void setUpStorePromo();

    /**
     * Uses the cached promo product when there is one. Otherwise it fetches products and sets up
     * the promo only if the list is non-empty. A failed fetch is ignored, which leaves the screen
     * without a promo.
     */
    protected void getProductsAndSetupPromos(){

        if(core.androidStoreManager.getCachedPromoProduct() != null) {
            setUpStorePromo();
        } else {
            core.androidStoreManager.getProducts(null,
                    new RemoteClient.Callback<List<Product>>() {
                @Override
                public void onSuccess(List<Product> result)
                        throws RemoteClient.FriendlyException {

                    if(result.size() > 0) {
                        setUpStorePromo();
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {}
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onLogin() {
        // The home layout is set first because every field and step below refers to views inside
        // it.
        setContentViewWithChatShell(R.layout.home);
        core.overallLoginTimeTrace.stop();

        usernameButton.setText(core.accountStore.getPlayer().username);

        GuildInfo guildInfo = core.accountStore.getGuildInfo();
        // observe handles later changes, and the direct onUpdate call applies the current value
        // right away instead of waiting for the first change.
        observe(guildInfo, guildInfoChanged);
        guildInfoChanged.onUpdate(guildInfo, null);

        getProductsAndSetupPromos();

        // Process a notification click that started this activity.
        if (getIntent().getStringExtra(NotificationProcessing.class.getName()) != null) {
            NotificationProcessing.onHandleIntent(this, core, getIntent());
        }

        ApplicationInfo appInfo = null;
        // If the package's own info cannot be read, onLogin returns here. The video vendors, the
        // offer wall, push registration and the deletion notice are then all skipped.
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        appInfo.metaData.getString("ata.core.google_play_key");

        // Instantiate video vendors
        core.videoRewardData.instantiateVideoVendors(this, core.accountStore.getPlayer().userId);
        core.offerRewardData.instantiateOfferWall(this, core.accountStore.getPlayer().userId);

        // A token is registered only when one was saved under "FCM_TOKEN" in the "TOKEN_PREF"
        // preferences; with no token, this step is skipped.
        SharedPreferences registrationPreferences = getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
        // Validate user has completed push notification registration for FCM
        String fcmToken = registrationPreferences.getString("FCM_TOKEN", null);
        if(fcmToken != null) {
            ATAApplication.sharedApplication.pushNotificationManager.register(fcmToken);
        }

        showAccountDeletionAlertDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles notification clicks that arrive while this activity already exists, because
        // onLogin only reads the intent that first started it.
        if (intent.getStringExtra(NotificationProcessing.class.getName()) != null) {
            NotificationProcessing.onHandleIntent(this, core, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops posting countdown ticks while the screen is paused. Only guildInfoChanged starts
        // the timer again, so ticking resumes on its next update.
        stopWarStateTimer();
    }

    /**
     * Shows the notice once: the flag is cleared after the dialog is shown. If there is no
     * deletion request, the flag stays set and the check runs again on a later call.
     */
    protected void showAccountDeletionAlertDialog() {
        if (core.accountStore.getShowAccountDeletionNotice()) {
            AccountDeletionRequest accountDeletionRequest = core.accountStore.getAccountDeletionRequest();
            if (accountDeletionRequest != null) {
                String requestDateString = Utility.dateToDateString(accountDeletionRequest.requestDate);
                String deletionDateString = Utility.dateToDateString(accountDeletionRequest.deletionDate);

                // The message takes the deletion date first and the request date second.
                InfoAlertDialog accountDeletionAlertDialog = ActivityUtils.alertDialogInstance(this,
                        ActivityUtils.tr(R.string.account_deletion_notice_message, deletionDateString, requestDateString).toString(),
                        HomeCommonActivityAccountDeletionOkClickListener.INSTANCE);
                accountDeletionAlertDialog.setTitleText(getString(R.string.account_deletion_notice_title));
                ActivityUtils.showDialog(this, accountDeletionAlertDialog);
                core.accountStore.setShowAccountDeletionNotice(false);
            }
        }
    }

    public void showAllies(View view) {
        startActivity(ActivityUtils.appIntent(MyAlliesCommonActivity.class));
    }

    public void showBattleList(View view) {
        startActivity(ActivityUtils.appIntent(BattleListCommonActivity.class));
    }

    public void showFeedback(View view) {
        FeedbackCommonActivity.start(this);
    }

    public void showForums(View view) {
        startActivity(ActivityUtils.appIntent(ForumCommonActivity.class));
    }

    public void showGuild(View view) {
        startActivity(ActivityUtils.appIntent(GuildProfileCommonActivity.class));
    }

    public void showHelp(View view) {
        startActivity(HelpCommonActivity.viewHelp(this, HelpCommonActivity.HELP_TOPIC.INDEX));
    }

    /**
     * Tries an SMS composer first through the legacy SMS MIME type. If no activity resolves it,
     * the invite falls back to a plain-text share chooser, so the invite can still be sent.
     */
    public void showInvite(View view) {
        String shareBody = ActivityUtils.tr(R.string.invite_sms_message, core.accountStore.getPlayer().username).toString();
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", shareBody);
        smsIntent.setType("vnd.android-dir/mms-sms");
        if(smsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(smsIntent);
        }else{
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, "Invite friends..."));
        }
    }

    public void showKingdom(View view) {
        startActivity(ActivityUtils.appIntent(KingdomCommonActivity.class));
    }

    public void showLeaders(View view) {
        startActivity(ActivityUtils.appIntent(UserLeaderBoardCommonActivity.class));
    }

    public void showMarketplace(View view) {
        startActivity(ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
    }

    public void showMissions(View view) {
        startActivity(ActivityUtils.appIntent(MissionCommonActivity.class));
    }

    public void showProfile(View view) {
        startActivity(ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
    }

    /**
     * Timer runs tasks on its own background thread, but views may only be touched on the main
     * thread, so each tick posts updateCountdown to the main looper.
     */
    class UpdateCountDownTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            });
        }
    }

    protected void startWarStateTimer() {
        if(guildStateTimer == null) {
            guildStateTimer = new Timer();
            // A delay of 0 and a period of 1000 ms give one tick right away and then one each
            // second.
            guildStateTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 0, 1000);
        }
    }

    protected void stopWarStateTimer() {
        if(guildStateTimer != null) {
            // A cancelled Timer cannot schedule new tasks, so the field is set to null and the
            // next start creates a fresh Timer.
            guildStateTimer.cancel();
            guildStateTimer = null;
        }
    }

    /**
     * Computes remaining time as targetExpiry minus server time. For example, a target of 1000 at
     * server time 940 gives 60, formatted by Utility.formatHHMMSS. A negative remainder is clamped
     * to 0 and the peace state is shown.
     */
    protected void updateCountdown() {
        long remaining = 0;

        if(targetExpiry == 0) {
            // GONE removes the panel from the layout when there is no target at all.
            timerPanel.setVisibility(View.GONE);
        }
        else {
            timerPanel.setVisibility(View.VISIBLE);
            remaining = targetExpiry - core.getCurrentServerTime();

            if(remaining < 0) {
                // INVISIBLE hides an expired countdown but keeps its space in the layout. While
                // targetExpiry stays unchanged, each later tick takes this branch again.
                timerPanel.setVisibility(View.INVISIBLE);
                remaining = 0;
                this.showPeaceState();
            }

            timerLabel.setText(Utility.formatHHMMSS(remaining));
        }
    }
}
