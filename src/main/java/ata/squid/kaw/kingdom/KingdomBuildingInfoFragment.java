/*
 * Shows a dialog with one kingdom building's stats for its current level and, when one exists, its
 * next level. The two factory methods store their inputs in the arguments Bundle. An own building
 * is found by world and land slot; another player's building is described by its id, level and
 * unit count. onViewCreated looks up every view, and onStart, which the fragment lifecycle calls
 * later, resolves the Building and fills those views. For an own building, the upgrade button
 * opens a payment dialog, and the sell button asks for confirmation before telling the host
 * through RazeBuildingListener.
 */
package ata.squid.kaw.kingdom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.MediaStore;
import ata.squid.kaw.R;

public class KingdomBuildingInfoFragment extends BaseDialogFragment {

    /**
     * Argument keys. ARG_IS_OWN decides which other keys onStart reads: world and land_id for an
     * own building, and building_id, level and unit_count otherwise.
     */
    protected static final String ARG_IS_OWN = "is_own";
    protected static final String ARG_BUILDING_ID = "building_id";
    protected static final String ARG_LEVEL = "level";
    protected static final String ARG_UNIT_COUNT = "unit_count";
    protected static final String ARG_WORLD = "world";
    protected static final String ARG_LAND_ID = "land_id";

    /**
     * Set in onStart from either the account store or the tech tree. It stays null if the needed
     * store is missing, and then the dialog dismisses itself.
     */
    protected Building building;
    protected TextView name;
    protected TextView description;
    protected ImageView kingdomAvatar;
    ImageView kingdomUnitAvatar;
    TextView level;
    TextView attack;
    TextView defense;
    TextView spyAttack;
    TextView spyDefense;
    TextView unitRegen;
    TextView unitAttack;
    TextView unitDefense;
    TextView unitSpyAttack;
    TextView unitSpyDefense;
    protected View upgradeButton;
    protected View sellButton;
    View soldiers;
    View solderInfo;
    TextView soldiersCurrent;
    TextView soldiersMax;
    TextView soldierName;
    TextView nextLvlName;
    TextView nextLvlAttack;
    TextView nextLvlDefense;
    TextView nextLvlSpyAttack;
    TextView nextLvlSpyDefense;
    TextView nextLvlUnitAttack;
    TextView nextLvlUnitDefense;
    TextView nextLvlUnitSpyAttack;
    TextView nextLvlUnitSpyDefense;
    View nextLvlAttackLabel;
    View nextLvlDefenseLabel;
    View nextLvlSpyAttackLabel;
    View nextLvlSpyDefenseLabel;
    View nextLvlUnitAttackLabel;
    View nextLvlUnitDefenseLabel;
    View nextLvlUnitSpyAttackLabel;
    View nextLvlUnitSpyDefenseLabel;
    View nextLvl;
    TextView nextLvlLabel;
    View nextLvlSoldiers;
    TextView nextLvlSoldiersMax;
    TextView nextLvlUnitRegen;
    View nextLvlUnitRegenLabel;

    /**
     * Assigned in onAttach only when the host context implements the interface. While it is null,
     * confirming a sale just closes the dialog.
     */
    protected RazeBuildingListener listener;

    public interface RazeBuildingListener {
        void onRazeBuilding(final int world, final long landId);
    }

    /**
     * Used for a building the player does not own. No world or land id is stored, so onStart hides
     * the upgrade and sell buttons.
     */
    public static KingdomBuildingInfoFragment newOtherBuilding(int buildingId, int level, int unitCount) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_OWN, false);
        args.putInt(ARG_BUILDING_ID, buildingId);
        args.putInt(ARG_LEVEL, level);
        args.putInt(ARG_UNIT_COUNT, unitCount);
        KingdomBuildingInfoFragment dialog = new KingdomBuildingInfoFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only the location is stored. onStart looks the building up in the account store each time
     * the dialog starts, so it shows the level held at that moment.
     */
    public static KingdomBuildingInfoFragment newOwnBuilding(int world, long landId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_OWN, true);
        args.putInt(ARG_WORLD, world);
        args.putLong(ARG_LAND_ID, landId);

        KingdomBuildingInfoFragment dialog = new KingdomBuildingInfoFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context)  {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener unset instead of causing a
        // ClassCastException.
        if (context instanceof RazeBuildingListener) {
            listener = (RazeBuildingListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-title style, so the dialog draws only the
        // inflated layout.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kingdom_building_info, container, false);
    }

    /**
     * The world and landId captured here are passed unchanged to onRazeBuilding once the user
     * confirms the warning.
     */
    protected void onSellClicked(final int world, final long landId) {
        ActivityUtils.showConfirmationDialog(
                getActivity(),
                ActivityUtils.tr(R.string.kingdom_refund_warning),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRazeBuilding(world, landId);
                        }
                        // The dialog closes after confirmation whether or not a listener received
                        // the raze request.
                        dismiss();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing flag counts as false and takes the other-building branch.
        boolean isOwn = getArguments().getBoolean(ARG_IS_OWN, false);
        if (isOwn) {
            final int world = getArguments().getInt(ARG_WORLD);
            final long landId = getArguments().getLong(ARG_LAND_ID);
            // With a null store, building stays null and the check after the branches dismisses
            // the dialog.
            AccountStore accountStore = core.accountStore;
            if (accountStore != null) {
                building = accountStore.getProperty()
                        .getWorld(world)
                        .getLandSlot(landId)
                        .getBuilding();
            }

            // The buttons get click handlers only when a building was found. The upgrade handler
            // reads the building field at click time.
            if (building != null) {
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
            }
        } else {
            final int buildingId = getArguments().getInt(ARG_BUILDING_ID);
            final int buildingLevel = getArguments().getInt(ARG_LEVEL);
            final int buildingUnitCount = getArguments().getInt(ARG_UNIT_COUNT);
            TechTree techTree = core.techTree;
            if (techTree != null) {
                // Combines the tech-tree definition for buildingId with the level and unit count
                // from the arguments. This building has no land slot behind it.
                building = new Building(techTree.getBuilding(buildingId), buildingLevel, buildingUnitCount);
            }
            // Another player's building cannot be upgraded or sold from here, so both buttons are
            // removed from the layout.
            upgradeButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.GONE);
        }

        // With no building there is nothing to show. The return skips all the stat code below,
        // which reads building.
        if (building == null) {
            dismiss();
            return;
        }
        core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, kingdomAvatar);
        name.setText(building.getBuilding().name);
        description.setText(building.getBuilding().description);
        // The definition's stats map is keyed by level. For example, a level 3 building reads
        // stats.get(3) here, and the next-level section reads stats.get(4).
        BuildingStats thisStats = building.getBuilding().stats.get(building.getLevel());
        level.setText("Level " + building.getLevel());
        attack.setText(TunaUtility.formatDecimal(thisStats.attack));
        defense.setText(TunaUtility.formatDecimal(thisStats.defense));
        spyAttack.setText(TunaUtility.formatDecimal(thisStats.spyAttack));
        spyDefense.setText(TunaUtility.formatDecimal(thisStats.spyDefense));
        // A positive unitCap means the building holds units, so the unit image, unit stats and
        // soldier counts are filled in. Otherwise the current and next-level soldier sections are
        // hidden.
        if (thisStats.unitCap > 0) {
            core.mediaStore.fetchBuildingUnitImage(building, kingdomUnitAvatar);
            unitAttack.setText(TunaUtility.formatDecimal(thisStats.unitAttack));
            unitDefense.setText(TunaUtility.formatDecimal(thisStats.unitDefense));
            unitSpyAttack.setText(TunaUtility.formatDecimal(thisStats.unitSpyAttack));
            unitSpyDefense.setText(TunaUtility.formatDecimal(thisStats.unitSpyDefense));
            soldiersCurrent.setText(TunaUtility.formatDecimal(building.getUnitCount()));
            soldiersMax.setText(TunaUtility.formatDecimal(thisStats.unitCap));
            soldierName.setText(thisStats.name);
            unitRegen.setText(TunaUtility.formatDecimal(thisStats.buildRate));
        } else {
            soldiers.setVisibility(View.GONE);
            nextLvlSoldiers.setVisibility(View.GONE);
            solderInfo.setVisibility(View.GONE);
        }

        // A next level exists only when the map has the key level + 1. For example, if a level 5
        // building's stats stop at 5, the else branch hides the next-level block and disables
        // upgrade.
        if (building.getBuilding().stats.containsKey(building.getLevel() + 1)) {
            BuildingStats nextStats = building.getBuilding().stats.get(building.getLevel() + 1);
            // Compares the player's level in the required achievement with the level this upgrade
            // needs. Being at the required level counts as unlocked, so the next level's stats are
            // shown.
            if (core.accountStore.getAccolades().getAchievementLevel(nextStats.unlockAchievementId)
                    >= nextStats.unlockAchievementLevel) {
                nextLvlName.setText(nextStats.name);
                nextLvlAttack.setText(TunaUtility.formatDecimal(nextStats.attack));
                nextLvlDefense.setText(TunaUtility.formatDecimal(nextStats.defense));
                nextLvlSpyAttack.setText(TunaUtility.formatDecimal(nextStats.spyAttack));
                nextLvlSpyDefense.setText(TunaUtility.formatDecimal(nextStats.spyDefense));
                // The unit columns for the next level are filled only when the current level holds
                // units, which matches the visibility set above.
                if (thisStats.unitCap > 0) {
                    nextLvlUnitAttack.setText(TunaUtility.formatDecimal(nextStats.unitAttack));
                    nextLvlUnitDefense.setText(TunaUtility.formatDecimal(nextStats.unitDefense));
                    nextLvlUnitSpyAttack.setText(TunaUtility.formatDecimal(nextStats.unitSpyAttack));
                    nextLvlUnitSpyDefense.setText(TunaUtility.formatDecimal(nextStats.unitSpyDefense));
                    nextLvlUnitRegen.setText(TunaUtility.formatDecimal(nextStats.buildRate));
                    nextLvlSoldiersMax.setText(TunaUtility.formatDecimal(nextStats.unitCap));
                }
            } else {
                // Locked case: the next-level name area shows the text of the required achievement
                // level, taken from the tech tree's levelDescriptions map keyed by Integer.
                nextLvlLabel.setText("Next lvl unlocked: ");
                nextLvlName.setText(core.techTree.getAchievement(nextStats.unlockAchievementId).levelDescriptions
                        .get(Integer.valueOf(nextStats.unlockAchievementLevel)));
                nextLvlUnitAttackLabel.setVisibility(View.GONE);
                nextLvlUnitDefenseLabel.setVisibility(View.GONE);
                nextLvlUnitSpyAttackLabel.setVisibility(View.GONE);
                nextLvlUnitSpyDefenseLabel.setVisibility(View.GONE);
                if (thisStats.unitCap > 0) {
                    nextLvlUnitAttackLabel.setVisibility(View.GONE);
                    nextLvlUnitDefenseLabel.setVisibility(View.GONE);
                    nextLvlUnitSpyAttackLabel.setVisibility(View.GONE);
                    nextLvlUnitSpyDefenseLabel.setVisibility(View.GONE);
                    nextLvlSoldiers.setVisibility(View.GONE);
                    nextLvlUnitRegenLabel.setVisibility(View.GONE);
                }
                // Upgrading stays blocked until the achievement requirement is met.
                upgradeButton.setEnabled(false);
            }
        } else {
            // At the maximum level, the whole next-level block and its unit and soldier rows are
            // hidden, and upgrade is disabled.
            nextLvl.setVisibility(View.GONE);
            nextLvlUnitAttackLabel.setVisibility(View.GONE);
            nextLvlUnitDefenseLabel.setVisibility(View.GONE);
            nextLvlUnitSpyAttackLabel.setVisibility(View.GONE);
            nextLvlUnitSpyDefenseLabel.setVisibility(View.GONE);
            nextLvlSoldiers.setVisibility(View.GONE);
            nextLvlUnitRegenLabel.setVisibility(View.GONE);
            if (thisStats.unitCap > 0) {
                nextLvlUnitAttackLabel.setVisibility(View.GONE);
                nextLvlUnitDefenseLabel.setVisibility(View.GONE);
                nextLvlUnitSpyAttackLabel.setVisibility(View.GONE);
                nextLvlUnitSpyDefenseLabel.setVisibility(View.GONE);
                nextLvlUnitRegenLabel.setVisibility(View.GONE);
            }
            upgradeButton.setEnabled(false);
        }

    }

    /**
     * Asks for the level one above the current one. For example, a level 2 building opens the
     * payment dialog for level 3. The dialog is tagged with its class name in the activity's
     * fragment manager.
     */
    protected void onUpgradeClicked(final Building building, final int world, final long landId) {
        final int nextLevel = building.getLevel() + 1;
        BuyBuildingChoosePaymentDialog
                .newInstance(building.getId(), nextLevel, world, landId)
                .show(getBaseActivity()
                        .getSupportFragmentManager(), BuyBuildingChoosePaymentDialog.class.getName());
    }

    /**
     * Runs before onStart in the fragment lifecycle, so every field is bound by the time onStart
     * fills or hides it. Views used only for visibility or clicks are kept as plain View, and only
     * views whose text is set are cast.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        upgradeButton = view.findViewById(R.id.kingdom_info_upgrade);
        sellButton = view.findViewById(R.id.kingdom_info_sell);
        kingdomAvatar = (ImageView) view.findViewById(R.id.kingdom_info_img);
        name = (TextView) view.findViewById(R.id.kingdom_info_name);
        description = (TextView) view.findViewById(R.id.kingdom_info_description);
        level = (TextView) view.findViewById(R.id.kingdom_info_level);
        attack = (TextView) view.findViewById(R.id.kingdom_info_attack);
        defense = (TextView) view.findViewById(R.id.kingdom_info_defense);
        spyAttack = (TextView) view.findViewById(R.id.kingdom_info_spy_attack);
        spyDefense = (TextView) view.findViewById(R.id.kingdom_info_spy_defense);
        unitRegen = (TextView) view.findViewById(R.id.kingdom_info_unit_regen);
        soldiers = view.findViewById(R.id.kingdom_info_soldiers);
        solderInfo = view.findViewById(R.id.kingdom_info_soldier_info);
        soldiersCurrent = (TextView) view.findViewById(R.id.kingdom_info_soldiers_current);
        soldiersMax = (TextView) view.findViewById(R.id.kingdom_info_soldiers_max);
        soldierName = (TextView) view.findViewById(R.id.kingdom_info_soldier_name);
        kingdomUnitAvatar = (ImageView) view.findViewById(R.id.kingdom_info_unit_img);
        unitAttack = (TextView) view.findViewById(R.id.kingdom_info_unit_attack);
        unitDefense = (TextView) view.findViewById(R.id.kingdom_info_unit_defense);
        unitSpyAttack = (TextView) view.findViewById(R.id.kingdom_info_unit_spy_attack);
        unitSpyDefense = (TextView) view.findViewById(R.id.kingdom_info_unit_spy_defense);
        nextLvlName = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_name);
        nextLvlAttack = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_attack);
        nextLvlDefense = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_defense);
        nextLvlSpyAttack = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_spy_attack);
        nextLvlSpyDefense = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_spy_defense);
        nextLvlUnitAttack = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_unit_attack);
        nextLvlUnitDefense = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_unit_defense);
        nextLvlUnitSpyAttack = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_unit_spy_attack);
        nextLvlUnitSpyDefense = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_unit_spy_defense);
        nextLvlAttackLabel = view.findViewById(R.id.kingdom_info_next_lvl_attack_label);
        nextLvlDefenseLabel = view.findViewById(R.id.kingdom_info_next_lvl_defense_label);
        nextLvlSpyAttackLabel = view.findViewById(R.id.kingdom_info_next_lvl_spy_attack_label);
        nextLvlSpyDefenseLabel = view.findViewById(R.id.kingdom_info_next_lvl_spy_defense_label);
        nextLvlUnitAttackLabel = view.findViewById(R.id.kingdom_info_next_lvl_unit_attack_label);
        nextLvlUnitDefenseLabel = view.findViewById(R.id.kingdom_info_next_lvl_unit_defense_label);
        nextLvlUnitSpyAttackLabel = view.findViewById(R.id.kingdom_info_next_lvl_unit_spy_attack_label);
        nextLvlUnitSpyDefenseLabel = view.findViewById(R.id.kingdom_info_next_lvl_unit_spy_defense_label);
        nextLvl = view.findViewById(R.id.kingdom_info_next_lvl);
        nextLvlLabel = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_label);
        nextLvlSoldiers = view.findViewById(R.id.kingdom_info_next_lvl_soldiers);
        nextLvlSoldiersMax = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_soldiers_max);
        nextLvlUnitRegen = (TextView) view.findViewById(R.id.kingdom_info_next_lvl_unit_regen);
        nextLvlUnitRegenLabel = view.findViewById(R.id.kingdom_info_next_lvl_unit_regen_label);
    }
}
