/*
 * Shows the live status of one group mission instance: a countdown to its start or end, the
 * target's health and meter bars, and attack and repeat actions. An inner state machine compares
 * server time with the instance's start and end dates and the stored target, and runs an entry
 * action only when the computed state changes: finish, show the not-ready panels, load the target,
 * or show the ready panels and start polling. Instance and target observers, the remote target
 * callback, and a one-second countdown timer all feed that same state machine. Subclasses supply
 * the concrete panel controllers and the graceful-no-effect flag.
 */
package ata.squid.common.groupmission;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.HelpCommonActivity;
import ata.squid.common.R;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.managers.MissionInstanceTargetPoll;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.groupmission.UserGroupMissionInstances;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class GroupMissionStatusCommonActivity extends BaseIABActivity {
    /**
     * Both launchers are registered in onCreate because AndroidX requires
     * registerForActivityResult to be called before the activity is started; their results are
     * handed straight to fightDelegate.
     */
    public ActivityResultLauncher<Intent> actionResultLauncher;
    public ActivityResultLauncher<Intent> itemResultLauncher;

    @Injector.InjectView(R.id.gm_target_background)                     public ImageView targetBackground;
    @Injector.InjectView(R.id.gm_target_attack)                         public View attackButton;
    @Injector.InjectView(R.id.gm_target_repeat)                         public View repeatButton;
    @Injector.InjectView(R.id.gm_target_progress_panel)                 public View targetProgressPanel;
    @Injector.InjectView(R.id.gm_target_health_panel)                   public View targetHealthPanel;
    @Injector.InjectView(R.id.gm_target_phase_panel)                    public View targetPhasePanel;
    @Injector.InjectView(R.id.gm_target_time_remained)                  public View targetTimeRemainedPanel;

    /**
     * Created lazily in groupMissionTargetBecomeReady, paused in onPause and dropped in onStop;
     * set back to null if resuming it throws ShutdownException, so the next ready transition
     * builds a fresh poll.
     */
    protected MissionInstanceTargetPoll userInstancePoll;

    /**
     * Read from the "instance_id" intent extra in onLogin and used as the key for every store
     * lookup, remote call and poll in this activity.
     */
    protected int instanceId;
    /**
     * Refreshed from the account store on every updateStateWithInstance call, so it can become
     * null again if the store has no target for instanceId.
     */
    protected GroupMissionTarget target;
    protected GroupMissionInstance instance;

    protected final GroupMissionFightDelegate fightDelegate = new GroupMissionFightDelegate(this);

    protected TimerViewController timeRemainedController = null;
    private HealthPanelViewController healthBarController = null;
    private PhasePanelViewController phasePanelController = null;
    /**
     * Remembers that the victory path in updateTarget already ran, so the dialog and timer freeze
     * happen once per active-to-inactive change rather than on every later target update.
     */
    private boolean wasDead = false;

    /**
     * A fresh Timer replaces this one each time startTargetTimer runs; it is cancelled on victory
     * and in onStop.
     */
    protected Timer targetTimer = null;
    /**
     * Start or end date that the countdown counts toward, chosen by updateTimerLabel; left
     * unchanged once server time is past both dates.
     */
    private long targetDate = 0;

    public abstract class TimerViewController extends Injector.InjectorViewController {

        public TextView timerLabel;

        public TimerViewController(TextView timerLabel, View view, Class<? extends TimerViewController> cls) {
            super(view, cls);
            this.timerLabel = timerLabel;
        }

        /**
         * Clamps negative intervals to zero before formatting, so an overdue countdown shows zero
         * instead of a negative value; for example -5 is displayed as 0.
         */
        public void updateTimer(long timeInterval) {
            long interval;
            if (timeInterval < 0)
                interval = 0;
            else
                interval = timeInterval;

            timerLabel.setText(Utility.formatDHHMMSS(interval));
        }

        public abstract void updateTimerTitleLabel(String label);
    }

    public abstract class HealthPanelViewController extends Injector.InjectorViewController {
        @Injector.InjectView(R.id.gm_target_health_bar)                     public ProgressBar healthBar;

        public HealthPanelViewController(View view, Class<? extends HealthPanelViewController> cls) { super(view, cls); }

        /**
         * Mirrors the target's health meter directly: max becomes the bar maximum and current the
         * progress, so a meter of 40 out of 100 fills the bar to 40 percent.
         */
        public void updateWithTarget(GroupMissionTarget target) {
            GroupMissionTarget.TargetMeter meter = target.meters.health;
            healthBar.setMax(meter.max);
            healthBar.setProgress(meter.current);
        }
    }

    public abstract static class PhasePanelViewController extends Injector.InjectorViewController {
        @Injector.InjectView(R.id.gm_target_meters)     public ViewGroup targetMeters;

        /**
         * One controller per displayed meter, kept in the same order as their views in
         * targetMeters so that the trailing entries can be removed from both.
         */
        private final List<MeterViewController> meterHolders = new ArrayList<>();

        public PhasePanelViewController(View view, Class<? extends PhasePanelViewController> cls) { super(view, cls); }

        protected abstract MeterViewController createMeterController(ViewGroup parentView, int index);

        /**
         * Resizes the holder list to stats plus progress meters, then binds each index, with stats
         * first and progress after. For example, with 2 stats and 3 progress meters, indices 0-1
         * show stats 0-1 and indices 2-4 show progress 0-2. Because the list is sized to exactly
         * that total first, every index finds a meter and related is never null when it is passed
         * on.
         */
        protected void updateMeters(GroupMissionTarget target) {
            GroupMissionTarget.TargetMeters meters = target.meters;

            // A target with no meters leaves the existing meter views untouched.
            if (meters == null) {
                return;
            }

            int statsCount = meters.progress.size();
            int meterCount = statsCount + target.meters.stats.size();

            if (meterHolders.size() > meterCount) {
                // Removes from the end down to the new count, so earlier indices stay valid while
                // entries are deleted.
                for (int i = meterHolders.size() - 1; i >= meterCount; i --) {
                    MeterViewController holder = meterHolders.get(i);
                    targetMeters.removeView(holder.getView());
                    meterHolders.remove(i);
                }
            }
            else if (meterHolders.size() < meterCount){
                // Each new controller receives its index so the subclass can build the view for
                // that position inside targetMeters.
                for (int i = meterHolders.size(); i < meterCount; i ++) {
                    MeterViewController holder = createMeterController(targetMeters, i);
                    meterHolders.add(holder);
                }
            }

            for (int i = 0; i < meterHolders.size(); i ++) {
                GroupMissionTarget.TargetMeter related = null;
                if (i < target.meters.stats.size()) {
                    related = target.meters.stats.get(i);
                }
                else if (i < target.meters.progress.size() + target.meters.stats.size()){
                    related = target.meters.progress.get(i - target.meters.stats.size());
                }
                meterHolders.get(i).updateWithMeter(related);
            }
        }

        public void updateWithTarget(GroupMissionTarget target) {
            targetMeters.setVisibility(View.VISIBLE);

            updateMeters(target);
        }
    }

    public abstract static class MeterViewController extends Injector.InjectorViewController {
        @Injector.InjectView(R.id.gm_target_stats_title)       public TextView statsTitle;
        @Injector.InjectView(R.id.gm_target_stats_hint)        public TextView statsHint;
        @Injector.InjectView(R.id.gm_target_stats_bar)         public ProgressBar statsBar;

        public MeterViewController(ViewGroup parentView, int layout, Class<? extends MeterViewController> cls) {
            super(parentView, layout, cls);
        }

        protected MeterViewController(View view, Class<? extends MeterViewController> cls) {
            super(view, cls);
        }

        /**
         * Sets only the bar maximum, the title and the hint; the title and hint are optional views
         * and are skipped when the layout does not have them. setSelected(true) on the hint lets a
         * marquee-style TextView scroll.
         */
        public void updateWithMeter(GroupMissionTarget.TargetMeter meter) {
            statsBar.setMax(meter.max);

            if (this.statsTitle != null) {
                statsTitle.setText(meter.name);
            }

            if (this.statsHint != null) {
                statsHint.setText(meter.hint);
                statsHint.setSelected(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        fightDelegate.onActionActivityResult(result);
                    }
                });
        itemResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        fightDelegate.onItemsActivityResult(result);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Reads the extras without a null check, so the intent must carry an "instance_id" extra.
        instanceId = getIntent().getExtras().getInt("instance_id");
        // Find instance
        instance = core.accountStore.getUserGroupMissionInstanceByInstanceId(instanceId);
        // An instance that is not yet in the account store makes the activity ask for a reload and
        // close.
        if (instance == null) {
            // means instance hasn't been initialized yet, fires query to load instances
            groupMissionInstanceLoadingFailed();
            return;
        }

        // initialize view
        renderContentView();

        // start observing instance
        observe(instance, onInstanceUpdate);
        // Observation only reports later changes, so the current instance is pushed through the
        // handler once by hand; that also fills target from the store.
        onInstanceUpdate.onUpdate(instance, null);

        // Resets to StateStart, so the next state computation always counts as a change and its
        // entry action runs again on every login.
        stateMachine.updateStateOnLogin();

        // Repeat stays disabled until a fight result reports that an action was performed.
        repeatButton.setEnabled(false);
    }

    /**
     * Requests fresh instances and the target without waiting for either result, then closes the
     * activity; the user has to reopen the screen after the data arrives.
     */
    protected void groupMissionInstanceLoadingFailed(){
        // means instance hasn't been initialized yet, fires query to load instances, target
        core.groupMissionManager.reloadGroupMissionInstances();
        core.groupMissionManager.instanceGetTarget(instanceId, false, null);

        finish();
    }

    /**
     * Every instance change triggers a full recomputation of the state from the new instance and
     * server time.
     */
    ObserverActivity.Observes<GroupMissionInstance> onInstanceUpdate = new BaseObserves<GroupMissionInstance>() {
        @Override
        public void onUpdate(GroupMissionInstance newInstance, Object tag) {
            instance = newInstance;
            stateMachine.updateStateWithInstance();
        }
    };


    protected void performInitialLoad() {
        // Guards against a load that is started after the activity has begun to close, since the
        // callback would otherwise drive the state machine of a dead activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        core.groupMissionManager.instanceGetTarget(instanceId, true, targetCallBack);
    }

    /**
     * Failure takes the same path as a missing instance (reload and close); success goes through
     * the state machine, which applies the target only while in the loaded state.
     */
    private final RemoteClient.Callback<GroupMissionTarget> targetCallBack = new RemoteClient.Callback<GroupMissionTarget>(){
        @Override public void onFailure(final RemoteClient.Failure error) {
            DebugLog.e(Injector.getTag(), getString(R.string.group_mission_polling_error));
            // fail to get target, fires query to load instances
            groupMissionInstanceLoadingFailed();
        }

        @Override public void onSuccess(GroupMissionTarget response) throws RemoteClient.FriendlyException {
            stateMachine.updateStateWithTargetUpdate(response);
        }
    };

    /**
     * The panel controllers must exist before groupMissionTargetNotReady runs, because it uses
     * timeRemainedController; the first paint always shows the not-ready layout until the state
     * machine says otherwise.
     */
    protected void renderContentView(){
        setContentViewWithChatShell(R.layout.group_mission_status);

        timeRemainedController = createTimerPanelController(targetTimeRemainedPanel);
        healthBarController = createHealthPanelController(targetHealthPanel);
        phasePanelController = createPhasePanelController(targetPhasePanel);

        groupMissionTargetNotReady();
    }

    ObserverActivity.Observes<GroupMissionTarget> groupMissionTargetChanged = new BaseActivity.BaseObserves<GroupMissionTarget>() {
        @Override
        public void onUpdate(GroupMissionTarget object, Object tag) {
            stateMachine.updateStateWithTargetUpdate(object);
        }
    };

    /**
     * Called only from the state machine while it is in the loaded state. The victory branch shows
     * elapsed time since the start instead of a countdown and cancels the countdown timer, so the
     * frozen value is not overwritten.
     */
    protected void updateTarget(GroupMissionTarget updatedTarget) {
        // update target's health panel and phase panel
        phasePanelController.updateWithTarget(updatedTarget);
        healthBarController.updateWithTarget(updatedTarget);

        long serverTime = core.getCurrentServerTime();
        if ( !updatedTarget.active && !wasDead) { // just become dead
            wasDead = true;
            // check if the current mission is global mission
            UserGroupMissionInstances userGroupMissionInstances = core.accountStore.userGroupMissionInstances;
            // A global mission is recognised when the account's global instance has the same id as
            // this screen's instance; it gets its own victory text.
            if(userGroupMissionInstances != null && userGroupMissionInstances.globalInstance != null && userGroupMissionInstances.globalInstance.id == instanceId) {
                ActivityUtils.showAlertDialog(this, getString(R.string.global_mission_victory));
            }else {
                ActivityUtils.showAlertDialog(this, getString(R.string.group_mission_victory));
            }
            // For example, with startDate 1000 and serverTime 4600, the frozen label shows 3600 as
            // the elapsed time.
            long duration = serverTime - instance.startDate;
            timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_timer_victory));
            timeRemainedController.updateTimer(duration);
            targetTimer.cancel();
            attackButton.setEnabled(false);
        } else if (updatedTarget.active){
            // Reset so that a target which becomes inactive again would trigger the victory path
            // again.
            wasDead = false;
        }
    }

    private final GroupMissionStateMachine stateMachine = new GroupMissionStateMachine();

    /**
     * States are plain int constants held in currentState. Entry actions run only inside
     * updateStateWithInstance and only when the newly computed state differs from the current one,
     * so repeated updates that give the same state cause no UI work.
     */
    public class GroupMissionStateMachine {
        private final int StateStart = 0;
        private final int StateLoadingGroupMission = 2;
        private final int StateGroupMissionLoaded = 3;
        private final int StateGroupMissionCompleted = 4;
        private final int StateGroupMissionInvalid = 5;
        private final int StateGroupMissionNotStarted = 6;
        private final int StateGroupMissionSpeculated = 7;
        private final int StateGroupMissionExpired = 8;

        private int currentState = StateStart;

        public void updateStateOnLogin(){
            currentState = StateStart;
            if (target == null) {
                groupMissionTargetNotReady();
            } else {
                updateStateWithInstance();
            }
        }

        /**
         * Priority order: no instance, then not started, then expired, then target inactive
         * (completed), then target with meters (loaded), else still loading. For example, with
         * start 100, end 200 and server time 150, an active target with meters gives loaded; at
         * server time 250 the same target gives expired whatever the target says.
         */
        protected void updateStateWithInstance() {
            int newState;

            if (instance == null) {
                newState = StateGroupMissionInvalid;
            } else {
                target = core.accountStore.getGroupMissionTargetByInstanceId(instanceId);

                long serverTime = core.getCurrentServerTime();
                if (serverTime < instance.startDate) {
                    newState = StateGroupMissionNotStarted;
                } else if (serverTime > instance.endDate) {
                    newState = StateGroupMissionExpired;
                } else if (target != null && !target.active) {
                    newState = StateGroupMissionCompleted;
                } else if (target != null && target.meters != null) {
                    newState = StateGroupMissionLoaded;
                } else {
                    newState = StateLoadingGroupMission;
                }
            }

            // transitions, only when the state actually changes
            if (currentState != newState) {
                currentState = newState;
                if (currentState == StateGroupMissionInvalid) {
                    // invalid instance, finish the activity
                    GroupMissionStatusCommonActivity.this.finish();

                } else if (currentState == StateGroupMissionExpired) {
                    // expired mission
                    groupMissionTargetExpired();

                } else if (currentState == StateGroupMissionLoaded || currentState == StateGroupMissionCompleted) {
                    // Completed also uses the ready layout, so a finished mission still shows its
                    // panels; updateTarget then disables attack and freezes the timer.
                    groupMissionTargetBecomeReady();

                } else if (currentState == StateGroupMissionNotStarted || currentState == StateGroupMissionSpeculated) {
                    groupMissionTargetNotReady();
                } else if (currentState == StateLoadingGroupMission){
                    // Loading asks the server for the target; its callback re-enters
                    // updateStateWithTargetUpdate, which recomputes the state once the store holds
                    // a target.
                    performInitialLoad();
                } else {
                    groupMissionTargetNotReady();
                }
            }
        }

        /**
         * The parameter shadows the activity's target field. Marking the state completed before
         * recomputing means the recomputed completed state is not a change, so
         * groupMissionTargetBecomeReady is not run a second time for a mission that has just
         * ended.
         */
        public void updateStateWithTargetUpdate(GroupMissionTarget target) {
            // on updating the target state
            if (currentState == StateGroupMissionLoaded) {
                // on updating target for currently running group mission
                updateTarget(target);
                // target completed
                if (!target.active) {
                    currentState = StateGroupMissionCompleted;
                }
            }

            updateStateWithInstance();
        }

        /**
         * Called from the countdown when its target date has passed, so crossing the start date
         * moves the state past not-started, and crossing the end date finishes the activity as
         * expired.
         */
        public void updateStateWithTimeout(){
            // on updating instance and target object
            updateStateWithInstance();
        }
    }

    /**
     * startObservingTarget pushes the current target through the state machine straight away;
     * since currentState already equals the computed state at that point, the nested recomputation
     * runs no entry action again.
     */
    protected void groupMissionTargetBecomeReady(){
        //start observing target, update target
        startObservingTarget();
        updateTimerLabel();
        startTargetTimer();

        attackButton.setEnabled(true);

        targetTimeRemainedPanel.setVisibility(View.VISIBLE);

        // The poll is reused across ready transitions and re-pointed at the current instanceId
        // before each resume.
        if (userInstancePoll == null) {
            userInstancePoll = core.groupMissionManager.makeUserInstancePoll(instanceId, 1, 1, core.groupMissionTargetPingRate);
        }

        try {
            userInstancePoll.setInstanceId(instanceId);
            userInstancePoll.resume();
        } catch (PollingConnection.ShutdownException e) {
            userInstancePoll = null;
        }

        // Undoes the INVISIBLE set by groupMissionTargetNotReady.
        if (targetProgressPanel.getVisibility() != View.VISIBLE){
            targetProgressPanel.setVisibility(View.VISIBLE);
        }

        // fetch target background and set activity title
        core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, targetBackground);
        setTitle(instance.groupMissionTitle);
    }

    /**
     * INVISIBLE keeps the progress panel's space in the layout, so the screen does not shift when
     * the panel is shown later. This reads instance fields, so instance must not be null here.
     */
    protected void groupMissionTargetNotReady() {
        updateTimerLabel();
        startTargetTimer();

        attackButton.setEnabled(false);

        targetProgressPanel.setVisibility(View.INVISIBLE);
        targetTimeRemainedPanel.setVisibility(View.VISIBLE);

        // fetch target background and set activity title
        core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, targetBackground);
        setTitle(instance.groupMissionTitle);
    }

    protected void groupMissionTargetExpired(){
        finish();
    }

    /**
     * Attack does nothing until both the instance and the target are known; the target's actions
     * are passed to the delegate.
     */
    public void onAttack(View view) {
        if (instance != null && target != null){
            fightDelegate.fightInstance(instanceId, target.actions, useGracefulNoEffect());
        }
    }

    /**
     * A null result is treated as a failed fight and triggers a reload of instances and target.
     * Otherwise repeat is enabled only when the fight actually performed an action, and the
     * returned target packet and instance are written into the account store.
     */
    public void updateWithFightResult(GroupMissionFightResult fightResult) {
        if (fightResult != null) {
            repeatButton.setEnabled(fightResult.actionPerformed);
            // update local instances and targets
            core.accountStore.updateGroupMissionTarget(instanceId, fightResult.instanceTargetPacket);
            core.accountStore.updateGroupMissionInstance(fightResult.groupMissionInstance);
        } else {
            // fight failed, fires query to load instances, target
            core.groupMissionManager.reloadGroupMissionInstances();
            core.groupMissionManager.instanceGetTarget(instanceId, false, null);
        }
    }

    /**
     * Disabling the button before calling the delegate blocks double taps; updateWithFightResult
     * is the method in this class that enables it again.
     */
    public void onRepeat(View view) {
        if(!repeatButton.isEnabled()) {
            return;
        }
        repeatButton.setEnabled(false);
        fightDelegate.repeatAction(instanceId, useGracefulNoEffect());
    }

    public void onStore(View v) {
        startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
    }

    public void onHelp(View v) {
        startActivity(HelpCommonActivity.viewHelp(this, HelpCommonActivity.HELP_TOPIC.EPIC_BATTLES));
    }

    public void onBattleLog(View v) {
        Intent intent = ActivityUtils.appIntent(GroupMissionBattleLogsCommonActivity.class);
        intent.putExtra("instance_id", instanceId);
        startActivity(intent);
    }

    /**
     * The poll reference is dropped only when an instance was loaded; the countdown timer is
     * cancelled after super.onStop.
     */
    public void onStop() {
        if(instance != null) {
            if (userInstancePoll != null) {
                userInstancePoll = null;
            }
        }
        super.onStop();

        if (targetTimer != null)
            targetTimer.cancel();
    }

    @Override
    protected void onPause() {
        // Pausing here, and not in onStop, stops polling as soon as the activity leaves the
        // foreground.
        if (userInstancePoll != null){
            userInstancePoll.pause();
        }
        super.onPause();
    }

    // UI related helper
    protected void startObservingTarget(){
        observe(target, groupMissionTargetChanged);
        groupMissionTargetChanged.onUpdate(target, null);
    }

    /**
     * Chooses whichever date comes next and counts toward it: with start 100, end 200 and server
     * time 50, it shows "starts in" with 50; at 150 it shows "time left" with 50. After the end
     * date neither branch runs, and the labels and targetDate keep their previous values.
     */
    protected void updateTimerLabel(){
        long timerDuration = 0;
        long serverTime = core.getCurrentServerTime();

        long startDate = instance.startDate;
        long endDate = instance.endDate;

        if (serverTime <= startDate){
            targetDate = startDate;
            timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_starts_in));
            timerDuration = targetDate - serverTime;
            timeRemainedController.updateTimer(timerDuration);
        } else if (serverTime <= endDate){
            targetDate = endDate;
            timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_time_left));
            timerDuration = targetDate - serverTime;
            timeRemainedController.updateTimer(timerDuration);
        }
    }

    /**
     * Cancelling first ensures that only one countdown ticks at a time. The first tick fires one
     * second after scheduling, then once every second.
     */
    protected void startTargetTimer() {
        if (targetTimer != null) {
            targetTimer.cancel();
        }
        targetTimer = new Timer();
        UpdateCountDownTask task = new UpdateCountDownTask();
        targetTimer.scheduleAtFixedRate(task, 1000, 1000);
    }

    class UpdateCountDownTask extends TimerTask {
        /**
         * Timer ticks run on a background thread, so the work is posted to the main looper, where
         * views and the state machine may be touched.
         */
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance == null) {
                        return;
                    }
                    // Once the target is inactive the countdown stops updating, leaving the
                    // elapsed time frozen by updateTarget on screen.
                    if (target != null && !target.active) {
                        return;
                    }

                    // Negative once targetDate has passed; updateTimer shows that as zero and the
                    // state machine is asked to re-evaluate on every such tick until the state
                    // changes or the timer is replaced.
                    long seconds = targetDate - core.getCurrentServerTime();
                    timeRemainedController.updateTimer(seconds);

                    if (seconds < 0){
                        stateMachine.updateStateWithTimeout();
                    }
                }
            });
        }
    }

    /**
     * Passed through to every attack and repeat call made through fightDelegate.
     */
    protected abstract boolean useGracefulNoEffect();
    protected abstract TimerViewController createTimerPanelController(View view);
    protected abstract HealthPanelViewController createHealthPanelController(View view);
    protected abstract PhasePanelViewController createPhasePanelController(View view);
}
