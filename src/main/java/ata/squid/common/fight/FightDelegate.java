/*
 * Drives a one-on-one action against another player. fightUser shows an action picker fragment,
 * and its listener callbacks lead either to an item-selection activity or straight to
 * performAction. performAction shows a progress dialog and sends the matching fightManager request
 * with a FightResultCallback. That callback later dismisses the dialog and, on success, opens the
 * attack result screen. The dialog field is the state shared between a request and its callback.
 */
package ata.squid.common.fight;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.primitives.Ints;

import java.util.List;

/**
 * Provides convenience methods for taking an action against another player.
 */
public class FightDelegate implements ActionSelectCommonFragment.ActionSelectListener {
    /**
     * Request code passed to startActivityForResult when the item-selection screen is opened.
     */
    public static final int ITEM_SELECT = 1;

    /**
     * Action codes passed through the picker, the item screen extras and the result screen;
     * performAction maps SCOUT, STEAL, ASSASSINATE and ATTACK to requests.
     */
    public static final int SCOUT = 0;
    public static final int STEAL = 1;
    public static final int ASSASSINATE = 2;
    public static final int ATTACK = 3;
    public static final int ITEM = 4;

    protected BaseIABActivity parentActivity;
    protected SquidApplication core;
    /**
     * Progress dialog of the request in flight; performAction sets it and
     * FightResultCallback.onComplete dismisses it.
     */
    protected SkinnedProgressDialog dialog;

    public FightDelegate(BaseIABActivity parent) {
        parentActivity = parent;
        core = SquidApplication.sharedApplication;
    }

    /**
     * The fragment gets the target id as its user_id argument and reports the chosen action back
     * through this delegate, which is its listener.
     */
    public void fightUser(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        ActionSelectCommonFragment fragment = SquidApplication.injector.getInstance(ActionSelectCommonFragment.class);
        fragment.setListener(this);
        fragment.setArguments(args);
        fragment.show(parentActivity.getSupportFragmentManager(), ActionSelectCommonFragment.class.getName());
    }

    @Override
    public void onActionSelected(int userId, int action) {
        // Item choice is offered only when the inventory holds an item of the matching kind:
        // ATTACK items for ATTACK, SPY_ATTACK items for every other action code. For example,
        // scouting with no spy attack items skips the item screen.
        boolean itemRequired = action == ATTACK ?
                core.accountStore.getInventory().getItems(Item.Type.ATTACK).size() > 0 :
                core.accountStore.getInventory().getItems(Item.Type.SPY_ATTACK).size() > 0;

        if (itemRequired) {
            Intent intent = ActivityUtils.appIntent(ItemSelectCommonActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("action_id", action);
            // The chosen items come back as a result under request code ITEM_SELECT, with the same
            // user and action ids in the intent.
            parentActivity.startActivityForResult(intent, ITEM_SELECT);
        } else {
            // no items to choose from
            performAction(userId, action, null);
        }
    }

    @Override
    public void onItemSelected(int userId, int action, int[] itemIds) {
        performAction(userId, action, itemIds);
    }

    protected void performAction(int userId, int action, int[] itemIds) {
        // A null id array stays null rather than becoming an empty list, which marks a request
        // with no chosen items.
        List<Integer> items = itemIds != null ? Ints.asList(itemIds) : null;
        FightResultCallback frcb = new FightResultCallback(action);
        // Each case replaces the dialog field before sending its request, so the callback
        // dismisses the dialog shown for this action; action codes outside these four send
        // nothing.
        switch (action) {
            case ATTACK:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_attacking));
                core.fightManager.attack(userId, items, null, frcb);
                break;
            case SCOUT:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_scouting));
                core.fightManager.scout(userId, items, null, frcb);
                break;
            case STEAL:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_stealing));
                core.fightManager.steal(userId, items, null, frcb);
                break;
            case ASSASSINATE:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_assassinating));
                core.fightManager.assassinate(userId, items, null, frcb);
                break;
        }
    }

    protected class FightResultCallback implements RemoteClient.Callback<FightResult> {
        public int actionId;

        FightResultCallback(int action) {
            actionId = action;
        }

        protected void onComplete() {
            ActivityUtils.dismissDialog(dialog);
        }

        @Override
        public void onFailure(RemoteClient.Failure e) {
            // Uses the server's friendly message when there is one, otherwise a generic
            // unknown-error string.
            CharSequence message = e.friendlyMessage != null ? e.friendlyMessage : ActivityUtils.tr(R.string.error_unknown_error);
            new SkinnedAlertDialog(parentActivity);
            ActivityUtils.showPointsStoreFailure(parentActivity, message.toString());
            // Both failure and success end by dismissing the progress dialog.
            onComplete();
        }

        @Override
        public void onSuccess(FightResult fightResult) {
            // The result screen gets both the fight result and the action code, so it can tell
            // which kind of action produced the result.
            Intent intent = ActivityUtils.appIntent(AttackCommonActivity.class);
            intent.putExtra("fight_result", fightResult);
            intent.putExtra("action_id", actionId);
            parentActivity.startActivity(intent);

            // Must follow startActivity so the slide-up animation applies to that transition.
            parentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

            onComplete();
        }
    }
}
