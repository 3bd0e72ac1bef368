/*
 * Displays the buildings found by a scout as a kingdom map, one world at a time, using the
 * "scout_result_buildings" parcelable list from the launching intent. onLogin scans that list once
 * to find the highest world that holds a building. It then wires the explore and return buttons,
 * which step worldId up or down, and sets up drag and fling scrolling. updateMap runs again after
 * each world change: it rebuilds the location-to-building map for worldId and repaints a 7 by 7
 * grid, which is a ring of 24 border tiles around 25 land tiles. The shared mx and my fields hold
 * the last finger position, which turns drags into scroll offsets.
 */
package ata.squid.kaw.fight;

import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.view.HScroll;
import ata.core.view.VScroll;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.player.Building;
import ata.squid.core.stores.MediaStore;
import ata.squid.kaw.R;
import ata.squid.kaw.kingdom.KingdomBuildingInfoFragment;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class ScoutResultActivity extends BaseActivity {
    /**
     * Buildings of the world being shown, keyed by their single-bit location mask; each updateMap
     * call replaces the whole map.
     */
    private ImmutableMap<Long, FightResult.ScoutResultBuilding> buildings;
    /**
     * Highest world number found among the scouted buildings, never below 1; it decides whether
     * the explore button is shown.
     */
    private int landLevel = 1;
    /**
     * World currently drawn, starting at world 1.
     */
    private int worldId = 1;
    private GestureDetector kingdomScroller;
    /**
     * Last raw finger position; onScroll scrolls by the change from it, so it is refreshed on
     * every down, scroll and fling and on every tile touch.
     */
    private float mx;
    private float my;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.scout_result);
        setTitle(R.string.scout_result_title);
        final VScroll vScroll = (VScroll) findViewById(R.id.kingdom_vscroll);
        final HScroll hScroll = (HScroll) findViewById(R.id.kingdom_hscroll);

        // This runs before the first updateMap, which reads landLevel to set the explore button's
        // visibility. For example, entries in worlds 1, 3 and 2 leave landLevel at 3.
        for (Parcelable object : getIntent().getParcelableArrayListExtra("scout_result_buildings")) {
            FightResult.ScoutResultBuilding building = (FightResult.ScoutResultBuilding) object;
            for (ImmutableList<Long> wl : building.worldAndLocation) {
                if (wl.get(0) > landLevel) {
                    landLevel = (int) (wl.get(0) + 0);
                }
            }
        }

        findViewById(R.id.kingdom_return_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                worldId--;
                // Only the return button records the new world in both the account store and the
                // user manager.
                core.accountStore.setLastViewedWorld(worldId);
                core.userManager.setLastViewedWorld(worldId);
                final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(ScoutResultActivity.this, ActivityUtils
                        .tr(R.string.kingdom_explore_travelling));
                // The map is redrawn after a fixed one-second delay behind a travelling dialog,
                // and the dialog is hidden once the redraw finishes.
                vScroll.postDelayed(new Runnable() {
                    public void run() {
                        updateMap();
                        ActivityUtils.hideProgressDialog(dialog);
                    };
                }, 1000);
            }
        });
        findViewById(R.id.kingdom_explore_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                worldId++;
                final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(ScoutResultActivity.this, ActivityUtils
                        .tr(R.string.kingdom_explore_travelling));
                vScroll.postDelayed(new Runnable() {
                    public void run() {
                        updateMap();
                        ActivityUtils.hideProgressDialog(dialog);
                    };
                }, 1000);

            }
        });
        kingdomScroller = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mx = e.getRawX();
                my = e.getRawY();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float newX = e2.getRawX();
                float newY = e2.getRawY();
                // Both scroll views get the same delta from the previous finger position. For
                // example, a finger moving from x 300 to 280 gives scrollBy(20, ...), so the
                // content follows the finger to the left.
                vScroll.scrollBy((int) (mx - newX), (int) (my - newY));
                hScroll.scrollBy((int) (mx - newX), (int) (my - newY));
                mx = newX;
                my = newY;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are negated so the content keeps moving in the direction the finger
                // travelled.
                hScroll.fling(-(int) velocityX);
                vScroll.fling(-(int) velocityY);
                mx = e2.getRawX();
                my = e2.getRawY();
                return true;
            }
        });

        // Posted so it runs after layout, when the child and viewport sizes are known. Scrolling
        // to half the overflow centres the map; for example, a 1400-pixel child in an 800-pixel
        // view scrolls to 300.
        vScroll.post(new Runnable() {
            public void run() {
                vScroll.scrollTo(0, (vScroll.getChildAt(0).getHeight() - vScroll.getHeight()) / 2);
            }
        });
        hScroll.post(new Runnable() {
            public void run() {
                hScroll.scrollTo((hScroll.getChildAt(0).getWidth() - hScroll.getWidth()) / 2, 0);
            }
        });

        updateMap();
    }

    /**
     * Rebuilds the building map for worldId and repaints both buttons and every grid tile; it
     * reads landLevel, so that value must be computed first.
     */
    private void updateMap() {
        ImmutableMap.Builder<Long, FightResult.ScoutResultBuilding> builder = ImmutableMap.builder();
        for (Parcelable object : getIntent().getParcelableArrayListExtra("scout_result_buildings")) {
            FightResult.ScoutResultBuilding building = (FightResult.ScoutResultBuilding) object;
            // A building may list several [world, location] pairs; only the pairs for the current
            // world are added as keys.
            for (ImmutableList<Long> wl : building.worldAndLocation) {
                if (worldId == (long) wl.get(0)) {
                    builder.put(wl.get(1), building);
                }
            }
        }
        // ImmutableMap.Builder.build throws on a repeated key, so no two scouted buildings may
        // share a location within one world.
        buildings = builder.build();

        final ImageView exploreButton = (ImageView) findImageViewById(R.id.kingdom_explore_button);
        final ImageView returnButton = (ImageView) findImageViewById(R.id.kingdom_return_button);

        // Set the style for the travel buttons based on world number.
        if (landLevel <= worldId) {
            // Hidden on the highest world that holds scouted buildings; for example, landLevel 3
            // hides it on world 3.
            exploreButton.setVisibility(View.GONE);
        } else {
            exploreButton.setVisibility(View.VISIBLE);
            // Each world has its own image, looked up by name (world 2 uses kingdom_explore_2).
            // getIdentifier returns 0 when no such drawable exists, and the current image is then
            // kept.
            String name = String.format("kingdom_explore_%d", worldId);
            final int id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (id != 0) {
                exploreButton.setImageResource(id);
            }
        }
        if (worldId == 1) {
            // World 1 is the lowest, so the return button is hidden there.
            returnButton.setVisibility(View.GONE);
        } else {
            returnButton.setVisibility(View.VISIBLE);
            String name = String.format("kingdom_return_%d", worldId);
            final int id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (id != 0) {
                returnButton.setImageResource(id);
            }
        }

        final int MAP_SIZE = 5;
        // The square root of 25 gives 5 land tiles per side. The loops add one border tile on each
        // side, making a 7 by 7 grid whose rows are found as kingdom_row_0 to kingdom_row_6.
        final int MAP_SIZE_INNER = (int) Math.sqrt(MAP_SIZE * MAP_SIZE);
        for (int i = 0; i < MAP_SIZE_INNER + 2; i++) {
            final TableRow row = (TableRow) findViewById(getResources().getIdentifier("kingdom_row_" + i, "id", getPackageName()));
            for (int j = 0; j < MAP_SIZE_INNER + 2; j++) {
                final ImageView box = (ImageView) row.getVirtualChildAt(j);
                // Border tiles are numbered 1 to 24 clockwise: the top row runs 1 to 7, the right
                // column 8 to 12 downward, the bottom row 19 to 13 from left to right, and the
                // left column 24 to 20 from the top. For example, the bottom-left tile (i 6, j 0)
                // gives 25 - 5 - 1 - 0 = 19.
                if (i == 0) {
                    core.mediaStore.fetchBorderImage(worldId, j + 1, box);
                    box.setAlpha(127);
                } else if (i == MAP_SIZE_INNER + 1) {
                    core.mediaStore.fetchBorderImage(worldId, MAP_SIZE * MAP_SIZE - MAP_SIZE_INNER - 1 - j, box);
                    box.setAlpha(127);
                } else if (j == 0) {
                    core.mediaStore.fetchBorderImage(worldId, MAP_SIZE * MAP_SIZE - i, box);
                    box.setAlpha(127);
                } else if (j == MAP_SIZE_INNER + 1) {
                    core.mediaStore.fetchBorderImage(worldId, MAP_SIZE_INNER + 2 + i, box);
                    box.setAlpha(127);
                } else {
                    // Each land tile is one bit: row i and column j map to bit (i-1)*5 + (j-1). So
                    // the top-left tile is 1, and i 2, j 3 gives bit 7, value 128; these masks
                    // match the keys in buildings.
                    final long location = 1L << ((i - 1) * MAP_SIZE_INNER + (j - 1));

                    if (buildings.containsKey(location)) {
                        // Occupied tiles are drawn opaque with the land background and the
                        // building image, and a click opens the building's info.
                        box.setAlpha(255);
                        core.mediaStore.fetchLandBackgroundImage(worldId, location, false, box);

                        final FightResult.ScoutResultBuilding result = buildings.get(location);
                        Building building = new Building(core.techTree.getBuilding(result.id), result.level, 0);
                        core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, box);

                        box.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                KingdomBuildingInfoFragment.newOtherBuilding(result.id, result.level, result.count).show(
                                        getSupportFragmentManager(), KingdomBuildingInfoFragment.class.getName());
                            }
                        });
                        // Records the finger position without consuming the event, so the click
                        // still fires and a later drag scrolls from where it started.
                        box.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                mx = event.getRawX();
                                my = event.getRawY();
                                return false;
                            }
                        });
                    } else {
                        // Empty tiles are half transparent. Their background, click listener and
                        // clickability are cleared because the same view may have held a building
                        // in the world shown before.
                        box.setAlpha(127);
                        core.mediaStore.fetchLandImage(worldId, location, true, box);
                        box.setBackgroundDrawable(null);
                        box.setOnClickListener(null);
                        box.setClickable(false);
                        box.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                mx = event.getRawX();
                                my = event.getRawY();
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Touches that no child view consumes go to the gesture detector that scrolls the map.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return kingdomScroller.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alternate_menu, menu);
        return true;
    }

}
