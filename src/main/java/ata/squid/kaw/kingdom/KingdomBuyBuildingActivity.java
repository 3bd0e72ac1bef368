/*
 * Shows a sectioned list of the buildings the player can buy for one world and land plot, and
 * starts the purchase of the one the player picks. onLogin reads the world and land id from the
 * intent extras, then attaches BuildingAdapter. The adapter flattens five tech-tree lists (unit,
 * defense, unit spy, defense spy, misc) into one run of positions. Each row is bound with the
 * unlocked or locked holder, depending on the player's achievement level. The build button opens
 * BuyBuildingChoosePaymentDialog. onBuyBuilding sends the purchase through purchaseManager, and on
 * success it sets result 1 and closes the activity.
 */
package ata.squid.kaw.kingdom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.kingdom.KingdomBuyBuildingCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.stores.MediaStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class KingdomBuyBuildingActivity extends
        KingdomBuyBuildingCommonActivity
        implements BuyBuildingChoosePaymentDialog.BuyBuildingListener {

    private int world;
    private long location;

    @Override
    public void onBuyBuilding(final int buildingId, final int quantity, final long buildLocation, boolean buyWithToken) {
        // The purchase goes to the location field read in onLogin. When the request succeeds,
        // onResult sets result code 1 so the caller can tell that a building was bought, then
        // finishes.
        core.purchaseManager.buyBuilding(buildingId, quantity, location, buyWithToken, new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_buying)){
            @Override
            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                setResult(1);
                finish();
            }
        });
    }
    
    @Override
    protected void onLogin() {
        setContentViewWithChatShell(R.layout.kingdom_buy_building);
        
        setTitle("Buildings");
        
        world = getIntent().getExtras().getInt("world");
        location = getIntent().getExtras().getLong("land_id");
        
        ListView list = findListViewById(R.id.kingdom_buy_building_list);
        list.setAdapter(new BuildingAdapter());
    }

    private class BuildingAdapter 
        extends HeterogeneousAdapter<ViewHolder, Building>
    {
        /**
         * Index i of this resource array names sections index i. configurePinnedHeader and
         * bindSectionHeader both depend on the two staying in the same order.
         */
        public final ImmutableList<String> sectionHeaders = ImmutableList
                .copyOf(getResources().getStringArray(R.array.buy_building_section_headers));
        /**
         * The order of this list fixes each section's index and therefore the flat position of
         * every building. For sizes 3, 2, 0, 4, 1, positions 0-2 are unit buildings, 3-4 are
         * defense, 5-8 are defense spy and 9 is misc.
         */
        public final ImmutableList<ImmutableList<Building>> sections = ImmutableList
                .of(
                        core.techTree.getBuildingsForSortType(Building.SortType.UNIT, world),
                        core.techTree.getBuildingsForSortType(Building.SortType.DEFENSE, world),
                        core.techTree.getBuildingsForSortType(Building.SortType.UNIT_SPY, world),
                        core.techTree.getBuildingsForSortType(Building.SortType.DEFENSE_SPY, world),
                        core.techTree.getBuildingsForSortType(Building.SortType.MISC, world)
                );
        public BuildingAdapter() {
            // The layouts and holder classes are matched by array index: unlocked first, locked
            // second. Rows come from sections through the overridden getCount and getItem, not
            // from the empty list passed here.
            super(KingdomBuyBuildingActivity.this, new int[] {
                R.layout.kingdom_buy_building_item,
                R.layout.kingdom_buy_building_item_locked
            }, new Class[] { ViewHolderUnlocked.class, ViewHolderLocked.class }, Lists.<Building>newArrayList());
        }

        @Override
        protected void bindSectionHeader(View view, int position,
                boolean displaySectionHeader) {
            // The header view is part of each row layout. It is hidden with GONE rather than
            // INVISIBLE so that rows without a header take no space for it.
            if (displaySectionHeader) {
                view.findViewById(R.id.kingdom_buy_building_item_header).setVisibility(
                        View.VISIBLE);
                TextView sectionView = (TextView) view
                        .findViewById(R.id.kingdom_buy_building_item_header);
                sectionView.setText(""
                        + getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(R.id.kingdom_buy_building_item_header).setVisibility(View.GONE);
            }
        }

        @Override
        public void configurePinnedHeader(View header, int position,
                int alpha) {
            int section = getSectionForPosition(position);
            ((TextView) header).setText(sectionHeaders.get(section));
            // alpha is shifted into the top byte of an ARGB int, so the fixed RGB fades with the
            // pinned header. For example, alpha 255 gives 0xFF222222 (opaque) and alpha 0 gives a
            // fully transparent colour.
            header.setBackgroundColor(alpha << 24 | (0x222222));
            ((TextView) header).setTextColor(alpha << 24 | (0xbcd4e6));
        }

        @Override
        public int getCount() {
            // The total is the sum of all section sizes. Empty sections add nothing, so with sizes
            // 3, 2, 0, 4, 1 the count is 10.
            int result = 0;
            for (List<?> section : sections) {
                result += section.size();
            }
            return result;
        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range section indexes are clamped to the first or last section before the
            // first position is looked up.
            if (section < 0) {
                section = 0;
            }

            if (section >= sections.size()) {
                section = sections.size() - 1;
            }

            // c accumulates the sizes of the sections before the requested one. For sizes 3, 2, 0,
            // 4, 1, section 2 returns 5, and so does section 3, because the empty section 2 holds
            // no rows.
            int c = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (section == i) {
                    return c;
                }
                c += sections.get(i).size();
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A position belongs to section i when it falls in the half-open range [c, c + size).
            // With sizes 3, 2, ..., position 4 fails [0,3) and matches [3,5), so it returns 1.
            // Empty sections can never match, and positions past the end return -1.
            int c = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (position >= c && position < c + sections.get(i).size()) {
                    return i;
                }
                c += sections.get(i).size();
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return sectionHeaders.toArray();
        }

        @Override
        protected Class<? extends ViewHolder> getViewType(int position) {
            return isItemUnlocked(position) ? ViewHolderUnlocked.class :
                ViewHolderLocked.class;
        }

        /**
         * A building counts as unlocked once the player's level in its unlock achievement is at
         * least the level its stats require. This check decides both the view type and which
         * branch bindView takes, so the two always agree.
         */
        protected boolean isItemUnlocked(int position) {
            BuildingStats stats = getItem(position).stats.get(1);
            return core.accountStore.getAccolades().getAchievementLevel(stats.unlockAchievementId) >= stats
                    .unlockAchievementLevel;
        }

        @Override
        protected void bindView(int position, final Building item, View view, ViewGroup vgroup, ViewHolder vstore) {
            // A player Building is wrapped around the tech-tree entry, because the media store
            // image fetches take that type.
            ata.squid.core.models.player.Building building =
                    new ata.squid.core.models.player.Building(item, 1, 0);
            BuildingStats stats = item.stats.get(1);
            vstore.name.setText(item.name);
            core.mediaStore.fetchBuildingImage(building,
                    MediaStore.ImageModifier.NONE, vstore.avatar);

            if (isItemUnlocked(position))
            {
                final ViewHolderUnlocked holderUnlocked = (ViewHolderUnlocked)vstore;
                holderUnlocked.cost.setText(TunaUtility.formatDecimal(stats.cost));
                // Buildings that train units show the unit's stats
                if (stats.unitCap > 0) { // unit-y building
                    holderUnlocked.unitName.setText(stats.name);
                    holderUnlocked.unitAvatar.setVisibility(View.VISIBLE);
                    holderUnlocked.trains.setVisibility(View.VISIBLE);
                    core.mediaStore.fetchBuildingUnitImage(building, holderUnlocked.unitAvatar);
                    holderUnlocked.attack.setText(TunaUtility.formatDecimal(stats.unitAttack));
                    holderUnlocked.defense.setText(TunaUtility.formatDecimal(stats.unitDefense));
                    holderUnlocked.spyAttack.setText(TunaUtility.formatDecimal(stats.unitSpyAttack));
                    holderUnlocked.spyDefense.setText(TunaUtility.formatDecimal(stats.unitSpyDefense));
                } else {
                    holderUnlocked.unitAvatar.setVisibility(View.GONE);
                    holderUnlocked.trains.setVisibility(View.GONE);
                    holderUnlocked.attack.setText(TunaUtility.formatDecimal(stats.attack));
                    holderUnlocked.defense.setText(TunaUtility.formatDecimal(stats.defense));
                    holderUnlocked.spyAttack.setText(TunaUtility.formatDecimal(stats.spyAttack));
                    holderUnlocked.spyDefense.setText(TunaUtility.formatDecimal(stats.spyDefense));
                }
    
                // The token price row only appears when tokenCost is positive. Otherwise it is set
                // to GONE, so a recycled row cannot keep another building's token price.
                if (stats.tokenCost > 0) {
                    holderUnlocked.tokenCostRow.setVisibility(View.VISIBLE);
                    holderUnlocked.tokenCost.setText(TunaUtility.formatDecimal(stats.tokenCost));
                    core.mediaStore.fetchItemIconImage(item.getTokenId(), holderUnlocked.tokenIconImageView);
                } else {
                    holderUnlocked.tokenCostRow.setVisibility(View.GONE);
                }

                holderUnlocked.buildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is always opened for a quantity of 1, together with this
                        // screen's world and location.
                        BuyBuildingChoosePaymentDialog.newInstance(item.id, 1, world, location)
                            .show(getSupportFragmentManager(), BuyBuildingChoosePaymentDialog.class.getName());
                    }
                });
            } else {
                ((ViewHolderLocked)vstore).unlock.setText(ActivityUtils.tr(R.string.kingdom_unlock_requirement,
                        core.techTree.getAchievement(stats.unlockAchievementId).levelDescriptions.get(
                                stats.unlockAchievementLevel)));
            }
        }

        @Override
        public Building getItem(int position)
        {
            // This uses the same half-open range walk as getSectionForPosition, then subtracts the
            // section's start offset. With sizes 3, 2, ..., position 4 returns defense item 1.
            // Positions past the end return null.
            int c = 0;
            for (ImmutableList<Building> section : sections)
            {
                if (position >= c && position < c + section.size())
                {
                    return section.get(position - c);
                }
                c += section.size();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are only stable while the section lists stay
            // unchanged.
            return position;
        }
        
    }
    
    /**
     * These fields are shared by both row layouts and are filled from the annotated view ids. The
     * base holder type lets bindView set the name and avatar before it knows which layout the row
     * uses.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.kingdom_buy_building_item_avatar)
        public ImageView avatar;
        @Injector.InjectView(R.id.kingdom_buy_building_item_name)
        public TextView name;
    }
    
    /**
     * This holder is used with the unlocked layout. It adds the price, the stat columns, the unit
     * preview, the token cost views and the build button.
     */
    public static class ViewHolderUnlocked extends ViewHolder {
        @Injector.InjectView(R.id.kingdom_buy_building_item_unit_name)
        public TextView unitName;
        @Injector.InjectView(R.id.kingdom_buy_building_item_unit_avatar)
        public ImageView unitAvatar;

        @Injector.InjectView(R.id.kingdom_buy_building_item_cost)
        public TextView cost;
        
        @Injector.InjectView(R.id.kingdom_buy_building_item_trains)
        public View trains;
        
        @Injector.InjectView(R.id.kingdom_buy_building_item_attack)
        public TextView attack;
        @Injector.InjectView(R.id.kingdom_buy_building_item_defense)
        public TextView defense;
        @Injector.InjectView(R.id.kingdom_buy_building_item_spy_attack)
        public TextView spyAttack;
        @Injector.InjectView(R.id.kingdom_buy_building_item_spy_defense)
        public TextView spyDefense;
        @Injector.InjectView(R.id.kingdom_buy_building_item_build)
        public ImageButton buildButton;
        
        @Injector.InjectView(R.id.kingdom_buy_building_item_token_cost)
        public TextView tokenCost;        
        @Injector.InjectView(R.id.kingdom_buy_building_item_token_cost_row)
        public View tokenCostRow;
        @Injector.InjectView(R.id.kingdom_buy_building_item_token_icon)
        public ImageView tokenIconImageView;
    }
    
    /**
     * This holder is used with the locked layout. It only adds the text that shows the unlock
     * requirement.
     */
    public static class ViewHolderLocked extends ViewHolder {
        @Injector.InjectView(R.id.kingdom_buy_building_item_unlock)
        public TextView unlock;
    }
}
