/*
 * Drives the group mission target status screen on top of a shared base activity. It supplies its
 * own timer, health, phase and meter view controllers for the base to build, and shows or hides
 * the action and happy period panels as the target becomes ready or not. When a fight result
 * arrives, it swaps the default action panel for a result panel. A java.util.Timer ticks once a
 * second on a background thread and posts each tick to the main looper, where it either counts
 * down to happyPeriodEndDate or re-reads the guild's expiry. renderContentView must create
 * happyPeriodTimerController and resultPanelController before any tick or result uses them, and
 * onStop cancels the timer.
 */
package ata.squid.kaw.groupmission;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.kaw.R;
import ata.squid.kaw.guild.HappyPeriodPurchaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class GroupMissionStatusActivity extends GroupMissionStatusCommonActivity {

    /**
     * Drives the countdown label of the happy period panel; created in renderContentView and
     * updated by each timer tick.
     */
    protected TimerViewController happyPeriodTimerController = null;
    private ResultViewController resultPanelController = null;
    /**
     * Background timer for the happy period countdown; replaced each time startHappyPeriodTimer
     * runs and cancelled in onStop or when the happy period is found to be over.
     */
    protected Timer happyPeriodTimer = null;

    /**
     * Server-time instant at which the happy period ends, copied from the guild info by
     * updateHappyPeriodTimerPanel. While it is 0, a tick sees no remaining time and re-reads the
     * guild expiry instead of counting down.
     */
    private long happyPeriodEndDate = 0;

    @Injector.InjectView(R.id.gm_target_action_panel)
    public View actionPanel;

    @Injector.InjectView(R.id.gm_target_action_panel_default)
    public View actionPanelDefault;

    @Injector.InjectView(R.id.gm_target_action_panel_result)
    public View actionPanelResult;

    @Injector.InjectView(R.id.gm_target_action_result)
    public View actionResultPanel;

    @Injector.InjectView(R.id.gm_target_action_result_inner)
    public View actionResultInnerPanel;

    @Injector.InjectView(R.id.gm_result_stats)
    public View actionResultStats;

    @Injector.InjectView(R.id.gm_happy_period_panel)
    public View happyPeriodPanel;

    @Injector.InjectView(R.id.gm_happy_period_button_panel)
    public View happyPeriodButtonPanel;

    @Injector.InjectView(R.id.gm_happy_period_cost)
    public TextView happyPeriodCost;

    @Injector.InjectView(R.id.gm_happy_period_button)
    public View happyPeriodButton;

    @Injector.InjectView(R.id.gm_happy_period_button_label)
    public ImageView happyPeriodButtonLabel;

    @Injector.InjectView(R.id.gm_happy_period_timer)
    public TextView happyPeriodTimerLabel;

    @Injector.InjectView(R.id.gm_happy_period_inactive)
    public View happyPeriodDesc;

    @Injector.InjectView(R.id.gm_happy_period_active)
    public View happyPeriodTimerPanel;

    @Injector.InjectView(R.id.timer_title_label)
    public TextView timerTitle;

    @Injector.InjectView(R.id.timer_label)
    public TextView timerLabel;

    @Injector.InjectView(R.id.gm_happy_period_plunder)
    public View happyPeriodPlunder;

    @Override
    protected TimerViewController createTimerPanelController(View timerPanelView) {
        return new TimerViewController(timerTitle, timerLabel, timerPanelView);
    }

    @Override
    protected HealthPanelViewController createHealthPanelController(View healthPanelView) {
        return new HealthPanelViewController(healthPanelView);
    }

    @Override
    protected PhasePanelViewController createPhasePanelController(View phasePanelView) {
        return new PhasePanelViewController(phasePanelView);
    }

    protected TimerViewController createHappyPeriodPanelController(View happyPeriodTimerPanelView) {
        // The happy period countdown has no title view, so null fills the title slot.
        return new TimerViewController(null, happyPeriodTimerLabel, happyPeriodTimerPanelView);
    }

    @Override
    protected void groupMissionTargetBecomeReady() {
        super.groupMissionTargetBecomeReady();
        actionPanel.setVisibility(View.VISIBLE);
        // Slides the progress panel in from below only when it is not already visible, so repeated
        // ready callbacks do not replay the animation.
        if (targetProgressPanel.getVisibility() != View.VISIBLE && targetProgressPanel.getVisibility() != View.VISIBLE) {
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
            targetProgressPanel.startAnimation(slideIn);
        }

        // Happy period UI is suppressed when this screen's instance is the account's ongoing
        // global mission, matched by id.
        boolean hideHappyPeriod = core.accountStore.getOngoingGlobalMissionInstance() != null && core.accountStore.getOngoingGlobalMissionInstance().id == instanceId;

        if (!core.accountStore.isHappyPeriodDisabled() && !hideHappyPeriod) {
            happyPeriodPanel.setVisibility(View.VISIBLE);
            happyPeriodButtonPanel.setVisibility(View.VISIBLE);
            // The timer's first tick runs immediately and, with no end date set yet, calls
            // updateHappyPeriodTimerPanel to pick the active or inactive layout.
            startHappyPeriodTimer();
        }
    }

    @Override
    protected void groupMissionTargetNotReady() {
        super.groupMissionTargetNotReady();
        actionPanel.setVisibility(View.GONE);
        happyPeriodPanel.setVisibility(View.GONE);
        happyPeriodButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Restores the default action panel, hides the result views and makes the happy period button
     * clickable again after updateWithFightResult disabled it. Besides serving as a view click
     * handler, it is called with null from renderContentView, updateTarget and
     * updateWithFightResult.
     */
    public void onCloseResult(View view) {
        actionResultPanel.setVisibility(View.INVISIBLE);
        actionPanelDefault.setVisibility(View.VISIBLE);
        actionPanelResult.setVisibility(View.INVISIBLE);
        happyPeriodButton.setClickable(true);
    }

    public class TimerViewController extends GroupMissionStatusCommonActivity.TimerViewController {
        public TextView timerTitle;

        public TimerViewController(TextView timerTitle, TextView timerLabel, View timerPanel) {
            super(timerLabel, timerPanel, TimerViewController.class);
            this.timerTitle = timerTitle;
        }

        @Override
        public void updateTimerTitleLabel(String name) {
            timerTitle.setText(name);
        }
    }

    public class HealthPanelViewController extends GroupMissionStatusCommonActivity.HealthPanelViewController {
        /**
         * Bound through the InjectView annotation to views inside the health panel view given to
         * the constructor.
         */
        @Injector.InjectView(R.id.gm_target_health_title)
        public TextView healthTitle;

        @Injector.InjectView(R.id.gm_target_health_percentage)
        public TextView healthPercentage;

        public HealthPanelViewController(View healthPanelView) {
            super(healthPanelView, HealthPanelViewController.class);
        }

        @Override
        public void updateWithTarget(GroupMissionTarget target) {
            super.updateWithTarget(target);

            final GroupMissionTarget.TargetMeter health = target.meters.health;
            healthTitle.setText(health.name);
            // The percentage is rounded up, so any remaining health shows at least 1%: current 1
            // of max 300 gives 0.33, shown as "1%".
            healthPercentage.setText("" + (int) Math.ceil(health.current * 100.0 / health.max) + "%");

            // A nonzero change is first shown as the raw delta while the label blinks; when the
            // blink animation ends the label goes back to the percentage. With changed -250 the
            // label reads "-250" and then, for example, "42%".
            if (health.changed != 0) {
                healthPercentage.setText("" + health.changed);
                final Animation animation = AnimationUtils.loadAnimation(GroupMissionStatusActivity.this, R.anim.blink_text);
                healthPercentage.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        healthPercentage.setText("" + (int) Math.ceil(health.current * 100.0 / health.max) + "%");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //unused
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        //unused
                    }
                });

            } else {
                // No change in this update, so the percentage is shown directly.
                healthPercentage.setText("" + (int) Math.ceil(health.current * 100.0 / health.max) + "%");
            }
        }
    }

    public class PhasePanelViewController extends GroupMissionStatusCommonActivity.PhasePanelViewController {
        @Injector.InjectView(R.id.gm_target_status)
        public TextView targetStatus;

        @Injector.InjectView(R.id.gm_target_hint)
        public TextView targetHint;

        public PhasePanelViewController(View phasePanel) {
            super(phasePanel, PhasePanelViewController.class);
        }

        @Override
        public void updateWithTarget(GroupMissionTarget target) {
            super.updateWithTarget(target);

            // Status and hint text come straight from the target with no formatting.
            targetStatus.setText(target.status);
            targetHint.setText(target.hint);
        }

        @Override
        protected MeterViewController createMeterController(ViewGroup statsPanel, int index) {
            final MeterViewController meterController =
                new MeterViewController(statsPanel);

            // Picks a progress drawable per meter by cycling through the gm_progress_bars array by
            // index: with three drawables, meter index 4 gets drawable 1.
            final TypedArray progressBars = getResources().obtainTypedArray(R.array.gm_progress_bars);
            final Drawable progressBar = progressBars.getDrawable(index % progressBars.length());

            meterController.statsBar.setProgressDrawable(progressBar);

            return meterController;
        }
    }

    public class MeterViewController extends GroupMissionStatusCommonActivity.MeterViewController {
        @Injector.InjectView(R.id.gm_target_stats_value)
        public TextView statsValue;

        public MeterViewController(ViewGroup statsPanel) {
            super(statsPanel, R.layout.group_mission_statsmeter, MeterViewController.class);
        }

        @Override
        public void updateWithMeter(final GroupMissionTarget.TargetMeter meter) {
            super.updateWithMeter(meter);

            // The bar is set from the raw current value, not from a percentage.
            statsBar.setProgress(meter.current);

            // When statsValue is null only the bar is updated.
            if(statsValue != null) {
                // Same delta-then-settle pattern as the health label: the change blinks first,
                // then the label settles on "current/max", such as "120/500".
                if (meter.changed != 0) {
                    statsValue.setText("" + meter.changed);
                    final Animation animation = AnimationUtils.loadAnimation(GroupMissionStatusActivity.this, R.anim.blink_text);
                    statsValue.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            statsValue.setText(meter.current + "/" + meter.max);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                            //unused
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            //unused
                        }
                    });
                } else {
                    statsValue.setText(meter.current + "/" + meter.max);
                }
            }
        }
    }


    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        // Skips wiring the happy period button and cost when the activity is already finishing.
        if (isFinishing()) {
            return;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the purchase dialog; after a purchase the panel is refreshed from the
                // guild's expiry and a toast confirms it.
                purchaseHappyPeriod(new HappyPeriodPurchaseFragment.HappyPeriodPurchaseListener() {
                    @Override
                    public void onHappyPeriodBought() {
                        // Re-reading the expiry switches the panel to the active layout and
                        // restarts the countdown.
                        updateHappyPeriodTimerPanel();
                        ActivityUtils.makeToast(GroupMissionStatusActivity.this, ActivityUtils.tr(R.string.happy_period_bought), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        happyPeriodButton.setOnClickListener(clickListener);

        // While constructing the text view, we need to fill it with the corresponding points cost.
        long happyPeriodCostAmount = core.techTree.getItem(Integer.valueOf(getString(R.string.happy_period_id))).pointsCost;
        // The tech tree item id is kept as a string resource and parsed here; Integer.valueOf
        // throws NumberFormatException if it is not numeric.
        happyPeriodCost.setText(Long.toString(happyPeriodCostAmount));
    }

    @Override
    protected void renderContentView() {
        super.renderContentView();

        // The timer label itself is passed as the panel view of the happy period controller.
        happyPeriodTimerController = createHappyPeriodPanelController(happyPeriodTimerLabel);
        resultPanelController = new ResultViewController(actionResultPanel);
        // The screen starts with the result panel closed and the default actions shown.
        onCloseResult(null);
    }

    @Override
    public void onStop() {

        // A Timer's thread keeps running until cancelled, so leaving the screen must stop it; the
        // field itself is left non-null.
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
        }

        super.onStop();
    }

    public void purchaseHappyPeriod(final HappyPeriodPurchaseFragment.HappyPeriodPurchaseListener listener) {
        HappyPeriodPurchaseFragment.newInstance(listener).show(getSupportFragmentManager(), HappyPeriodPurchaseFragment.class.getName());
    }

    protected void startHappyPeriodTimer() {
        // Cancels any earlier timer so only one ticks at a time; a cancelled Timer cannot be
        // scheduled again, so a fresh one is made.
        if (happyPeriodTimer != null) {
            happyPeriodTimer.cancel();
        }

        happyPeriodTimer = new Timer();
        // Zero initial delay, then one tick every 1000 ms at a fixed rate.
        happyPeriodTimer.scheduleAtFixedRate(new UpdateHappyPeriodTask(), 0, 1000);
    }

    class UpdateHappyPeriodTask extends TimerTask {

        /**
         * Runs on the timer's background thread; the view work is posted to the main looper
         * because Android views may only be changed on the UI thread.
         */
        @Override
        public void run() {
            // post a runnable to the handler
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                public void run() {
                    // Ticks do nothing while the inherited instance field is null.
                    if (instance == null) {
                        return;
                    }

                    // With an end date of 10,000 and server time 7,000, 3,000 goes to updateTimer;
                    // once the end date is reached the panel re-reads the expiry, which may since
                    // have been extended.
                    long timeUntilHappyPeriod = happyPeriodEndDate
                                                - core.getCurrentServerTime();
                    if (timeUntilHappyPeriod > 0) {
                        happyPeriodTimerController.updateTimer(timeUntilHappyPeriod);
                    } else {
                        updateHappyPeriodTimerPanel();
                    }
                }
            });
        }
    };

    /**
     * Picks the layout by comparing server time with the guild's happy period expiry; the
     * comparison is inclusive, so the period still counts as active at exactly the expiry time.
     */
    protected void updateHappyPeriodTimerPanel() {
        long endDate = core.accountStore.getGuildInfo().getHappyPeriodExpiry();

        if (core.getCurrentServerTime() <= endDate) {
            // Happy period is active
            happyPeriodButtonLabel.setImageResource(R.drawable.wording_extend);
            happyPeriodTimerLabel.setVisibility(View.VISIBLE);
            happyPeriodDesc.setVisibility(View.GONE);
            happyPeriodTimerPanel.setVisibility(View.VISIBLE);
            happyPeriodEndDate = endDate;

            // Restarts the timer, whose immediate tick now sees a positive remaining time. Every
            // switch into the active layout restarts the timer rather than letting the old one
            // continue.
            startHappyPeriodTimer();
        } else {
            // Happy period is not active
            happyPeriodTimerLabel.setVisibility(View.GONE);
            happyPeriodDesc.setVisibility(View.VISIBLE);
            happyPeriodTimerPanel.setVisibility(View.GONE);
            happyPeriodButtonLabel.setImageResource(R.drawable.wording_startnow);
            // Stops ticking and clears the field; ticking resumes only through
            // startHappyPeriodTimer.
            if( happyPeriodTimer != null ) {
                happyPeriodTimer.cancel();
                happyPeriodTimer = null;
            }
        }
    }

    @Override
    protected void updateTarget(GroupMissionTarget target) {
        super.updateTarget(target);

        // When the target goes inactive, any shown fight result is closed.
        if( ! target.active ) {
            onCloseResult(null);
        }
    }


    @Override
    protected boolean useGracefulNoEffect(){
        return false;
    }

    /**
     * Binds the views inside the fight result panel and fills them from a GroupMissionFightResult.
     */
    public class ResultViewController extends Injector.InjectorViewController {

        @Injector.InjectView(R.id.gm_result_image)
        public ImageView resultImage;

        @Injector.InjectView(R.id.gm_result_plunder)
        public TextView plunder;

        @Injector.InjectView(R.id.gm_result_clan_bonus_panel)
        public ViewGroup clanBonusPanel;

        @Injector.InjectView(R.id.gm_result_clan_bonus)
        public TextView clanBonus;

        @Injector.InjectView(R.id.gm_result_soldier_lost)
        public TextView soldierLost;

        @Injector.InjectView(R.id.gm_result_soldier_lost_panel)
        public View resultSoldiderLostPanel;

        @Injector.InjectView(R.id.gm_result_spy_lost)
        public TextView spyLost;

        @Injector.InjectView(R.id.gm_result_spy_lost_panel)
        public View resultSpyLostPanel;

        public ResultViewController(View panelView) {
            super(panelView, ResultViewController.class);
        }

        public void updateWithResult(GroupMissionFightResult result) {
            if (result.won) {
                resultImage.setImageResource(R.drawable.victory_label);
            } else {
                resultImage.setImageResource(R.drawable.defeated_label);
            }

            // Set winnings.
            Long playerWinnings = result.winnings;
            Long clanWinnings = result.clanWinnings;
            // With both winnings null the plunder reads "0" and the happy period bonus row is
            // hidden.
            if (playerWinnings == null && clanWinnings == null) {
                happyPeriodPlunder.setVisibility(View.GONE);
                plunder.setText("0");
            } else {
                // A null half counts as zero, so player winnings of 1200 with null clan winnings
                // show "+" followed by 1200 formatted.
                long playerPlunder = Utility.orZero(playerWinnings);
                long clanPlunder = Utility.orZero(clanWinnings);
                long totalPlunder = playerPlunder + clanPlunder;
                plunder.setText("+" + TunaUtility.formatDecimal(totalPlunder));
                final Animation animation = AnimationUtils.loadAnimation(GroupMissionStatusActivity.this, R.anim.blink_text);
                plunder.startAnimation(animation);

                // The happy period plunder bonus is not shown for the ongoing global mission
                boolean hideHappyPeriod = core.accountStore.getOngoingGlobalMissionInstance() != null && core.accountStore.getOngoingGlobalMissionInstance().id == instanceId;
                // The bonus row shows only while the guild's happy period expiry is later than the
                // current server time and this is not the ongoing global mission.
                boolean showHappyPeriod = !hideHappyPeriod && core.accountStore.getGuildInfo().getHappyPeriodExpiry() > core.getCurrentServerTime();

                if (showHappyPeriod) {
                    happyPeriodPlunder.setVisibility(View.VISIBLE);
                    // The stats block gets a top margin of -5 pixels when the bonus row is shown
                    // and 5 otherwise; the cast requires its layout params to be LinearLayout
                    // params.
                    LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)actionResultStats.getLayoutParams());
                    params.setMargins(0, -5, 0, 0);
                    actionResultStats.setLayoutParams(params);
                } else {
                    happyPeriodPlunder.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)actionResultStats.getLayoutParams());
                    params.setMargins(0, 5, 0, 0);
                    actionResultStats.setLayoutParams(params);
                }
            }

            // Set extra clan winnings.
            Long extraClanWinnings = result.clanWinnings;
            // The clan bonus is shown in parentheses whenever clanWinnings is non-null, including
            // when it is 0.
            if (extraClanWinnings != null) {
                clanBonusPanel.setVisibility(View.VISIBLE);
                clanBonus.setText("(" + TunaUtility.formatDecimal(extraClanWinnings) + ")");
            } else {
                clanBonusPanel.setVisibility(View.GONE);
            }

            // Each loss row appears only when its count is above zero, with null treated as zero
            // by orZero.
            if (Utility.orZero(result.unitAttackLost) > 0) {
                soldierLost.setText("-" + TunaUtility.formatDecimal(result.unitsLost));
                resultSoldiderLostPanel.setVisibility(View.VISIBLE);
            } else {
                resultSoldiderLostPanel.setVisibility(View.GONE);
            }

            if (Utility.orZero(result.unitSpyAttackLost) > 0) {
                spyLost.setText("-" + TunaUtility.formatDecimal(result.unitSpyAttackLost));
                resultSpyLostPanel.setVisibility(View.VISIBLE);
            } else {
                resultSpyLostPanel.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void updateWithFightResult(final GroupMissionFightResult result) {
        // A non-null result switches to the result view and stores the fight's outcome; a null
        // result closes the panel and asks the group mission manager to reload instances and fetch
        // this target again.
        if (result != null) {
            repeatButton.setEnabled(true);

            // Show the result panel.
            actionPanelResult.setVisibility(View.VISIBLE);
            actionPanelDefault.setVisibility(View.INVISIBLE);
            actionResultPanel.setVisibility(View.VISIBLE);
            // The happy period button stays unclickable while the result is shown; onCloseResult
            // makes it clickable again.
            happyPeriodButton.setClickable(false);

            // Update result panel.
            resultPanelController.updateWithResult(result);

            // Update account state (in the store).
            core.accountStore.updateGroupMissionTarget(instanceId, result.instanceTargetPacket);

            // Stores the group mission instance that came with the result, after the target update
            // above.
            core.accountStore.updateGroupMissionInstance(result.groupMissionInstance);

        } else {
            onCloseResult(null);
            core.groupMissionManager.reloadGroupMissionInstances();
            core.groupMissionManager.instanceGetTarget(
            instanceId,
            false,
            null
            );
        }
    }
}
