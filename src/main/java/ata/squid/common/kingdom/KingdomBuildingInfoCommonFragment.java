/*
 * Dialog-fragment version of the kingdom building screen, with upgrade and sell buttons. Views are
 * looked up in onViewCreated, and onStart resolves the building from the fragment arguments.
 * onBuilding then binds the buttons and fills in the image and text. Confirmed purchases go
 * through the purchase manager, using callbacks created on the host activity. On success the
 * optional listener is told and the dialog is dismissed. Subclasses can override onUpgradeClicked
 * and onSellClicked to change what the buttons do.
 */
package ata.squid.common.kingdom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.stores.MediaStore;

// Shows kingdom building information and buttons to upgrade and sell
public class KingdomBuildingInfoCommonFragment extends BaseDialogFragment {
    public static final int RESULT_REFUND = 1;
    public static final int RESULT_UPGRADED = 2;

    /**
     * Argument keys: ARG_WORLD and ARG_LAND_ID are read only for an own building, the other three
     * only for someone else's.
     */
    protected static final String ARG_WORLD = "world";
    protected static final String ARG_LAND_ID = "land_id";
    protected static final String ARG_IS_OWN = "is_own";
    protected static final String ARG_BUILDING_ID = "building_id";
    protected static final String ARG_LEVEL = "level";
    protected static final String ARG_UNIT_COUNT = "unit_count";

	/**
	 * Reassigned on every onStart; the sell callback reports this field, not a captured copy, to
	 * the listener.
	 */
	protected Building building;
    /**
     * The no-argument constructor is public so the system can re-create the fragment; the
     * listener constructor sets listener, which a re-created instance does not have.
     */
    public KingdomBuildingInfoCommonFragment() {}
    /**
     * Every use of listener below checks for null, so without one a finished purchase only
     * dismisses the dialog.
     */
    protected KingdomBuildingInfoCommonFragment(KingdomBuildingInfoListener listener) {
        this();
        this.listener = listener;
    }

    /**
     * Filled in onViewCreated; onStart and onBuilding need them set first.
     */
    protected View upgradeButton, sellButton;
    protected ImageView kingdomAvatar;
    protected TextView name, description;
    protected KingdomBuildingInfoListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kingdom_building_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        upgradeButton = view.findViewById(R.id.kingdom_info_upgrade);
        sellButton = view.findViewById(R.id.kingdom_info_sell);
        kingdomAvatar = (ImageView)view.findViewById(R.id.kingdom_info_img);
        name = (TextView)view.findViewById(R.id.kingdom_info_name);
        description = (TextView)view.findViewById(R.id.kingdom_info_description);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both stay 0 for another player's building; the buttons that would use them are then
        // hidden.
        int world = 0;
        long landId = 0;
        // Unlike the activity, a missing is_own flag here means someone else's building.
        boolean isOwn = getArguments().getBoolean(ARG_IS_OWN, false);

        if (isOwn) { //if this is your building
            world = getArguments().getInt(ARG_WORLD);
            landId = getArguments().getLong(ARG_LAND_ID);
            // Repeated on each start, so a dialog that becomes visible again reflects the current
            // slot; a null result dismisses it.
            building = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding();
        }
        else { //if this is another player's building
            int building_id = getArguments().getInt(ARG_BUILDING_ID);
            int level = getArguments().getInt(ARG_LEVEL);
            int unit_count = getArguments().getInt(ARG_UNIT_COUNT);
            building = new Building(core.techTree.getBuilding(building_id), level, unit_count);
            // GONE removes the buttons from the layout, whereas the activity only makes them
            // invisible.
            upgradeButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.GONE);
        }
        if (building == null) {
            dismiss();
        }
        else
            this.onBuilding(building, world, landId);
    }

    /**
     * Public so a building can be bound directly; the click listeners capture the passed building,
     * world and land id rather than reading the fields.
     */
    public void onBuilding(final Building building, final int world, final long landId) {
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked(building, world, landId);
            }
        });

        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellClicked(world, landId);
            }
        });

        if (building != null) {
            core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, kingdomAvatar);
            name.setText(building.getBuilding().name);
            description.setText(building.getBuilding().description);
        }
    }

    /**
     * Shows the next level's price before upgrading: at level 4 it formats the cost in the stats
     * entry for level 5.
     */
    protected void onUpgradeClicked(final Building building, final int world, final long landId) {
        ActivityUtils.showConfirmationDialog(getActivity(),
                ActivityUtils.tr(R.string.kingdom_upgrade_confirm, TunaUtility.formatDecimal(building.getBuilding().stats.get(building.getLevel() + 1).cost)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a purchase manager, the dialog just closes instead of upgrading.
                        if (core.purchaseManager == null) {
                            dismiss();
                            return;
                        }
                        core.purchaseManager.upgradeBuilding(
                                building.getLevel() + 1, world, landId,
                                getBaseActivity().new ProgressCallbackPointsStoreFailure<Void>(
                                        ActivityUtils.tr(R.string.kingdom_upgrading)) {
                                    @Override
                                    protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                        // The listener hears about the upgrade before the dialog
                                        // is dismissed, with the building that was captured when
                                        // the button was bound.
                                        if (listener != null) {
                                            listener.onBuildingUpgraded(building, world, landId);
                                        }
                                        dismiss();
                                    }
                                    @Override
                                    public void onFailure(RemoteClient.Failure e) {
                                        super.onFailure(e);
                                        // The superclass handles the failure first; the dialog
                                        // stays open after the toast.
                                        ActivityUtils.makeToast(getActivity(), "Upgrade Failed", 0).show();
                                    }
                                });
                    }
                });
    }

    /**
     * Sell takes no building; the success callback passes the field to the listener, together with
     * the refund amount returned by the server.
     */
    protected void onSellClicked(final int world, final long landId) {
        ActivityUtils.showConfirmationDialog(getActivity(),
                ActivityUtils.tr(R.string.kingdom_refund_warning),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.purchaseManager.razeBuilding(world, landId,
                                getBaseActivity().new ProgressCallback<Long>(ActivityUtils.tr(R.string.kingdom_selling)) {
                                    @Override
                                    protected void onResult(Long refundAmount) throws RemoteClient.FriendlyException {
                                        if (listener != null) {
                                            listener.onRefundIssued(building, world, landId, refundAmount);
                                        }
                                        dismiss();
                                    }
                                });
                    }
                });
    }

    /**
     * Implemented by whoever opens the dialog, to react to a finished sale or upgrade;
     * refundAmount is unboxed from the callback's Long result.
     */
    public interface KingdomBuildingInfoListener {
        void onRefundIssued(Building building, int world, long landId, long refundAmount);
        void onBuildingUpgraded(Building building, int world, long landId);
    }
}
