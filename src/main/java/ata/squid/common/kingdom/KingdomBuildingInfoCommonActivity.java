/*
 * Displays a kingdom building's image, name and description, and lets the owner upgrade or sell it
 * after a confirmation dialog. All work happens in onLogin, which reads the launching intent's
 * extras, resolves the building, and then wires the two buttons. Each button asks for confirmation
 * and then calls the purchase manager. On success the activity finishes with a result code the
 * caller can read: RESULT_UPGRADED with no data, or RESULT_REFUND with an intent holding the
 * refund amount.
 */
package ata.squid.common.kingdom;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.stores.MediaStore;

// Shows kingdom building information and buttons to upgrade and sell
public abstract class KingdomBuildingInfoCommonActivity extends BaseActivity {
    /**
     * Result codes handed to setResult, so the launching activity can tell a sale from an upgrade.
     */
    public static final int RESULT_REFUND = 1;
    public static final int RESULT_UPGRADED = 2;

	/**
	 * Resolved in onLogin and read later by the click handlers, which use its current level to
	 * price and request the next level.
	 */
	protected Building building;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.kingdom_building_info);

        // world and land_id are captured by both purchase handlers; for another player's building
        // the buttons are hidden, so the handlers never run.
        int world = getIntent().getExtras().getInt("world");
        long landId = getIntent().getExtras().getLong("land_id");
        // A missing is_own extra counts as the player's own building.
        boolean isOwn = getIntent().getBooleanExtra("is_own", true);

        if (isOwn) { //if this is your building
            // Live building from the account's property; the lookup can give null, which the check
            // below handles.
            building = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding();
        }
        else { //if this is another player's building
            int building_id = getIntent().getIntExtra("building_id", 0);
            int level = getIntent().getIntExtra("level", 0);
            int unit_count = getIntent().getIntExtra("unit_count", 0);
            // For another player's building, a detached copy is built from the tech-tree entry and
            // the passed level and unit count, each 0 when absent. INVISIBLE keeps the hidden
            // buttons' layout space.
            building = new Building(core.techTree.getBuilding(building_id), level, unit_count);
            findViewById(R.id.kingdom_info_upgrade).setVisibility(View.INVISIBLE);
            findViewById(R.id.kingdom_info_sell).setVisibility(View.INVISIBLE);
        }
        if (building == null) {
            // With no building nothing is wired or shown; the return skips the rest of setup.
            finish();
            return;
        }

		findViewById(R.id.kingdom_info_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text shows the price of the next level: at level 2 it formats
                // the cost in the stats entry for level 3.
                ActivityUtils.showConfirmationDialog(KingdomBuildingInfoCommonActivity.this,
                        ActivityUtils.tr(R.string.kingdom_upgrade_confirm, TunaUtility.formatDecimal(building.getBuilding().stats.get(building.getLevel() + 1).cost)),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Requests level + 1 for this world and land slot, reading the building's
						// level at the moment of confirmation.
						core.purchaseManager.upgradeBuilding(
                                building.getLevel() + 1, world, landId,
                                new ProgressCallbackPointsStoreFailure<Void>(
                                        ActivityUtils.tr(R.string.kingdom_upgrading)) {
                            @Override
                            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                setResult(RESULT_UPGRADED);
                                finish();
                            }
                            @Override
                            public void onFailure(RemoteClient.Failure e) {
                                // Keeps the superclass failure handling and then adds a toast; the
                                // activity stays open.
                                super.onFailure(e);
								ActivityUtils.makeToast(KingdomBuildingInfoCommonActivity.this, "Upgrade Failed", 0).show();
							}
                        });
                    }
                });
            }
        });

        findViewById(R.id.kingdom_info_sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.showConfirmationDialog(KingdomBuildingInfoCommonActivity.this,
                        ActivityUtils.tr(R.string.kingdom_refund_warning),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						core.purchaseManager.razeBuilding(world, landId,
                                new ProgressCallback<Long>(ActivityUtils.tr(R.string.kingdom_selling)) {
                            @Override
                            protected void onResult(Long refundAmount) throws RemoteClient.FriendlyException {
                                // The launching intent is reused, so the caller gets back its own
                                // extras plus refund_amount.
                                Intent intent = getIntent();
                                intent.putExtra("refund_amount", refundAmount);
                                setResult(RESULT_REFUND, intent);
                                finish();
                            }
                        });
                    }
                });
            }
        });

        if (building != null) {
            core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, findImageViewById(R.id.kingdom_info_img));
        }

        // Name and description come from the tech-tree entry behind the building, not from the
        // player's instance.
        findTextViewById(R.id.kingdom_info_name).setText(building.getBuilding().name);
        findTextViewById(R.id.kingdom_info_description).setText(building.getBuilding().description);
	}
}
