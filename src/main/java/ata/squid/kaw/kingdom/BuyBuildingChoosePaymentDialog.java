/*
 * A dialog that lets the player pay for one level of a building either in cash or with a token
 * item. newInstance puts the building id, level, world and land id in the fragment arguments.
 * onCreateView reads that level's stats from the tech tree and shows the cash cost. It also shows
 * the token cost when there is one, and greys out any option the player's bank balance or
 * inventory cannot cover. A button click goes to buyBuilding, which hands the choice to the
 * listener the host activity supplied in onAttach and then closes the dialog.
 */
package ata.squid.kaw.kingdom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ata.common.AutoResizeTextView;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.kaw.R;

public class BuyBuildingChoosePaymentDialog extends BaseDialogFragment {

    /**
     * Argument keys written by newInstance and read by onCreateView and buyBuilding; the dialog
     * keeps these values only in its arguments bundle, which Android restores when it recreates
     * the fragment.
     */
    protected static final String ARG_BUILDING_ID = "building_id";
    protected static final String ARG_LEVEL = "level";
    protected static final String ARG_WORLD = "world";
    protected static final String ARG_LAND_ID = "land_id";

    protected View payWithTokenView;
    protected View payWithCashView;
    protected ImageView tokenIcon;
    protected ImageView cashIcon;
    protected Button payWithTokenButton;
    protected Button payWithCashButton;
    protected AutoResizeTextView payWithTokenButtonText;
    protected AutoResizeTextView payWithCashButtonText;

    /**
     * At most one of these two listeners is set, because onAttach uses an else-if; a host that
     * implements both interfaces only ever receives upgrade calls.
     */
    protected BuyBuildingListener buyBuildingListener;
    protected UpgradeBuildingListener upgradeBuildingListener;

    public interface UpgradeBuildingListener {
        void onUpgradeBuilding(final int world, final long landId, boolean useToken);
    }

    public interface BuyBuildingListener {
        void onBuyBuilding(final int buildingId, final int world, final long landId, boolean useToken);
    }

    /**
     * Fallback for when the tech tree or account store is not loaded: the cost shows as "-", the
     * token option is hidden and the cash option is greyed out. The alpha of 154 out of 255 is the
     * same dimming onCreateView applies to unaffordable options.
     */
    private void disablePurchaseButtons() {
        payWithCashButtonText.setText("-");
        payWithTokenView.setVisibility(View.GONE);
        payWithCashButton.setEnabled(false);
        payWithCashButtonText.setTextColor(getResources().getColor(R.color.disabled_button_text_color_white));
        cashIcon.setAlpha(154);
    }

    public static BuyBuildingChoosePaymentDialog newInstance(int buildingId, int level, int world, long landId) {
        BuyBuildingChoosePaymentDialog buyBuildingChoosePaymentDialog = new BuyBuildingChoosePaymentDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_BUILDING_ID, buildingId);
        args.putInt(ARG_LEVEL, level);
        args.putInt(ARG_WORLD, world);
        args.putLong(ARG_LAND_ID, landId);
        buyBuildingChoosePaymentDialog.setArguments(args);

        return buyBuildingChoosePaymentDialog;
    }

    /**
     * Level 1 means buying a new building and any other level means upgrading the one already
     * there. If the listener for that case is missing, nothing is called but the dialog still
     * closes; without a purchase manager it closes without calling either listener.
     */
    public void buyBuilding(boolean useToken) {
        if (core.purchaseManager == null) {
            dismiss();
            return;
        }

        int world = getArguments().getInt(ARG_WORLD);
        long landId = getArguments().getLong(ARG_LAND_ID);
        int level = getArguments().getInt(ARG_LEVEL);
        int buildingId = getArguments().getInt(ARG_BUILDING_ID);

        if (upgradeBuildingListener != null && level != 1) {
            upgradeBuildingListener.onUpgradeBuilding(world, landId, useToken);
        } else if (buyBuildingListener != null && level == 1) {
            buyBuildingListener.onBuyBuilding(buildingId, world, landId, useToken);
        }
        this.dismiss();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The upgrade interface is checked first, so it wins when the host implements both.
        if (activity instanceof UpgradeBuildingListener) {
            upgradeBuildingListener = (UpgradeBuildingListener) activity;
        } else if (activity instanceof BuyBuildingListener){
            buyBuildingListener = (BuyBuildingListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.buy_building_choose_payment, container, false);

        payWithCashButton = (Button) v.findViewById(R.id.pay_with_cash_button);
        payWithTokenButton = (Button) v.findViewById(R.id.pay_with_token_button);
        payWithCashView = v.findViewById(R.id.pay_with_cash_view);
        payWithTokenView = v.findViewById(R.id.pay_with_token_view);
        tokenIcon = (ImageView) v.findViewById(R.id.token_icon);
        cashIcon = (ImageView) v.findViewById(R.id.cash_icon);
        payWithTokenButtonText = (AutoResizeTextView) v.findViewById(R.id.pay_with_token_button_text);
        payWithCashButtonText = (AutoResizeTextView) v.findViewById(R.id.pay_with_cash_button_text);
        // A transparent window background lets the layout's own shape and background show instead
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int buildingId = getArguments().getInt(ARG_BUILDING_ID);
        int level = getArguments().getInt(ARG_LEVEL);
        TechTree techTree = core.techTree;
        if (techTree == null || core.accountStore == null) {
            disablePurchaseButtons();
            return v;
        }

        Building building = techTree.getBuilding(buildingId);
        // Looks up the stats for the requested level, which supply both the cash cost and the
        // token cost.
        BuildingStats buildingStats = building.stats.get(level);
        payWithCashButtonText.setText(TunaUtility.formatDecimal(buildingStats.cost));
        payWithCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBuilding(false);
            }
        });

        int tokenId = building.getTokenId();
        long tokenCost = buildingStats.tokenCost;
        // The token option appears only when the building has a token item and a positive token
        // price; otherwise only cash is offered.
        if (tokenId > 0 && tokenCost > 0) {
            payWithTokenButtonText.setText(TunaUtility.formatDecimal(tokenCost));
            core.mediaStore.fetchItemIconImage(tokenId, tokenIcon);
            payWithTokenView.setVisibility(View.VISIBLE);
        }
        else {
            payWithTokenView.setVisibility(View.GONE);
        }

        // The token button is disabled when the player has no such item or holds too few of it.
        // For example, a count of 2 against a cost of 3 disables it, while a count of 3 is enough.
        PlayerItem token = core.accountStore.getInventory().getItem(tokenId);

        if (token == null || token.getCount() < tokenCost) {
            payWithTokenButton.setEnabled(false);
            payWithTokenButtonText.setTextColor(getResources().getColor(R.color.disabled_button_text_color_white));
            tokenIcon.setAlpha(154);
        }

        // A balance exactly equal to the cost still allows paying in cash; only a lower balance
        // disables the option.
        if (core.accountStore.getBankAccount().getBalance() < buildingStats.cost) {
            payWithCashButton.setEnabled(false);
            payWithCashButtonText.setTextColor(getResources().getColor(R.color.disabled_button_text_color_white));
            cashIcon.setAlpha(154);
        }

        // The listener is attached even when the button was disabled above; a disabled Button does
        // not deliver clicks, so buyBuilding(true) cannot run until the player can afford it.
        payWithTokenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buyBuilding(true);
            }
        });

        return v;
    }

}
