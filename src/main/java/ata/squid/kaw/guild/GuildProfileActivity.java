/*
 * Renders a guild's profile on top of the shared guild profile activity, adding event and showcase
 * item grids, achievement icons with the bonuses they grant, the war rating, and the member role
 * text. When the viewed guild is the player's own, updateProfileView also lists the guild war
 * rounds and drives the happy period banner. Each war round row has a holder that a
 * once-per-second timer task refreshes on the main thread, working out the round's phase from
 * server time. The happy period countdown works the same way through its own Timer, which is
 * rebuilt whenever it is cancelled. roleDescriptions is filled in onLogin and read in
 * updateProfileView, so login must run before a profile is shown.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.ExpandedGridView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.SearchCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.kaw.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuildProfileActivity extends GuildProfileCommonActivity {

    @Injector.InjectView(R.id.guild_profile_own_extra)
    public View ownProfileExtraView;
    @Injector.InjectView(R.id.guild_profile_view_more_achievements)
    public View viewMoreAchievementButton;
    @Injector.InjectView(R.id.guild_profile_achievements_icons)
    public ViewGroup achievementIconLayout;
    @Injector.InjectView(R.id.guild_profile_happy_period_button)
    public ImageButton happyPeriodPurchaseButton;
    @Injector.InjectView(R.id.guild_profile_happy_period_cost)
    public TextView happyPeriodCost;
    @Injector.InjectView(R.id.guild_profile_happy_period_banner)
    public View happyPeriodBanner;
    @Injector.InjectView(R.id.guild_profile_happy_period_banner_bg)
    public ImageView happyPeriodBannerBackground;
    @Injector.InjectView(R.id.guild_profile_happy_period_button_label)
    public ImageView happyPeriodButtonLabel;
    @Injector.InjectView(R.id.guild_profile_happy_period_desc_panel)
    public View happyPeriodDescContainer;
    @Injector.InjectView(R.id.guild_profile_happy_period_timer_panel)
    public View happyPeriodTimerContainer;
    @Injector.InjectView(R.id.guild_profile_happy_period_timer)
    public TextView happyPeriodTimerLabel;

    @Injector.InjectView(R.id.guild_war_rating_panel)
    public ViewGroup prestigePanel;
    @Injector.InjectView(R.id.guild_war_rating)
    public TextView guildWarRating;

    /**
     * Maps the numeric role code carried by GuildProfile.role to its display text; filled in
     * onLogin.
     */
    HashMap<Integer, String> roleDescriptions = new HashMap<Integer, String>();

    /**
     * Looping banner background, taken from happyPeriodBannerBackground in updateProfileView; the
     * start and stop methods use it, so it must be set before they run.
     */
    protected AnimationDrawable happyPeriodBannerAnimation;
    /**
     * Drives the once-per-second happy period countdown; it is replaced rather than reused after a
     * cancel, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    protected Timer happyPeriodTimer = new Timer();
    /**
     * Server-time value at which the current happy period ends; updateHappyPeriod counts down to
     * it.
     */
    protected int happyPeriodExpiry = 0;

    @Injector.InjectView(R.id.view_guild_profile_showcase_items)
    private LinearLayout showcaseItemsView;
    @Injector.InjectView(R.id.guild_profile_showcase_items)
    private ExpandedGridView guildShowcaseItems;

    @Injector.InjectView(R.id.view_guild_profile_event_items)
    private LinearLayout eventItemsView;
    @Injector.InjectView(R.id.guild_profile_event_items)
    private ExpandedGridView guildEventItems;

    @Injector.InjectView(R.id.guild_profile_member_bonus_attack_bonus)
    private TextView guildAttackBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_attack_percentage_bonus)
    private TextView guildAttackPercentageBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_defense_bonus)
    private TextView guildDefenseBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_defense_percentage_bonus)
    private TextView guildDefensePercentageBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_spy_attack_bonus)
    private TextView guildSpyAttackBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_spy_attack_percentage_bonus)
    private TextView guildSpyAttackPercentageBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_spy_defense_bonus)
    private TextView guildSpyDefenseBonus;
    @Injector.InjectView(R.id.guild_profile_member_bonus_spy_defense_percentage_bonus)
    private TextView guildSpyDefensePercentageBonus;

    @Injector.InjectView(R.id.guild_profile_guild_events_layout)
    ViewGroup guildEventLayout;
    @Injector.InjectView(R.id.guild_profile_guild_events_list)
    public LinearLayout guildEventList;

    /**
     * Round holders keyed by an integer id; this class never fills or reads it, since
     * showGuildRounds builds a new holder for every row.
     */
    HashMap<Integer, GuildEventViewHolder> holderMap;

    /**
     * Holds one war round row's views together with the round it shows and the last phase drawn,
     * so updateRound only rewrites status texts when the phase changes.
     */
    public class GuildEventViewHolder {
        protected View view;
        public TextView guildEventName;
        public TextView guildEventRoundName;
        public TextView guildEventStatus;
        public TextView guildEventCountdown;
        public TextView guildEventCountdownLabel;
        public ImageView guildEventAvatar;
        public GuildWarRound round;
        /**
         * Starts as null, so the first updateRound call always goes through the switch and fills
         * the status texts.
         */
        public GuildWarRound.State oldState;
        /**
         * Ticks down once per updateRound call; at one call per second from
         * UpdateRoundCountDownTask, the round is fetched again about every 60 seconds.
         */
        public int refreshCounter = 60;
        
        /**
         * Fetches the latest round detail and, on success, replaces round with it so later ticks
         * use the new dates; on failure the old round stays in place.
         */
        public void getRound() {
            core.guildManager.getRound(guildId, round.id, new RemoteClient.Callback<GuildWarRoundDetail>() {
                @Override
                public void onSuccess(GuildWarRoundDetail result)
                        throws RemoteClient.FriendlyException {
                    round = result;
                }

                @Override
                public void onFailure(RemoteClient.Failure reason) {

                }
            });
        }

        /**
         * Works out the round's phase by checking server time against signup end, then start, then
         * end, in that order, and shows the time left in that phase. Example: with server time
         * 1000, signupEndDate 1300 and startDate 2000, the first test passes, so the phase is
         * SIGNUP and the countdown shows 300 formatted by Utility.formatHHMMSS. Once time has
         * passed endDate, none of the tests match and the phase stays OVER with a zero countdown.
         */
        public void updateRound()
        {
            long countDownInterval = 0;
            GuildWarRound.State state = GuildWarRound.State.OVER;
            if (core.getCurrentServerTime() < round.signupEndDate) {
                countDownInterval = round.signupEndDate - core.getCurrentServerTime();
                state = GuildWarRound.State.SIGNUP;
            }
            else if (core.getCurrentServerTime() < round.startDate) {
                countDownInterval = round.startDate - core.getCurrentServerTime();
                state = GuildWarRound.State.REST;
            }
            else if (core.getCurrentServerTime() < round.endDate) {
                countDownInterval = round.endDate - core.getCurrentServerTime();
                state = GuildWarRound.State.ONGOING;
            }
            // Clamps the interval so the formatter never gets a negative value.
            if(countDownInterval < 0 ) countDownInterval = 0;

            // Pre-decrement: counting down from 60, the fetch fires on the 60th call, and the
            // counter is then reset.
            if(--refreshCounter <= 0)
            {
                getRound();
                refreshCounter = 60;
            }
            guildEventCountdown.setText(Utility.formatHHMMSS(countDownInterval));
            // Redrawn on every tick, so the avatar follows whatever round getRound last stored.
            guildEventAvatar.setImageResource(GuildWarRoundDetailActivity.getWarRoundImageResource(round));

            if(state != oldState) {
                //state change
                switch(state) {
                    case SIGNUP:
                        // The guild is treated as signed up only when its active war round status
                        // names this round's id.
                        if (guildProfile.guildInfo.activeGuildWarRoundStatus != null
                                && guildProfile.guildInfo.activeGuildWarRoundStatus.guildWarRoundId == round.id) {
                            guildEventStatus.setText(R.string.guild_event_participating);
                            guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
                        }
                        else {
                            guildEventStatus.setVisibility(View.VISIBLE);
                            guildEventCountdown.setVisibility(View.VISIBLE);
                            guildEventCountdownLabel.setVisibility(View.VISIBLE);

                            guildEventStatus.setText(R.string.guild_event_not_signed_up);
                            guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
                        }
                        break;
                    case REST:
                        // Fetched again on entering the rest and ongoing phases, so a match made
                        // after signup closes can reach the row.
                        getRound();
                        if (guildProfile.guildInfo.activeGuildWarRoundStatus != null
                                && guildProfile.guildInfo.activeGuildWarRoundStatus.guildWarRoundId == round.id) {
                            if (guildProfile.guildInfo.activeGuildWarRoundStatus.matchedGuildName != null) {
                                guildEventStatus.setText(ActivityUtils.tr(R.string.guild_event_match,
                                        guildProfile.guildInfo.activeGuildWarRoundStatus.matchedGuildName));
                            } else {
                                guildEventStatus.setText(R.string.guild_event_waiting_for_match);
                            }
                        } else {
                            guildEventStatus.setText(R.string.guild_event_signup_closed);
                        }
                        guildEventCountdownLabel.setText(R.string.guild_event_starts_in);
                        break;
                    case ONGOING:
                        getRound();
                        if (guildProfile.guildInfo.activeGuildWarRoundStatus != null
                                && guildProfile.guildInfo.activeGuildWarRoundStatus.guildWarRoundId == round.id) {
                            if (guildProfile.guildInfo.activeGuildWarRoundStatus.matchedGuildName != null) {
                                guildEventStatus.setText(ActivityUtils.tr(R.string.guild_event_war_with,
                                        guildProfile.guildInfo.activeGuildWarRoundStatus.matchedGuildName));
                            } else {
                                guildEventStatus.setText(R.string.guild_event_no_match);
                            }
                        } else {
                            guildEventStatus.setText(R.string.guild_event_started_not_participating);
                        }
                        guildEventCountdownLabel.setText(R.string.guild_event_ends_in);
                        break;
                    case OVER:
                        guildEventStatus.setText(R.string.guild_event_over);
                        guildEventCountdownLabel.setText(R.string.guild_event_over);
                        break;
                }
            }

            // Stored after the switch so the next tick can tell whether the phase changed.
            oldState = state;
        }
    }

    /**
     * Builds a row for a round, creating the holder and finding its views when none is passed in,
     * then binds the round's names. It starts a one-second countdown on guildProfileTimer and
     * draws the row once right away, so the row never shows blank text before the first tick.
     */
    private View getAndUpdateViewForRound(final GuildWarRound round, GuildEventViewHolder holder, ViewGroup parent) {
        if (holder == null) {
            holder = new GuildEventViewHolder();
            holder.view = getLayoutInflater().inflate(R.layout.guild_profile_round_item, parent, false);
            holder.guildEventAvatar = (ImageView) holder.view.findViewById(R.id.guild_profile_round_avatar);
            holder.guildEventName = (TextView) holder.view.findViewById(R.id.guild_profile_event_name);
            holder.guildEventRoundName = (TextView) holder.view.findViewById(R.id.guild_profile_round_name);
            holder.guildEventStatus = (TextView) holder.view.findViewById(R.id.guild_profile_round_status);
            holder.guildEventCountdown = (TextView) holder.view.findViewById(R.id.guild_profile_round_countdown);
            holder.guildEventCountdownLabel = (TextView) holder.view.findViewById(R.id.guild_profile_round_countdown_label);
        }

        holder.round = round;
        holder.guildEventName.setText(round.seasonName);
        holder.guildEventRoundName.setText(round.name);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row loads the full round behind a progress dialog and opens the
                // round detail screen with the guild name, guild id and the loaded round as
                // extras.
                core.guildManager.getRound(guildId, round.id, new BaseActivity.ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_profile_loading_round), true) {
                    @Override
                    protected void onResult(GuildWarRoundDetail result) {
                        Intent intent = ActivityUtils.appIntent(GuildWarRoundDetailActivity.class);
                        intent.putExtra("guild_name", guildProfile.guild.name);
                        intent.putExtra("guild_id", guildId);
                        intent.putExtra("round",result);
                        startActivity(intent);
                    }
                });
            }
        });

        final UpdateRoundCountDownTask countDownTask = new UpdateRoundCountDownTask(holder);
        // Zero delay means the timer also fires almost at once, so the row is updated twice at the
        // start.
        guildProfileTimer.scheduleAtFixedRate(countDownTask, 0, 1000);
        holder.updateRound();
        return holder.view;
    }


    /**
     * Rebuilds the war round list from scratch: old rows are removed and each round gets a new
     * holder. With a null or empty round list the section is left as it was.
     */
    private void showGuildRounds()
    {
        if(guildProfile.guildWarRounds != null && guildProfile.guildWarRounds.size() > 0)
        {
            guildEventLayout.setVisibility(View.VISIBLE);
            guildEventList.removeAllViews();
            for (final GuildWarRound round : guildProfile.guildWarRounds) {
                guildEventList.addView(getAndUpdateViewForRound(round, null, guildEventList));
            }
        }
    }

    /**
     * Opens the shared search screen, passing context 1 and the current guild id.
     */
    public void discoverGuilds(View v) {
        Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
        intent.putExtra("context", 1);
        intent.putExtra("guild_id", guildId);
        startActivity(intent);

    }

    /**
     * Runs on the Timer's background thread, so it posts the row update to the main looper, where
     * views may be changed.
     */
    class UpdateRoundCountDownTask extends TimerTask {
        final GuildEventViewHolder holder;

        UpdateRoundCountDownTask(GuildEventViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    holder.updateRound();
                }
            });
        }
    }

    /**
     * Same pattern as UpdateRoundCountDownTask, but for the happy period countdown.
     */
    class UpdateHappyPeriodTask extends TimerTask {

        @Override
        public void run() {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    updateHappyPeriod();
                }
            });
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The parent's login steps run first; the role map and menu changes come after.
        super.onLogin();
        roleDescriptions.put(0, getResources().getString(R.string.guild_description_dnexist));
        roleDescriptions.put(1, getResources().getString(R.string.guild_description_owner));
        roleDescriptions.put(4, getResources().getString(R.string.guild_description_pending));
        roleDescriptions.put(3, getResources().getString(R.string.guild_description_member));
        roleDescriptions.put(110, getResources().getString(R.string.guild_description_war_chief));
        roleDescriptions.put(120, getResources().getString(R.string.guild_description_commander));
        roleDescriptions.put(130, getResources().getString(R.string.guild_description_armsmaster));
        roleDescriptions.put(140, getResources().getString(R.string.guild_description_captain));
        roleDescriptions.put(150, getResources().getString(R.string.guild_description_knight));
        roleDescriptions.put(160, getResources().getString(R.string.guild_description_recruiter));
        roleDescriptions.put(170, getResources().getString(R.string.guild_description_discipliner));

        // disable profile button on the main menu
        ((TextView)findViewById(R.id.menu_clan_text)).setTextColor(getResources().getColor(R.color.white));
        ((RelativeLayout)findViewById(R.id.btn_menu_clan)).setOnClickListener(null);
    }

    @Override
    public void onStop() {
        // Stops the happy period ticks while the screen is not visible; purge drops the cancelled
        // tasks from the timer's queue.
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
            happyPeriodTimer.purge();
        }
        // A fresh Timer is needed because startHappyPeriodTimer may schedule on this field later,
        // and a cancelled Timer would refuse.
        happyPeriodTimer = new Timer();
        super.onStop();
    }


    /**
     * Opens the purchase dialog; the listener is called back once a happy period is bought.
     */
    public void purchaseHappyPeriod(HappyPeriodPurchaseFragment.HappyPeriodPurchaseListener listener) {
        HappyPeriodPurchaseFragment fragment = HappyPeriodPurchaseFragment.newInstance(listener);
        fragment.show(getSupportFragmentManager(), HappyPeriodPurchaseFragment.class.getName());
    }

    @Override
    protected void renderContentView() {
        super.renderContentView();

        // Hides the own-guild extras, keeping their layout space, until updateProfileView decides
        // whether to show them.
        ownProfileExtraView.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces any running timer, reads the expiry from the account store, and ticks the countdown
     * every second starting at once. It switches the banner to its running look: timer shown,
     * description hidden, "extend" label, animation started. This is also the path taken after a
     * purchase, so an extended expiry is picked up.
     */
    protected void startHappyPeriodTimer() {
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
        }
        happyPeriodTimer = new Timer();
        happyPeriodExpiry = core.accountStore.getGuildInfo().getHappyPeriodExpiry();

        // update the countdown every second
        happyPeriodTimer.scheduleAtFixedRate(new UpdateHappyPeriodTask(), 0, 1000);
        happyPeriodTimerContainer.setVisibility(View.VISIBLE);
        happyPeriodDescContainer.setVisibility(View.GONE);
        happyPeriodButtonLabel.setImageResource(R.drawable.wording_extend);
        happyPeriodBannerAnimation.start();
    }

    /**
     * Cancels and clears the timer, then returns the banner to its idle look: description shown,
     * timer hidden, "start now" label, animation stopped.
     */
    protected void stopHappyPeriodTimer() {
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
            happyPeriodTimer = null;
        }
        happyPeriodDescContainer.setVisibility(View.VISIBLE);
        happyPeriodTimerContainer.setVisibility(View.GONE);
        happyPeriodButtonLabel.setImageResource(R.drawable.wording_startnow);
        happyPeriodBannerAnimation.stop();
    }

    /**
     * Example: with an expiry of 5000 and a server time of 4400, 600 is shown through
     * formatDHHMMSS. When the value reaches zero or below, the timer is stopped and the banner
     * goes back to its idle look.
     */
    protected void updateHappyPeriod() {
        final int remaining = happyPeriodExpiry - core.getCurrentServerTime();
        if (remaining > 0)
            happyPeriodTimerLabel.setText(Utility.formatDHHMMSS(remaining));
        else 
            stopHappyPeriodTimer();
    }

    @Override
    protected void updateProfileView(GuildProfile result) {
        // The parent fills the shared profile fields first; the rest of this method adds this
        // screen's sections.
        super.updateProfileView(result);
        if (result != null) {
            final Guild guild = result.guild;
            final Accolades accolades = core.accountStore.getAccolades();

            if (guild.guildEventItems != null && guild.guildEventItems.size() > 0) {
                // Event items get their own grid, which is shown only when there is at least one
                // item.
                final ItemGridAdapter eventItemAdapter = new GuildProfileCommonActivity.ItemGridAdapter(guild.guildEventItems, true);
                guildEventItems.setAdapter(eventItemAdapter);
                eventItemsView.setVisibility(View.VISIBLE);
            } else {
                eventItemsView.setVisibility(View.GONE);
            }

            final List<PlayerItem> showcaseItems = guild.getGuildShowcaseItems();
            if (showcaseItems != null && showcaseItems.size() > 0) {
                final ItemGridAdapter showcaseItemAdapter = new GuildProfileCommonActivity.ItemGridAdapter(showcaseItems, true);
                guildShowcaseItems.setAdapter(showcaseItemAdapter);
                showcaseItemsView.setVisibility(View.VISIBLE);
            } else {
                showcaseItemsView.setVisibility(View.GONE);
            }

            // A null achievement list leaves the icons and all eight bonus fields untouched.
            if(guild.guildAchievements != null) {
                // Posted to the layout's message queue so it runs after layout, when getWidth
                // returns a measured width rather than zero.
                achievementIconLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        final float dp = getResources().getDisplayMetrics().density;
                        int availableIconSlots = achievementIconLayout.getWidth();
                        // Icons are 40 dp square, turned into pixels using the display density.
                        final int imgWidthInPX = Math.round(40 * dp);
                        achievementIconLayout.removeAllViews();
                        // An icon is added only while the width left after i icons is greater than
                        // one icon width. Example: a width of 200 px with 80 px icons gives 200 >
                        // 80 and 120 > 80, then 40 > 80 fails, so two icons are shown.
                        for (int i = 0; i < guild.guildAchievements.size() && availableIconSlots - imgWidthInPX * i > imgWidthInPX; ++i)
                        {
                            PlayerAchievement achievement = guild.guildAchievements.get(i);
                            final ImageView img = new ImageView(GuildProfileActivity.this);
                            img.setLayoutParams(new LinearLayout.LayoutParams(imgWidthInPX, imgWidthInPX));
                            core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(achievement.id), achievement.level, true, img);
                            achievementIconLayout.addView(img);
                        }

                        // An empty list shows a "None." label and hides the button for viewing
                        // more achievements.
                        if (guild.guildAchievements.size() == 0) {
                            viewMoreAchievementButton.setVisibility(View.GONE);
                            TextView none = new TextView(GuildProfileActivity.this);
                            none.setText("None.");
                            achievementIconLayout.addView(none);
                        }
                    }
                });
                // Each bonus comes from the player's accolades, worked out over this guild's
                // achievements, and is formatted as a decimal.
                guildAttackBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementAttackBonus(guild.guildAchievements)));
                guildAttackPercentageBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementAttackPercentageBonus(guild.guildAchievements)));
                guildDefenseBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementDefenseBonus(guild.guildAchievements)));
                guildDefensePercentageBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementDefensePercentageBonus(guild.guildAchievements)));
                guildSpyAttackBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyAttackBonus(guild.guildAchievements)));
                guildSpyAttackPercentageBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyAttackPercentageBonus(guild.guildAchievements)));
                guildSpyDefenseBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyDefenseBonus(guild.guildAchievements)));
                guildSpyDefensePercentageBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyDefensePercentageBonus(guild.guildAchievements)));
            }

            newestGuildsButton.setVisibility(View.GONE);

            // War rounds and the happy period banner are shown only for the player's own guild.
            if (loadingOwnGuild) {
                showGuildRounds();
            }
            // The banner also depends on the account-level switch that can turn happy periods off;
            // in every other case it is hidden.
            if (loadingOwnGuild && !core.accountStore.isHappyPeriodDisabled()) {
                happyPeriodBannerBackground.setBackgroundResource(R.drawable.bg_battlecry_banner_anim);
                // The animation must be taken from the background before start or stop is called
                // below, because both use it.
                happyPeriodBannerAnimation = (AnimationDrawable) happyPeriodBannerBackground.getBackground();
                if (core.accountStore.getGuildInfo().getHappyPeriodExpiry() > core.getCurrentServerTime()) {
                    startHappyPeriodTimer();
                }
                else {
                    stopHappyPeriodTimer();
                }
                // The expiry is read again here so the field is current whichever branch ran
                // above.
                happyPeriodExpiry = core.accountStore.getGuildInfo().getHappyPeriodExpiry();

                happyPeriodPurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseHappyPeriod(new HappyPeriodPurchaseFragment.HappyPeriodPurchaseListener() {
                            @Override
                            public void onHappyPeriodBought() {
                                startHappyPeriodTimer();
                                ActivityUtils.makeToast( GuildProfileActivity.this, ActivityUtils.tr(R.string.happy_period_bought), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // The cost is the points cost of the tech tree item whose id is stored as a string
                // resource; Integer.valueOf throws NumberFormatException if that resource is not
                // numeric.
                happyPeriodCost.setText(Long.toString(core.techTree.getItem(Integer.valueOf(getString(R.string.happy_period_id))).pointsCost));
            }
            else {
                happyPeriodBanner.setVisibility(View.GONE);
            }

            // A rating of zero or below hides the panel with INVISIBLE, which keeps its space in
            // the layout.
            if (result.guild.warRating > 0) {
                guildWarRating.setText("" + result.guild.warRating);
                prestigePanel.setVisibility(View.VISIBLE);
            }
            else {
                prestigePanel.setVisibility(View.INVISIBLE);
            }

            // The own-guild extras are shown only when the viewer's role counts as a guild member.
            if (GuildMember.GuildMemberRole.isGuildMember(result.role)) {
                ownProfileExtraView.setVisibility(View.VISIBLE);
            }
            else {
                ownProfileExtraView.setVisibility(View.GONE);
            }
            
            // A role code that is not in the map gives null, and TextView shows null as empty
            // text.
            String roleDescription = roleDescriptions.get(result.role);
            guildMemberRole.setText(roleDescription);
        }
        else if (loadingOwnGuild) {
            ownProfileExtraView.setVisibility(View.VISIBLE);
            newestGuildsButton.setVisibility(View.VISIBLE);
        }

    }
}
