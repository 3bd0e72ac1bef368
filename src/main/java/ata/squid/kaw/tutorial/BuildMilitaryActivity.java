/*
 * Lets the tutorial player pick a building: three military buildings, or a single spy building
 * when launched with a nonzero request_code. Each row reads a Building from the shared tech tree
 * by id and shows its name, images and unit stats. Pressing build returns that building's id to
 * BuildActivity as an OK result and closes the screen. The tech tree reference is taken in
 * onLogin, and the list is rebuilt on every onResume.
 */
package ata.squid.kaw.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.kaw.R;

public class BuildMilitaryActivity extends TutorialActivity {

    /**
     * Parallel to avatarIds and ids: position 0 is building 3 with the id3lvl1 images, position 1
     * building 4, position 2 building 2.
     */
    private static final int[] unitAvatarIds = {
        R.drawable.id3lvl1unit,
        R.drawable.id4lvl1unit,
        R.drawable.id2lvl1unit,
    };

    private static final int[] avatarIds = {
        R.drawable.id3lvl1,
        R.drawable.id4lvl1,
        R.drawable.id2lvl1,
    };

    private static final int[] ids = {
        3,
        4,
        2,
    };

    /**
     * Single-entry counterparts of the three arrays above, used for the spy list.
     */
    private static final int[] spyUnitAvatarIds = {
        R.drawable.id5lvl1unit
    };

    private static final int[] spyAvatarIds = {
        R.drawable.id5lvl1
    };

    private static final int[] spyIds = {
        5
    };    

    /**
     * Set in onLogin and read by the adapter's getItem for each row.
     */
    private TechTree techTree;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        techTree = SquidApplication.sharedApplication.techTree;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // STEP_FOUR (0), or no extra at all, selects the military layout; any other code selects
        // the spy layout.
        if (getIntent().getIntExtra("request_code" ,0) == 0) {
            setContentView(R.layout.tutorial_build_military);
            ((ListView) findViewById(R.id.tutorial_build_military_list)).setAdapter(
              new BuildMilitaryAdapter(unitAvatarIds, avatarIds, ids));
            } else {
            setContentView(R.layout.tutorial_build_spy);
            ((ListView) findViewById(R.id.tutorial_build_spy_list)).setAdapter(
              new BuildMilitaryAdapter(spyUnitAvatarIds, spyAvatarIds, spyIds));
        }
    }

    /**
     * Takes three parallel arrays; its row count comes from ids, so the image arrays must be at
     * least that long.
     */
    public class BuildMilitaryAdapter extends BaseAdapter {

        private final int[] unitAvatarIds;
        private final int[] avatarIds;
        private final int[] ids;

        public BuildMilitaryAdapter(int[] unitAvatarIds, int[] avatarIds, int[] ids) {
            this.unitAvatarIds = unitAvatarIds;
            this.avatarIds = avatarIds;
            this.ids = ids;
        }

        @Override
        public Building getItem(int position) {
            // Each row's Building is fetched from the tech tree by its id on every call.
            return techTree.getBuilding(ids[position]);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Building building = getItem(position);
            // Shows stats entry 1 for the building, paired with the lvl1 images.
            BuildingStats stats = building.stats.get(1);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.kingdom_buy_building_item, parent, false);
            }

            // Header and listener are set on every call, not just on inflation, because a recycled
            // row must return the building at its current position.
            convertView.findViewById(R.id.kingdom_buy_building_item_header).setVisibility(View.GONE);
            convertView.findViewById(R.id.kingdom_buy_building_item_build).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BuildMilitaryActivity.this, BuildActivity.class);
                    // BuildActivity reads this "building_id" extra in onActivityResult.
                    i.putExtra("building_id", building.id);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });

            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_name)).setText(building.name);
            ((ImageView) convertView.findViewById(R.id.kingdom_buy_building_item_avatar)).setImageResource(avatarIds[position]);
            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_unit_name)).setText(stats.name);
            ((ImageView) convertView.findViewById(R.id.kingdom_buy_building_item_unit_avatar)).setImageResource(unitAvatarIds[position]);
            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_attack)).setText(TunaUtility.formatDecimal(stats.unitAttack));
            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_defense)).setText(TunaUtility.formatDecimal(stats.unitDefense));
            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_spy_attack)).setText(TunaUtility.formatDecimal(stats.unitSpyAttack));
            ((TextView) convertView.findViewById(R.id.kingdom_buy_building_item_spy_defense)).setText(TunaUtility.formatDecimal(stats.unitSpyDefense));

            // The token cost row is hidden for every tutorial building.
            convertView.findViewById(R.id.kingdom_buy_building_item_token_cost_row).setVisibility(View.GONE);

            return convertView;
        }

    }
}
