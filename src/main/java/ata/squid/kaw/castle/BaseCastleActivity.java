/*
 * Base for castle screens that mirrors CastleManager's unapplied changes and state into
 * overridable hooks. onLogin takes a local snapshot of the count, stats difference, cost and
 * state, registers the observer, and replays any non-empty starting values as changes from empty.
 * onPause unregisters the observer. On each notification the observer compares the manager's
 * current values with the snapshot, calls a hook only for values that differ, and then updates the
 * snapshot. A non-null notification argument is taken as the new state and drives a shared
 * progress dialog, an error dialog and onStateChange.
 */
package ata.squid.kaw.castle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;

import java.util.Observer;

abstract class BaseCastleActivity extends BaseActivity {
  protected SquidApplication core = SquidApplication.sharedApplication;
  protected CastleManager castleManager;

  private CastleManager.State state;
  private int unappliedChangesCount;
  private CastleManager.Stats unappliedChangesStatsChange;
  private CastleManager.Cost unappliedChangesCost;
  private SkinnedProgressDialog progressDialog;
  /**
   * Each hook runs before its snapshot field is updated, so during onUnappliedChangesCountChange
   * hasUnappliedChanges still reports the old count.
   */
  private Observer castleManagerStateObserver = (o, arg) -> {
    int newUnappliedChangesCount = castleManager.getUnappliedChangesCount();
    if (newUnappliedChangesCount != unappliedChangesCount) {
      onUnappliedChangesCountChange(unappliedChangesCount, newUnappliedChangesCount);
      unappliedChangesCount = newUnappliedChangesCount;
    }
    CastleManager.Stats newUnappliedChangesStatsChange = castleManager.getUnappliedChangesStatsChange();
    if (!newUnappliedChangesStatsChange.equals(unappliedChangesStatsChange)) {
      onUnappliedChangesStatsDifferenceChange(unappliedChangesStatsChange, newUnappliedChangesStatsChange);
      unappliedChangesStatsChange = newUnappliedChangesStatsChange;
    }
    CastleManager.Cost newUnappliedChangesCost = castleManager.getUnappliedChangesCost();
    if (!newUnappliedChangesCost.equals(unappliedChangesCost)) {
      // Unlike the other two hooks, the cost hook receives only the new cost.
      onUnappliedChangesCostChange(newUnappliedChangesCost);
      unappliedChangesCost = newUnappliedChangesCost;
    }
    if (arg != null) {
      CastleManager.State newState = (CastleManager.State) arg;

      String progressDialogMessage = null;
      // Only the five busy states carry a message; any other state, including Error, leaves it
      // null and so closes an open dialog.
      switch (newState) {
        case Buying:
          progressDialogMessage = "Buying...";
          break;
        case Equipping:
          progressDialogMessage = "Equipping...";
          break;
        case Unequipping:
          progressDialogMessage = "Unequipping...";
          break;
        case Recycling:
          progressDialogMessage = "Recycling...";
          break;
        case Upgrading:
          progressDialogMessage = "Upgrading...";
          break;
      }
      // One dialog is reused across busy states: the first busy state creates it and a following
      // one only changes its text, so Buying then Equipping keeps the same dialog, now showing
      // Equipping....
      if (progressDialogMessage != null && progressDialog == null) {
        progressDialog = ActivityUtils.showProgressDialog(this, progressDialogMessage);
      } else if (progressDialogMessage != null) {
        progressDialog.setMessage(progressDialogMessage);
      } else if (progressDialog != null) {
        ActivityUtils.hideProgressDialog(progressDialog);
        progressDialog = null;
      }

      if (newState == CastleManager.State.Error) {
        Throwable error = castleManager.getError();
        String errorMessage = error.getMessage();
        // Falls back to generic text when the error has no message.
        String dialogText = errorMessage != null ? errorMessage : "Something went wrong";
        CommonWarningDialog.instance("Oops", dialogText).show(getSupportFragmentManager(), "trading_warning");
      }

      // A repeated notification with the same state redoes the dialog logic above but does not
      // call onStateChange.
      if (state != newState) {
        CastleManager.State oldState = state;
        state = newState;
        onStateChange(oldState, state);
      }
    }
  };

  protected boolean hasUnappliedChanges() {
    return unappliedChangesCount > 0;
  }

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    // With no profile set, the screen closes and no observer is attached.
    castleManager = CastleManager.getInstance();
    if (!castleManager.isProfileSet()) {
      finish();
      return;
    }
    state = castleManager.getState();
    unappliedChangesCount = castleManager.getUnappliedChangesCount();
    unappliedChangesStatsChange = castleManager.getUnappliedChangesStatsChange();
    unappliedChangesCost = castleManager.getUnappliedChangesCost();
    castleManager.addObserver(castleManagerStateObserver);
    // Replays the starting values as changes from an empty baseline (count 0, an empty Stats), and
    // only for values that are not already empty, so subclasses receive them through the same
    // hooks as later changes.
    if (unappliedChangesCount > 0) {
      onUnappliedChangesCountChange(0, unappliedChangesCount);
    }
    if (!unappliedChangesStatsChange.isEmpty()) {
      onUnappliedChangesStatsDifferenceChange(new CastleManager.Stats(), unappliedChangesStatsChange);
    }
    if (unappliedChangesCost.gold > 0 || unappliedChangesCost.nobility > 0) {
      onUnappliedChangesCostChange(unappliedChangesCost);
    }
  }

  @Override
  protected void onPause() {
    // castleManager is null when onLogin has not run; the observer is added back only through
    // onLogin.
    if (castleManager != null) {
      castleManager.deleteObserver(castleManagerStateObserver);
    }
    super.onPause();
  }

  protected void onStateChange(CastleManager.State oldState, CastleManager.State newState) {
  }

  protected void onUnappliedChangesCountChange(int oldCount, int newCount) {
  }

  protected void onUnappliedChangesStatsDifferenceChange(CastleManager.Stats oldDiff, CastleManager.Stats newDiff) {
  }

  /**
   * Reads the snapshot, so it lags the manager until the observer has been notified.
   */
  protected boolean unappliedChangesCauseStatsDifference() {
    return !unappliedChangesStatsChange.isEmpty();
  }

  protected void onUnappliedChangesCostChange(CastleManager.Cost newCost) {
  }
}
