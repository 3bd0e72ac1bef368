/*
 * Runs the home screen, switching among peace, war and group or global mission displays and
 * keeping several countdowns in the action bar and panels current. onLogin does the one-time
 * setup: it creates notification channels, handles any app link, sizes the stats panels, starts
 * the happy-period and promo timers, adds the reward inbox action, sets the legends badge and
 * starts the competition slider. Each java.util.Timer task fires on a background thread once a
 * second and posts its work to the main looper, because only the UI thread may touch views.
 * onPause cancels every timer and slider, and each start method creates a new timer only when its
 * field is null.
 */
package ata.squid.kaw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.FilterImageView;
import ata.common.SquareImageView;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.guild.GuildWarStateCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.rewards.RewardUpdateListener;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RewardManager;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.HuntEvents;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.rewards.UserRewardPacket;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.kaw.battle.CombatActivity;
import ata.squid.kaw.competition.CompetitionActivity;
import ata.squid.kaw.legends.LegendInitiateFragment;
import ata.squid.kaw.legends.LegendsActivity;
import ata.squid.kaw.rewards.RewardsActivity;
import ata.squid.kaw.settings.SettingsPageActivity;
import ata.squid.kaw.store.StorePromoDialog;
import ata.squid.kaw.widget.WarningDialog;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The home screen of the application.  This handles 3 major states; peace, the battle timer, and the group mission
 * timer.  Depending on your guild state, and the current server time, one of these will be
 * displayed.
 */
public class HomeActivity extends HomeCommonActivity implements StorePromoDialog.StorePromoPurchaseListener, RewardUpdateListener {

    /**
     * These view fields are bound by layout id through the InjectView annotation, so they can be
     * used only once that binding has run.
     */
    @Injector.InjectView(R.id.home_happy_period_timer_panel) protected RelativeLayout happyPeriodTimerPanel;
    @Injector.InjectView(R.id.home_happy_period_timer_label) protected TextView happyPeriodTimerLabel;
    @Injector.InjectView(R.id.home_avatar) protected ImageView homeAvatar;
    @Injector.InjectView(R.id.war_timer_title_label) protected TextView timerTitleLabel;
    @Injector.InjectView(R.id.global_mission_avatar) protected FilterImageView globalMissionAvatar;
    @Injector.InjectView(R.id.guild_groupmission_avatar) protected FilterImageView groupMissionAvatar;
    @Injector.InjectView(R.id.legends_badge_container) private View legendsBadgeContainer;
    @Injector.InjectView(R.id.legends_badge) private TextView legendsBadge;

    @Injector.InjectView(R.id.home_feedback_badge_container) private View feedbackBadgeContainer;
    @Injector.InjectView(R.id.home_feedback_badge) private TextView feedbackBadge;
    @Injector.InjectView(R.id.competition_timer_text) private MagicTextView competitionTimerText;
    @Injector.InjectView(R.id.competition_button_background) private SquareImageView competitionButtonBackground;
    @Injector.InjectView(R.id.competition_box_image) private ImageView competitionImage;
    @Injector.InjectView(R.id.competitions_badge_container) private FrameLayout competitionBadge;
    @Injector.InjectView(R.id.competitions_badge) private TextView competitionBadgeNumber;

    /**
     * Drives the promo countdown; it is non-null only between startPromoActionbarTimer and
     * stopPromoActionbarTimer.
     */
    public Timer promoActionbarTimer;
    /**
     * Drives the event countdown with the same null-means-stopped rule as the promo timer.
     */
    public Timer eventActionbarTimer;
    /**
     * Kept so onUncollectedRewardsCountUpdated can find this action's view again by using the
     * action itself as the view tag.
     */
    private RewardsActivity.RewardsAction viewRewardsAction;

    /**
     * Null means no happy-period ticker is running, and startHappyPeriodTimer relies on that check
     * to avoid a second timer.
     */
    private Timer happyPeriodTimer = null;
    /**
     * Expiry in server-time units; the default of 0 is earlier than any current server time, so
     * the panel hides on the first tick.
     */
    protected long happyPeriodExpiry = 0;
    /**
     * Last unread feedback count, stored even when the badge views are absent.
     */
    private int messageCount;
    private WarningDialog magicLinkResultDialog;
    /**
     * Repeating competition rotator; setUpCompetitionSlider replaces it and stopCompetitionTimer
     * cancels it.
     */
    private CountDownTimer competitionSlider;

    /**
     * Each guild info change reloads the expiry and starts the ticker if none is running. A
     * running ticker picks up the new value because updateHappyPeriod reads the field on every
     * tick. Null updates are ignored, and so are all updates while the account has happy periods
     * disabled.
     */
    ObserverActivity.Observes<GuildInfo> guildInfoChanged = new BaseActivity.BaseObserves<GuildInfo>() {
        @Override
        public void onUpdate(GuildInfo arg, Object source) {
            if (arg != null && !core.accountStore.isHappyPeriodDisabled()) {
                happyPeriodExpiry = arg.getHappyPeriodExpiry();
                startHappyPeriodTimer();
            }
        }
    };


    /**
     * Shows the global mission image clipped to a circle with a border drawn over it. The view
     * stays hidden until the posted runnable runs on the view's message queue, and only then is
     * the image fetched into it. On every draw the DST_IN mask keeps the already drawn image only
     * where the mask is opaque, and the border is then painted normally on top. The mask and
     * border are decoded once per call and captured by the draw callback. The isAttacker argument
     * is not read here.
     */
    @Override
    protected void displayGlobalMissionAvatar(final int instanceId, boolean isAttacker) {
        globalMissionAvatar.setVisibility(View.INVISIBLE);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        // Purgeable and input-shareable options are applied to both decoded bitmaps, and the
        // callback below holds them for as long as it stays installed.
        final Bitmap gmMaskImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_circle_empty_mask, options);
        final Bitmap gmBorderImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_circle_empty_new, options);
        // Anti-aliasing, bitmap filtering and dithering smooth the scaled mask edge, since each
        // bitmap is stretched to the canvas clip bounds.
        final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);


        globalMissionAvatar.post(new Runnable() {
            @Override
            public void run() {
                globalMissionAvatar.setVisibility(View.VISIBLE);
                core.mediaStore.fetchGroupMissionImage(instanceId, true, globalMissionAvatar);
            }
        });


        globalMissionAvatar.setOnImageDraw(new FilterImageView.OnImageDraw() {
            @Override
            public void onImageDraw(Canvas canvas) {
                canvas.drawBitmap(gmMaskImage,
                        null,
                        canvas.getClipBounds(),
                        maskPaint);

                canvas.drawBitmap(gmBorderImage,
                        null,
                        canvas.getClipBounds(),
                        borderPaint);
            }
        });
    }

    /**
     * Works like displayGlobalMissionAvatar but uses the home mask and border and draws into
     * groupMissionAvatar. It also hides the peace-state homeAvatar, so the two avatars do not show
     * at once. The mission image is fetched only after the posted runnable makes the view visible.
     */
    @Override
    protected void displayGroupMissionAvatar(final int instanceId, boolean isAttacker) {
        homeAvatar.setVisibility(View.INVISIBLE);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        final Bitmap gmMaskImage = BitmapFactory.decodeResource(getResources(), R.drawable.gm_home_mask, options);
        final Bitmap gmBorderImage = BitmapFactory.decodeResource(getResources(), R.drawable.gm_home_border, options);
        final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);


        groupMissionAvatar.post(new Runnable() {
            @Override
            public void run() {
                groupMissionAvatar.setVisibility(View.VISIBLE);
                core.mediaStore.fetchGroupMissionImage(instanceId, true, groupMissionAvatar);
            }
        });


        groupMissionAvatar.setOnImageDraw(new FilterImageView.OnImageDraw() {
            @Override
            public void onImageDraw(Canvas canvas) {
                canvas.drawBitmap(gmMaskImage,
                            null,
                            canvas.getClipBounds(),
                            maskPaint);

                canvas.drawBitmap(gmBorderImage,
                            null,
                            canvas.getClipBounds(),
                            borderPaint);
            }
        });

    }

    /**
     * Opens the promo purchase dialog only while the cached promo product exists and is active.
     * Otherwise it does nothing, so both the action bar button and setUpStorePromo may call it
     * freely.
     */
    public void displayPromoDialog() {
        Product promoProduct = core.androidStoreManager.getCachedPromoProduct();
        if (promoProduct != null && promoProduct.isPromoActive()) {
            StorePromoDialog.newInstance(promoProduct).show(getSupportFragmentManager(),StorePromoDialog.class.getName());
        }
    }

    /**
     * Acts only on VIEW intents that carry data. It reads the token and target query parameters
     * and asks the link manager to verify them. With no link manager it shows a failure dialog at
     * once. Otherwise the callback maps the returned status to one of four title and message pairs
     * and shows a dialog once a title has been set.
     */
    protected void handleAppLinkIntent(Intent intent) {
        String intentAction = intent.getAction();
        Uri intentData = intent.getData();

        if (Intent.ACTION_VIEW.equals(intentAction)
                && intentData != null) {
            // Clear the data so the same link is not handled again
            intent.setData(null);

            String token = intentData.getQueryParameter("token");
            String ptag = intentData.getQueryParameter("target");

            if (core.linkManager == null) {
                magicLinkResultDialog = WarningDialog.instance("Failed"
                        , "Failed to verify the email link. Please try again."
                        , false
                        , new Bundle());
                magicLinkResultDialog.show(getSupportFragmentManager(), "Email Link Result");
            } else {
                core.linkManager.verifyMagicLink(token, ptag, new BaseActivity.ProgressCallback<Integer>() {
                    @Override
                    protected void onResult(Integer status) {
                        // Each status is compared with an integer resource value, so changing a
                        // resource id changes which branch matches. For example, a status equal to
                        // R.integer.magic_link_expired selects the "Link Expired" texts.
                        if (status == getResources().getInteger(R.integer.magic_link_verified)) {
                            magicLinkResultTitle = "Success!";
                            magicLinkResultMessage = "Your email is verified.";
                        } else if (status == getResources().getInteger(R.integer.invalid_magic_link)) {
                            magicLinkResultTitle = "Invalid Link";
                            magicLinkResultMessage = "The email link is invalid, please request a new one.";
                        } else if (status == getResources().getInteger(R.integer.magic_link_expired)) {
                            magicLinkResultTitle = "Link Expired";
                            magicLinkResultMessage = "The email link has been expired, please request a new one.";
                        } else if (status == getResources().getInteger(R.integer.magic_link_consumed)) {
                            magicLinkResultTitle = "Link Consumed";
                            magicLinkResultMessage = "The email link has been used, please request a new one.";
                        }

                        if (magicLinkResultTitle != null) {
                            magicLinkResultDialog = WarningDialog.instance(magicLinkResultTitle
                                    , magicLinkResultMessage
                                    , false
                                    , new Bundle());
                            magicLinkResultDialog.show(getSupportFragmentManager(), "Email Link Result");
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks one of three destinations in priority order. First comes the start dialogue of a
     * questline waiting to begin, then the first active hunt event whose dialogues are non-empty
     * and have not been shown, and otherwise LegendsActivity. The fragments are committed with
     * commitAllowingStateLoss, so a tap after the state has been saved does not throw, but the
     * added fragment is not kept if that state is later restored.
     */
    public void onLegendsButtonClick(View view) {
        // first check for quests to start and show that dialogue
        Integer invokeQuestlineId = core.questData.getQuestlineIdToStart();
        if (invokeQuestlineId != null) {
            LegendInitiateFragment fragment = LegendInitiateFragment.questlineStartInstance(invokeQuestlineId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            // next check for hunt events and show that dialogue, so long as we haven't shown it yet.  Otherwise,
            // go straight to the legends activity
            HuntEvents events = core.accountStore.getEvents();
            List<Integer> shownDialogues = events.getShownDialogues();

            // Only activate if there are dialogues for this event
            HuntEventInfo huntEvent = null;
            for (HuntEventInfo evt : events.getActiveEvents()) {
                // An event is skipped if its id is already in the shown list or it has no
                // dialogues, so only the first qualifying event in active-event order is chosen.
                if (!shownDialogues.contains(evt.id) && evt.event_dialogues != null && evt.event_dialogues.size() > 0) {
                    huntEvent = evt;
                    break;
                }
            }

            if (huntEvent != null) {
                LegendInitiateFragment fragment = LegendInitiateFragment.huntEventStartInstance(huntEvent.id);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content, fragment);
                transaction.commitAllowingStateLoss();
            } else {
                startActivity(new Intent(this, LegendsActivity.class));
            }
        }
    }

    /**
     * Runs the home setup once the login completes.
     */
    @Override
    protected void onLogin() {
        super.onLogin();

        // Notifications channel ids
        createNotificationChannel(CustomChannels.NEW_FRIEND);
        createNotificationChannel(CustomChannels.NEW_PRIVATE_MESSAGE);
        createNotificationChannel(CustomChannels.NEW_WALL_POST);
        createNotificationChannel(CustomChannels.ALLY_UPDATE);
        createNotificationChannel(CustomChannels.GROUP_MISSION);
        createNotificationChannel(CustomChannels.ATTACK_UPDATE);
        createNotificationChannel(CustomChannels.OTHER);

        // Clears the window title so the screen's own title text is not shown.
        setTitle("");

        // Handles a link that launched the activity; links arriving later come through
        // onNewIntent.
        handleAppLinkIntent(getIntent());

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // Divides the pixel height by density to get dp. For example, 1280 px at density 3.0 gives
        // 426, which hides both stats panels. A height of 1440 px at 3.0 gives 480, which shows
        // the mini panel and hides the full one. Above 500 dp both panels are left as they are.
        float displayDensity = metrics.density;
        int displayHeight = metrics.heightPixels;
        int displayWidthDP = (int) (displayHeight / displayDensity);
        if (displayWidthDP <= 450) {
            if (playerStatsMini != null) {
                playerStatsMini.setVisibility(View.GONE);
            }
            if (playerStats != null) {
                playerStats.setVisibility(View.GONE);
            }
        } else if (displayWidthDP <= 500) {
            // The full stats panel is hidden only when a mini panel exists to take its place.
            if (playerStatsMini != null) {
                playerStatsMini.setVisibility(View.VISIBLE);
                playerStatsMini.startObservation();
                if (playerStats != null) {
                    playerStats.setVisibility(View.GONE);
                }
            }
        }

        // Observing covers later guild info changes, and the direct read below covers the value
        // already present at login.
        observe(core.accountStore.getGuildInfo(), guildInfoChanged);

        if (!core.accountStore.isHappyPeriodDisabled()) {
            happyPeriodExpiry = core.accountStore.getGuildInfo().getHappyPeriodExpiry();
            startHappyPeriodTimer();
        } else {
            happyPeriodTimerPanel.setVisibility(View.GONE);
        }


        // The promo action goes into slot 1 and the reward inbox into slot 2. The promo action
        // hides its own view whenever no active promo is cached.
        ActionBar.AbstractAction promoAction = new PromoAction(this,
                core.androidStoreManager.getCachedPromoProduct(),
                R.drawable.icon_promo04);

        actionBar.addAction(promoAction, 1);

        actionBar.setRight(0);

        RewardManager rewardManager = core.rewardManager;
        // The reward inbox action exists only when the reward manager enables it, and the update
        // listener is registered only in that case.
        if(rewardManager.showRewardInbox) {
            int uncollectedRewardsCount = rewardManager.uncollectedRewardsCount;

            viewRewardsAction = new RewardsActivity.RewardsAction(this, R.drawable.reward_inbox_icon00);
            actionBar.addAction(viewRewardsAction, 2);

            // Force an update of the reward inbox icon
            onUncollectedRewardsCountUpdated(uncollectedRewardsCount);
            if(uncollectedRewardsCount > 0) {
                core.rewardManager.getCurrentUserRewards(new RemoteClient.Callback<UserRewardPacket>() {
                    @Override
                    public void onSuccess(UserRewardPacket result) throws RemoteClient.FriendlyException {
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        ActivityUtils.makeToast(HomeActivity.this, "Could not load rewards", Toast.LENGTH_LONG).show();
                    }
                });
            }
            core.rewardManager.addRewardUpdateListener(this);
        }

        startPromoActionbarTimer((PromoAction) promoAction);

        // The badge number comes from the first source that is non-zero. First is the number of
        // questlines available to start, then 1 for any hunt event with unshown dialogues, then
        // the quest badge counter plus the events with rewards available. For example, no
        // questlines, no pending dialogues, a badge counter of 2 and 1 rewarded event gives "3".
        int events = core.questData.hasQuestlineToStart() ? core.questData.getAvailableQuestlineCount() : 0;
        if (events == 0) {
            HuntEvents huntEvents = core.accountStore.getEvents();
            List<Integer> shownDialogues = huntEvents.getShownDialogues();

            // Only activate if there are dialogues for this event
            for (HuntEventInfo evt : huntEvents.getActiveEvents()) {
                if (!shownDialogues.contains(evt.id) && evt.event_dialogues != null && evt.event_dialogues.size() > 0) {
                    events = 1;
                    break;
                }
            }
        }

        if (events == 0) {
            events = core.questData.getBadgeCounter() + core.accountStore.getEvents().getRewardAvailableEventCount();
        }

        if (events > 0) {
            legendsBadgeContainer.setVisibility(View.VISIBLE);
            legendsBadge.setText(Integer.toString(events));
        } else {
            legendsBadgeContainer.setVisibility(View.GONE);
        }

        // Starts or replaces the competition rotator for the competitions now in progress.
        setUpCompetitionSlider();

        TextView homeMenuText = findViewById(R.id.menu_home_text);
        // Highlights the home menu entry and removes its click listener, so tapping Home on this
        // screen does nothing.
        homeMenuText.setTextColor(getResources().getColor(R.color.white));
        RelativeLayout homeBtn = findViewById(R.id.btn_menu_home);
        homeBtn.setOnClickListener(null);

        // Forwards each unread feedback count change to the badge.
        Observer unreadObserver = new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable final Integer newCount) {
                onNewMessagesNumberChanged(newCount);
            }
        };
        core.helpshiftStore.observeUnreadMessageCount(this, unreadObserver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAppLinkIntent(intent);
    }


    /**
     * Counts of zero or less hide the badge, and positive counts show it as a number. The count is
     * stored before the null check, so it is kept even when the badge views are missing.
     */
    public void onNewMessagesNumberChanged(int newMessagesNumber) {
        this.messageCount = newMessagesNumber;
        if(feedbackBadgeContainer == null || feedbackBadge == null){
            return;
        }
        if(newMessagesNumber > 0){
            feedbackBadgeContainer.setVisibility(View.VISIBLE);
            feedbackBadge.setText(Integer.toString(messageCount));
        }else{
            feedbackBadgeContainer.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        stopEventActionbarTimer();
        stopHappyPeriodTimer();
        stopPromoActionbarTimer();
        stopCompetitionTimer();
    }

    @Override
    public void onPurchaseStorePromo(String productId) {
        core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                if(result != null) {
                    core.androidStoreManager.updateCachedPromoProduct(null);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    @Override
    public void onUncollectedRewardsCountUpdated(int uncollectedRewardsCount) {
        if(core.rewardManager.showRewardInbox) {
            // The reward inbox action is added in onLogin() and found by its tag: a pause removes the
            // actions before it, and the count still updates then. An empty action bar means setup has
            // not happened yet, so there is nothing to update.
            if(actionBar.getActionCount() == 0) return;
            ImageButton imageButtonView = (ImageButton) actionBar.findViewWithTag(viewRewardsAction).findViewById(R.id.actionbar_item);
            // The open-chest drawable is cast to AnimationDrawable, so that resource must be an
            // animation list, and start plays it. A count of zero puts back the static inbox icon.
            if (uncollectedRewardsCount > 0) {
                imageButtonView.setImageResource(R.drawable.reward_chest_open);
                AnimationDrawable openBoxAnim = (AnimationDrawable) imageButtonView.getDrawable();
                openBoxAnim.start();
            } else {
                imageButtonView.setImageResource(R.drawable.reward_inbox_icon00);
            }
        }
    }

    /**
     * Stops any earlier rotator first, so at most one runs. With competitions in progress, it
     * shows the timer, badge area and image and builds a CountDownTimer that restarts itself in
     * onFinish. Its counters are fields of that single timer object, so they carry across
     * restarts. With none in progress, it hides those views and sets the plain competition
     * background.
     */
    protected void setUpCompetitionSlider() {
        stopCompetitionTimer();
        final ArrayList<CompetitionInstance> activeInstances = core.competitionStore.getAllInProgressCompetitions();
        if (activeInstances.size() > 0) {
            competitionTimerText.setVisibility(View.VISIBLE);
            competitionButtonBackground.setBackgroundResource(R.drawable.redcircle);
            competitionImage.setVisibility(View.VISIBLE);
            // Make a timer that will last forever, and rotate through all the competition instances every 3 seconds.
            competitionSlider = new CountDownTimer(activeInstances.size() * 1000, 1000) {
                int competitionsCounter = 0;
                int numberTimesFired = 0;
                public void onTick(long millisUntilFinished) {
                    // On every third counted tick it refreshes the uncollected-reward badge and
                    // moves to the next instance. The counter is advanced before it is read, so
                    // the first instance shown is index 1 when there are two or more. With two
                    // instances, ticks 0, 3 and 6 show indexes 1, 0 and 1, and the ticks in
                    // between only refresh the time text.
                    if (numberTimesFired % 3 == 0) {
                        int rewards = core.competitionStore.getNumberUncollectedRewards();
                        if (rewards > 0) {
                            competitionBadge.setVisibility(View.VISIBLE);
                            competitionBadgeNumber.setText(String.valueOf(rewards));
                        } else {
                            competitionBadge.setVisibility(View.GONE);
                            competitionBadgeNumber.setText("");
                        }

                        // The modulo keeps the index within the list, and with one instance it
                        // stays at 0.
                        competitionsCounter = (competitionsCounter + 1) % activeInstances.size();
                        CompetitionInstance competitionInstance = activeInstances.get(competitionsCounter);
                        Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);
                        if (competition != null) {
                            core.mediaStore.fetchCompetitionAvatarImage(competition.properties.questGiverAsset, true, competitionImage);
                        }
                    }
                    // only re-render the text every second
                    CompetitionInstance competitionInstance = activeInstances.get(competitionsCounter);
                    // When the shown instance has completed, the game state is reloaded and a
                    // successful reload rebuilds the whole slider. The tick counter does not
                    // advance in this branch, so the reload is requested again on each tick until
                    // the slider is replaced or stopped.
                    if (competitionInstance.completed()) {
                        core.competitionManager.getCompetitionGameState(new RemoteClient.Callback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) throws RemoteClient.FriendlyException {
                                setUpCompetitionSlider();
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {

                            }
                        });
                    } else {
                        competitionTimerText.setText(competitionInstance.formattedTimeToEnd());
                        numberTimesFired++;
                    }
                }

                public void onFinish() {
                    start();
                }
            };
            competitionSlider.start();
        } else {
            competitionTimerText.setVisibility(View.INVISIBLE);
            competitionBadge.setVisibility(View.INVISIBLE);
            competitionImage.setVisibility(View.INVISIBLE);
            competitionButtonBackground.setBackgroundResource(R.drawable.competition_home);
        }
    }

    @Override
    public void setUpStorePromo() {
        // Runs only while the activity is resumed.
        if (!isActivityResumed()) return;
        Product promoProduct = core.androidStoreManager.getCachedPromoProduct();

        // The auto-show flag is cleared after the first call whether or not the dialog opened. For
        // example, if that first call finds no active promo, later promos are never shown
        // automatically and can be opened only from the promo button. commit writes the preference
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("home_screen_prefs", MODE_PRIVATE);
        boolean shouldShowStorePromoDlg = prefs.getBoolean("shouldShowStorePromoDlg", true);

        if (promoProduct != null && promoProduct.isPromoActive() && shouldShowStorePromoDlg) {
            displayPromoDialog();
        }

        prefs.edit().putBoolean("shouldShowStorePromoDlg", false).commit();
    }

    @Override
    public void showBattleList(View view) {
        startActivity(new Intent(this, CombatActivity.class));
    }

    /**
     * Clears the cached mission target on the guild profile before opening a screen. A
     * ModelException is printed, and navigation still goes ahead. A non-zero war id opens the war
     * state, otherwise a non-zero mission instance id opens the group mission status, and
     * otherwise the player's own profile opens.
     */
    public void showEventState(View view) {
        GuildInfo info = core.accountStore.getGuildInfo();

        // Remove cached target info
        try {
            SharedModel.get(GuildProfile.class, info.guildId).groupMissionTargetInfo = null;
        } catch (ModelException e) {
            e.printStackTrace();
        }

        if (info.warId != 0) {
            Intent intent = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
            intent.putExtra("guild_id", info.guildId);
            intent.putExtra("war_id", info.warId);
            startActivity(intent);
        } else if (info.instanceId != 0) {
            Intent intent = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
            intent.putExtra("guild_id", info.guildId);
            intent.putExtra("instance_id", info.instanceId);
            startActivity(intent);
        } else {
            startActivity(ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
        }
    }

    /**
     * Opens the ongoing global mission's status when one exists. Otherwise it only triggers a
     * reload of the mission instances, and this tap opens no screen.
     */
    public void showGlobalEventState(View view) {
        GroupMissionInstance gmInst = core.accountStore.getOngoingGlobalMissionInstance();

        if (gmInst != null) {
            Intent intent = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
            intent.putExtra("instance_id", gmInst.id);
            startActivity(intent);
        } else {
            // Refresh the global mission instance
            core.groupMissionManager.reloadGroupMissionInstances();
        }
    }

    @Override
    public void showMissions(View view) {
        startActivity(new Intent(this, CompetitionActivity.class));
    }

    /**
     * Shows the player's avatar, fit inside the view, and hides the timer panel and the group
     * mission avatar used by the other states.
     */
    @Override
    protected void showPeaceState() {
        homeAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        homeAvatar.setVisibility(View.VISIBLE);

        timerPanel.setVisibility(View.INVISIBLE);

        Player player = core.accountStore.getPlayer();
        core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, false, homeAvatar);

        groupMissionAvatar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showWarState(GuildProfile.GuildWarState warState) {
        homeAvatar.setImageDrawable(warState.getWarAvatar());
        homeAvatar.setVisibility(View.VISIBLE);
        switch (warState.warState) {
            case CHALLENGE:
                timerTitleLabel.setText(R.string.home_expires_in);
                break;
            case INCOMING:
                timerTitleLabel.setText(R.string.home_starts_in);
                break;
            case WAR:
                timerTitleLabel.setText(R.string.home_ends_in);
                break;
        }
    }

    /**
     * Starts a once-a-second event countdown with no initial delay, and does nothing if one is
     * already running.
     */
    protected void startEventActionbarTimer(EventAction eventAction) {
        if (eventActionbarTimer == null) {
            eventActionbarTimer = new Timer();
            eventActionbarTimer.scheduleAtFixedRate(new UpdateEventCountDownTask(eventAction), 0, 1000);
        }
    }

    /**
     * Ticks start at once with a zero delay and then repeat every second, so the panel updates
     * without waiting a full second.
     */
    protected void startHappyPeriodTimer() {
        if (happyPeriodTimer == null) {
            happyPeriodTimer = new Timer();
            happyPeriodTimer.scheduleAtFixedRate(new UpdateHappyPeriodTask(), 0, 1000);
        }
    }

    protected void startPromoActionbarTimer(PromoAction promoAction) {
        if (promoActionbarTimer == null) {
            promoActionbarTimer = new Timer();
            promoActionbarTimer.scheduleAtFixedRate(new UpdatePromoCountDownTask(promoAction), 0, 1000);
        }
    }

    /**
     * Each stop method cancels its timer and clears the field, so a later start builds a new one.
     * A cancelled java.util.Timer cannot be scheduled again.
     */
    protected void stopCompetitionTimer() {
        if (competitionSlider != null) {
            competitionSlider.cancel();
            competitionSlider = null;
        }
    }

    protected void stopEventActionbarTimer() {
        if (eventActionbarTimer != null) {
            eventActionbarTimer.cancel();
            eventActionbarTimer = null;
        }
    }

    protected void stopHappyPeriodTimer() {
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
            happyPeriodTimer = null;
        }
    }

    protected void stopPromoActionbarTimer() {
        if (promoActionbarTimer != null) {
            promoActionbarTimer.cancel();
            promoActionbarTimer = null;
        }
    }

    /**
     * Once server time passes the expiry, it stops its own timer and hides the panel. Otherwise it
     * shows the remaining time. For example, an expiry of 1000 at server time 940 shows
     * formatDHHMMSS(60).
     */
    protected void updateHappyPeriod() {
        if (happyPeriodExpiry < core.getCurrentServerTime()) {
            stopHappyPeriodTimer();
            happyPeriodTimerPanel.setVisibility(View.INVISIBLE);
        } else {
            happyPeriodTimerPanel.setVisibility(View.VISIBLE);

            long timeDiff = happyPeriodExpiry - core.getCurrentServerTime();
            happyPeriodTimerLabel.setText(Utility.formatDHHMMSS(timeDiff));
        }
    }

    @Override
    protected ActionBar.AbstractAction makeActionBarHomeAction() {
        return new ActionBar.IntentAction(this, ActivityUtils.appIntent(SettingsPageActivity.class), R.drawable.actionbar_settings);
    }

    /**
     * Runs on the Timer's background thread and moves the panel update onto the main looper.
     */
    class UpdateHappyPeriodTask extends TimerTask {

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    updateHappyPeriod();
                }
            });
        }

    }

    ////////////////////
    // The promo counting down action for the actionbar

    public static class PromoAction extends ActionBar.AbstractAction {
        public Product product;
        public HomeActivity homeActivity;

        public PromoAction(HomeActivity ha, Product p, int drawable) {
            super(drawable);
            product = p;
            homeActivity = ha;
        }

        @Override
        public int getLayout() {
            return R.layout.actionbar_timer_item;
        }

        /**
         * Both are set by setView, and updateTimer needs them, so it must not run before the view
         * is attached.
         */
        public TextView timerText;
        public View parent;

        @Override
        public void performAction(View view) {
            homeActivity.displayPromoDialog();
        }

        @Override
        public void setView(View view) {
            super.setView(view);

            timerText = (TextView) view.findViewById(R.id.actionbar_item_timer);
            parent = view;

            updateTimer();
        }

        /**
         * Reads the cached promo product again on every call, so a purchase or expiry elsewhere
         * shows up on the next tick. A missing or inactive promo hides the whole button. A zero
         * end time keeps the button but hides the countdown text. For example, an end time of 5000
         * at server time 4700 shows formatDHHMMSS(300).
         */
        public void updateTimer() {
            product = SquidApplication.sharedApplication.androidStoreManager.getCachedPromoProduct();
            if (product == null || !product.isPromoActive()) {
                parent.setVisibility(View.GONE);
                return;
            }

            parent.setVisibility(View.VISIBLE);

            long promoEndTime = product.promoEndTime;
            int timeRemaining = 0;
            if (promoEndTime != 0) {
                timeRemaining = (int) promoEndTime - ATAApplication.sharedApplication.getCurrentServerTime();
            }

            if (timeRemaining > 0) {
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(Utility.formatDHHMMSS(timeRemaining));
            } else {
                timerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each second it refreshes both the happy-period panel and the promo countdown on the main
     * thread.
     */
    class UpdatePromoCountDownTask extends TimerTask {
        private PromoAction promoAction;

        public UpdatePromoCountDownTask(PromoAction pa) {
            promoAction = pa;
        }

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    updateHappyPeriod();
                    promoAction.updateTimer();
                }
            });
        }

    }

    ////////////////////
    // The event action for the actionbar

    public static class EventAction extends ActionBar.IntentAction {
        public TextView timerText;
        public View parent;
        public HuntEventInfo eventInfo;

        public EventAction(HomeActivity ha, Intent i, int drawable) {
            super(ha, i, drawable);
        }

        @Override
        public int getLayout() {
            return R.layout.actionbar_timer_item;
        }

        @Override
        public void setView(View view) {
            super.setView(view);

            timerText = (TextView) view.findViewById(R.id.actionbar_item_timer);
            parent = view;

            updateTimer();
        }

        /**
         * Reads the event again on every call. No event hides the button, and a null end date
         * counts as zero remaining, which hides only the countdown text.
         */
        public void updateTimer() {
            eventInfo = SquidApplication.sharedApplication.accountStore.getEvents().getBestDisplayableEvent();
            if (eventInfo == null) {
                parent.setVisibility(View.GONE);
                return;
            }

            parent.setVisibility(View.VISIBLE);

            int timeRemaining = eventInfo.endDate != null ? eventInfo.endDate - ATAApplication.sharedApplication.getCurrentServerTime() : 0;
            if (timeRemaining > 0) {
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(Utility.formatDHHMMSS(timeRemaining));
            } else {
                timerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posts each tick's event countdown refresh to the main looper, because the Timer thread may
     * not touch views.
     */
    class UpdateEventCountDownTask extends TimerTask {
        private EventAction eventAction;

        public UpdateEventCountDownTask(EventAction ea) {
            eventAction = ea;
        }

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    eventAction.updateTimer();
                }
            });
        }
    }
}
