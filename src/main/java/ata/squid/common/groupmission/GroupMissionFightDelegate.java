/*
 * Runs an action against a group mission instance through two result screens. fightInstance opens
 * the action picker, and onActionActivityResult checks the inventory to decide whether to open
 * item selection or act at once. onItemsActivityResult passes the chosen item ids on to
 * performAction. performAction gathers equipped and transient item ids and sends instanceAction
 * with a callback that updates the parent activity. fightInstance sets instanceId, which is read
 * when item selection is launched; performAction sets lastAction and lastItemIdList, which
 * repeatAction reuses, so a repeat needs an earlier action.
 */
package ata.squid.common.groupmission;

import static ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity.ASSASSINATE_URL;
import static ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity.ATTACK_URL;
import static ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity.ITEM_ACTION_URL;
import static ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity.SCOUT_URL;
import static ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity.STEAL_URL;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

public class GroupMissionFightDelegate {
    protected GroupMissionStatusCommonActivity parentActivity;
    protected SquidApplication core;
    private int instanceId;
    /**
     * Action and item ids of the most recent request, kept for repeatAction.
     */
    private GroupMissionTarget.CustomAction lastAction;
    private List<Integer> lastItemIdList = null;

    public GroupMissionFightDelegate(GroupMissionStatusCommonActivity parent) {
        parentActivity = parent;
        core = SquidApplication.sharedApplication;
    }

    private void performAction(int instanceId, GroupMissionTarget.CustomAction action, boolean noEffect, int[] itemIds) {
        lastAction = action;
        // Remembered before sending, so a repeat uses these ids even if this request fails.
        lastItemIdList = itemIds != null ? Ints.asList(itemIds) : null;
        String actionUrlElement = action.urlElement;
        ArrayList<Integer> activeEquipIds = new ArrayList<Integer>();
        // The currently equipped items are sent with every action.
        for (PlayerItem item: core.accountStore.getInventory().getEquippedEquipmentItems()) {
            activeEquipIds.add(item.id);
        }

        ArrayList<Integer> activeItemIds = new ArrayList<Integer>();
        // The modifier passed to getItems depends on the action: attack gives 4, scout, steal and
        // assassinate give 8, the item action gives 12, and any other urlElement leaves 0.
        int modifier = 0;
        if (actionUrlElement.equals(ATTACK_URL)) {
            modifier = 4;
        } else if(actionUrlElement.equals(SCOUT_URL) || actionUrlElement.equals(STEAL_URL) || actionUrlElement.equals(ASSASSINATE_URL)) {
            modifier = 8;
        } else if(actionUrlElement.equals(ITEM_ACTION_URL)) {
            modifier = 12;
        }

        for (PlayerItem playerItem : core.accountStore.getInventory().getItems(Item.Type.ACTIVE_TRANSIENT, modifier).values()) {
            activeItemIds.add(playerItem.id);
        }

        // The progress dialog appears here, before the request is sent, and shows the same
        // attacking text for every action.
        FightResultCallback frcb = new FightResultCallback(ActivityUtils.tr(R.string.attack_attacking));
        core.groupMissionManager.instanceAction(actionUrlElement, instanceId, noEffect, lastItemIdList, activeItemIds, activeEquipIds, frcb);
    }

    public void fightInstance(int instanceId, ImmutableList<GroupMissionTarget.CustomAction> actions, boolean noEffect) {
        Intent intent = ActivityUtils.appIntent(GroupMissionActionSelectCommonActivity.class);
        // Kept in a field because onActionActivityResult, which reads the picker's result, uses
        // this value when it opens the item screen.
        this.instanceId = instanceId;
        intent.putExtra("instance_id", instanceId);
        intent.putExtra("actions", actions);
        intent.putExtra("graceful_no_effect", noEffect);
        parentActivity.actionResultLauncher.launch(intent, null);
    }

    public GroupMissionTarget.CustomAction getLastAction(){
        return this.lastAction;
    }

    public void onActionActivityResult(ActivityResult it) {
        // Any other result code, such as the picker being cancelled, starts nothing.
        if (it.getResultCode() == Activity.RESULT_OK) {

            Intent resultData = it.getData();
            GroupMissionTarget.CustomAction action = (GroupMissionTarget.CustomAction) resultData.getExtras().getSerializable("action");
            boolean noEffect = resultData.getExtras().getBoolean("graceful_no_effect");

            final boolean attack = action.urlElement.equals(ATTACK_URL), attackItems, defense, spyAttack;
            final boolean itemRequired;
            // Item types offered: attack uses ATTACK items, the item action uses all four types,
            // and any other action uses SPY_ATTACK items. Example: for the item action with no
            // attack items but two defense items, the sum is 2, so the item screen opens.
            if (attack) {
                itemRequired = core.accountStore.getInventory().getItems(Item.Type.ATTACK).size() > 0;
                attackItems = true;
                spyAttack = false;
                defense = false;
            } else if (action.urlElement.equals(ITEM_ACTION_URL)) {
                itemRequired = core.accountStore.getInventory().getItems(Item.Type.ATTACK).size()
                        + core.accountStore.getInventory().getItems(Item.Type.DEFENSE).size()
                        + core.accountStore.getInventory().getItems(Item.Type.SPY_ATTACK).size()
                        + core.accountStore.getInventory().getItems(Item.Type.SPY_DEFENSE).size() > 0;
                attackItems = true;
                spyAttack = true;
                defense = true;
            } else {
                itemRequired = core.accountStore.getInventory().getItems(Item.Type.SPY_ATTACK).size() > 0;
                attackItems = false;
                spyAttack = true;
                defense = false;
            }
            if (itemRequired) {
                Intent intent = ActivityUtils.appIntent(GroupMissionItemSelectCommonActivity.class);
                intent.putExtra("instance_id", instanceId);
                intent.putExtra("action", action);
                intent.putExtra("use_attack_item", attackItems);
                intent.putExtra("use_spy_attack_item", spyAttack);
                intent.putExtra("use_any_defense_item", defense);
                intent.putExtra("graceful_no_effect", noEffect);
                // Its result arrives at onItemsActivityResult.
                parentActivity.itemResultLauncher.launch(intent, null);
            } else {
                this.performAction(instanceId, action, noEffect, null);
            }
        }
    }

    public void onItemsActivityResult(ActivityResult it) {
        if (it.getResultCode() == Activity.RESULT_OK) {
            Intent data = it.getData();
            // The instance id is taken from the item screen's result rather than the field, and
            // defaults to 0 when absent.
            int instanceId = data.getIntExtra("instance_id", 0);
            GroupMissionTarget.CustomAction action = (GroupMissionTarget.CustomAction) data.getSerializableExtra("action");
            boolean graceful_no_effect = data.getExtras().getBoolean("graceful_no_effect");
            int[] itemIds = data.getIntArrayExtra("item_ids");
            this.performAction(instanceId, action, graceful_no_effect, itemIds);
        }
    }

    public void repeatAction(int instanceId, boolean graceful_no_effect) {
        int[] repeatItemIds = null;
        // A null list means the last action used no chosen items, so the repeat also uses none.
        if(lastItemIdList != null) {
            //keep only the selected items the player still has
            ArrayList<Integer> newItemIdList = new ArrayList<Integer>();
            for (Integer itemId : lastItemIdList) {
                if(core.accountStore.getInventory().hasItem(itemId)){
                    newItemIdList.add(itemId);
                }
            }
            // If none of the earlier items remain, null is sent, just as when no items were
            // chosen.
            if(newItemIdList.size() != 0){
                repeatItemIds = Ints.toArray(newItemIdList); //conversion helper
            }
        }

        // lastAction must already be set by an earlier performAction, because performAction reads
        // its urlElement.
        this.performAction(instanceId, lastAction, graceful_no_effect, repeatItemIds);
    }

    protected class FightResultCallback implements RemoteClient.Callback<GroupMissionFightResult> {
        protected SkinnedProgressDialog dialog;

        public FightResultCallback(CharSequence message) {
            // Each callback owns its own dialog, which is shown as soon as the callback is
            // created.
            this.dialog = ActivityUtils.showProgressDialogTransparent(parentActivity, message);
        }

        protected void onComplete() {
            ActivityUtils.dismissDialog(dialog);
        }

        @Override
        public void onSuccess(GroupMissionFightResult fightResult) {
            // The parent is updated before the dialog is dismissed.
            parentActivity.updateWithFightResult(fightResult);
            onComplete();
            Bundle args = new Bundle();
            args.putBoolean("won", fightResult.won);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            CharSequence message = failure.friendlyMessage != null ? failure.friendlyMessage : ActivityUtils.tr(R.string.error_unknown_error);
            ActivityUtils.showPointsStoreFailure(parentActivity, message.toString());
            // Null tells the parent that the action produced no result.
            parentActivity.updateWithFightResult(null);
            onComplete();
        }
    }
}
