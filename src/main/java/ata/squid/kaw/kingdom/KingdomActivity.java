/*
 * Shows the player's kingdom for one world at a time as a square grid of land tiles surrounded by
 * a ring of half-transparent border tiles. onLogin restores the last viewed world and sets up a
 * gesture detector that drags and flings two nested scroll views. It centres those views and wires
 * explore and return buttons that change worldId and redraw. updateMap rebuilds every tile: built
 * land opens the building info fragment, empty uncovered land opens the buy-building screen, and
 * covered land offers to buy it. Raze and upgrade requests from the info fragment and the payment
 * dialog go through the purchase manager, and each success redraws the map.
 */
package ata.squid.kaw.kingdom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.view.HScroll;
import ata.core.view.VScroll;
import ata.squid.common.BaseActivity;
import ata.squid.common.Config;
import ata.squid.common.kingdom.KingdomBuyBuildingCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.player.Land;
import ata.squid.core.models.player.World;
import ata.squid.core.stores.MediaStore;
import ata.squid.kaw.R;

public class KingdomActivity extends KingdomCommonActivity implements KingdomBuildingInfoFragment.RazeBuildingListener,
        BuyBuildingChoosePaymentDialog.UpgradeBuildingListener {
    /**
     * Receives every touch event the activity gets, through onTouchEvent, and turns drags and
     * flings into scrolling.
     */
    private GestureDetector kingdomScroller;

    /**
     * Numbered from 1; world 1 is the first world and has no return button.
     */
    private int worldId = 1;

    /**
     * Last raw touch position, shared by the gesture callbacks and every tile's touch listener;
     * onScroll moves the map by the difference from this point, so it must be refreshed at the
     * start of each touch.
     */
    private float mx;
    private float my;

    protected KingdomBuildingInfoFragment kingdomBuildingInfoFragment;
    protected Toast landExploredToast;
    /**
     * Kept so that a second tap on covered land does not open another confirmation while one is
     * already showing.
     */
    private InfoAlertDialog landExploreDialog;

    private void updateMap() {
        // Returns early when the kingdom layout has not been set yet, since all the tiles and
        // buttons belong to that layout.
        if (findViewById(R.id.kingdom_explore_button) == null) {
            return;
        }

        final int achieved = core.accountStore.getAccolades().getAchievementLevel(Config.HIGHLANDS_ACHIEVEMENT_ID);
        final World world = core.accountStore.getProperty().getWorld(worldId);

        ImageView exploreButton = findImageViewById(R.id.kingdom_explore_button);
        ImageView returnButton = findImageViewById(R.id.kingdom_return_button);
        // The explore button shows when the achievement level has reached the current world and a
        // higher world exists. For example, achieved 2, worldId 2 and 3 total worlds makes it
        // visible; with 2 total worlds it is hidden.
        if (achieved >= worldId && worldId < core.accountStore.getProperty().getTotalWorlds()) {
            exploreButton.setVisibility(View.VISIBLE);

            // Each world has its own button image; when no drawable has that name (id 0), the
            // previous image stays.
            String imageId = String.format("kingdom_explore_%d", worldId);
            int id = getResources().getIdentifier(imageId, "drawable", getPackageName());
            if (id != 0) {
                exploreButton.setImageResource(id);
            }
        } else {
            exploreButton.setVisibility(View.GONE);
        }

        if (worldId == 1) {
            returnButton.setVisibility(View.GONE);
        } else {
            returnButton.setVisibility(View.VISIBLE);

            String imageId = String.format("kingdom_return_%d", worldId);
            int id = getResources().getIdentifier(imageId, "drawable", getPackageName());
            if (id != 0) {
                returnButton.setImageResource(id);
            }
        }

        // The world's land count is treated as a square: a size of 16 gives 4 tiles per side and a
        // 6 by 6 grid including the border. Rows are found by the id "kingdom_row_" plus y, so the
        // layout must define that many rows.
        final int perSide = (int) (Math.sqrt(world.getSize()));
        final int tiles = perSide + 2;

        for (int y = 0; y < tiles; ++y) {
            @SuppressLint("DiscouragedApi") TableRow row = (TableRow) findViewById(getResources().getIdentifier("kingdom_row_" + y, "id", getPackageName()));

            for (int x = 0; x < tiles; ++x) {
                final ImageView button = (ImageView) row.getVirtualChildAt(x);

                // Border tiles are numbered clockwise starting after the top-left corner. With
                // perSide 4 and size 16, the top row is 1..6, the right column from y=1 is 7..10
                // (tiles + y), the bottom row runs from 16 down to 11, and the left column is 21 -
                // y.
                if (y == 0) {
                    core.mediaStore.fetchBorderImage(worldId, x + 1, button);
                    // Border tiles are drawn half transparent (127 of 255) and get no click
                    // handling.
                    button.setAlpha(127);
                } else if (y == tiles - 1) {
                    core.mediaStore.fetchBorderImage(worldId, 3 * tiles - 2 - x, button);
                    button.setAlpha(127);
                } else if (x == 0) {
                    core.mediaStore.fetchBorderImage(worldId, 4 * tiles - 3 - y, button);
                    button.setAlpha(127);
                } else if (x == tiles - 1) {
                    core.mediaStore.fetchBorderImage(worldId, tiles + y, button);
                    button.setAlpha(127);
                } else {
                    // Each interior tile's land id is a single bit, counted row by row across the
                    // interior. With perSide 4, the tile at x=2, y=3 is bit (2*4)+1 = 9, so the id
                    // is 512. Since a long has 64 bits, only up to 64 interior tiles get distinct
                    // ids.
                    final long landIdx = 1L << ((y - 1) * perSide + (x - 1));
                    final Land land = world.getLandSlot(landIdx);

                    if (land.isUncovered()) {
                        button.setAlpha(255);

                        final Building building = land.getBuilding();
                        if (building != null) {
                            // The land background and then the building image are loaded onto the
                            // same view.
                            core.mediaStore.fetchLandBackgroundImage(worldId, landIdx, false, button);
                            core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, button);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The fragment is kept in a field so that onUpgradeBuilding
                                    // can dismiss it after a successful upgrade.
                                    kingdomBuildingInfoFragment = KingdomBuildingInfoFragment.newOwnBuilding(world.getId(), landIdx);
                                    kingdomBuildingInfoFragment.show(getSupportFragmentManager(), KingdomBuildingInfoFragment.class.getName());
                                }
                            });

                            // Returns false so the click still fires; it only records where a drag
                            // starting on this tile begins.
                            button.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    mx = event.getRawX();
                                    my = event.getRawY();

                                    return false;
                                }
                            });
                        } else {
                            core.mediaStore.fetchLandBackgroundImage(worldId, landIdx, false, button);
                            // Clears any building image left on this reused view from an earlier
                            // redraw.
                            button.setImageDrawable(null);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    Intent intent = ActivityUtils.appIntent(KingdomBuyBuildingCommonActivity.class);
                                    intent.putExtra("world",world.getId());
                                    // The buy-building screen needs the world and this tile's
                                    // bit-mask land id.
                                    intent.putExtra("land_id",landIdx);
                                    startActivityForResult(intent, 1);
                                }
                            });

                            button.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    mx = event.getRawX();
                                    my = event.getRawY();

                                    return false;
                                }
                            });
                        }
                    } else {
                        button.setAlpha(127);
                        // Covered land is drawn half transparent and its background is cleared, so
                        // a previous background on the reused view does not show through.
                        core.mediaStore.fetchLandImage(worldId, landIdx, true, button);
                        button.setBackgroundDrawable(null);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (landExploreDialog != null && landExploreDialog.isShowing()) return;

                                landExploreDialog = ActivityUtils.showConfirmationDialog(KingdomActivity.this,
                                    ActivityUtils.tr(R.string.kingdom_explore_confirm, TunaUtility.formatDecimal(world.getNextLandCost())),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Buying the land goes through the purchase manager;
                                            // the callback's progress text is shown while the
                                            // request runs.
                                            core.purchaseManager.buyLand(world.getId(), landIdx, new BaseActivity.ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_exploring)) {
                                                @Override
                                                protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                                    // Cancels any earlier "explored" toast before
                                                    // showing a new one, so repeated purchases do not
                                                    // queue up toasts; onStop cancels the latest one.
                                                    if (landExploredToast != null) {
                                                        landExploredToast.cancel();
                                                    }

                                                    landExploredToast = ActivityUtils.makeToast(KingdomActivity.this, R.string.kingdom_explored, Toast.LENGTH_LONG);
                                                    landExploredToast.show();

                                                    // A redraw turns the bought tile into uncovered
                                                    // empty land, and its click now leads to the
                                                    // buy-building screen.
                                                    updateMap();
                                                }
                                            });
                                    }
                                });
                            }
                        });

                        button.setOnTouchListener(new View.OnTouchListener() {
                            @Override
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

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.kingdom);

        setTitle(R.string.kingdom_title);

        // The saved world is capped at the number of worlds; for example, a stored 5 with 3 worlds
        // becomes 3.
        worldId = core.accountStore.getLastViewedWorld();
        if (worldId > core.accountStore.getProperty().getTotalWorlds()) {
            worldId = core.accountStore.getProperty().getTotalWorlds();
        }

        final VScroll vScroll = (VScroll) findViewById(R.id.kingdom_vscroll);
        final HScroll hScroll = (HScroll) findViewById(R.id.kingdom_hscroll);
        kingdomScroller = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                mx = event.getRawX();
                my = event.getRawY();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float newX = e2.getRawX();
                float newY = e2.getRawY();

                // Both scroll views get the full delta, taken as the old point minus the new one,
                // so the content follows the finger: a finger moving 30 px right gives a delta of
                // -30.
                vScroll.scrollBy((int) (mx - newX), (int) (my - newY));
                hScroll.scrollBy((int) (mx - newX), (int) (my - newY));

                mx = newX;
                my = newY;

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are negated for the same reason the scroll deltas are reversed.
                hScroll.fling(-(int) velocityX);
                vScroll.fling(-(int) velocityY);

                mx = e2.getRawX();
                my = e2.getRawY();

                return true;
            }
         });

        // Center the scroll bars on the first run.
        vScroll.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when sizes are known. The offset is half the
                // extra child size: a child 1200 px tall in an 800 px view scrolls to 400.
                if (vScroll != null && vScroll.getChildCount() > 0) {
                    vScroll.scrollTo(0, (vScroll.getChildAt(0).getHeight() - vScroll.getHeight()) / 2);
                }
            }
        });
        hScroll.post(new Runnable() {
            @Override
            public void run() {
                if (hScroll != null && hScroll.getChildCount() > 0) {
                    hScroll.scrollTo((hScroll.getChildAt(0).getWidth() - hScroll.getWidth()) / 2, 0);
                }
            }
        });

        findViewById(R.id.kingdom_return_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable when worldId is above 1, because the return button is hidden on
                // world 1. The new world is saved both in the account store and through the user
                // manager.
                --worldId;
                core.accountStore.setLastViewedWorld(worldId);
                core.userManager.setLastViewedWorld(worldId);

                final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(KingdomActivity.this, getString(R.string.kingdom_travelling));
                // The redraw runs 1000 ms later, behind a progress dialog that is hidden once the
                // new world is drawn.
                vScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMap();
                        ActivityUtils.hideProgressDialog(dialog);
                    }
                }, 1000);
            }
        });
        findViewById(R.id.kingdom_explore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable when the explore button is visible, which requires a higher world
                // to exist.
                ++worldId;
                core.accountStore.setLastViewedWorld(worldId);
                core.userManager.setLastViewedWorld(worldId);

                final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(KingdomActivity.this, getString(R.string.kingdom_travelling));
                vScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMap();
                        ActivityUtils.hideProgressDialog(dialog);
                    }
                }, 1000);
            }
        });

        // Draws the starting world after all handlers are in place.
        updateMap();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the runtime for a garbage collection each time the activity pauses; this is only a
        // request.
        System.gc();
    }

    @Override
    public void onRazeBuilding(int worldId, long id) {
        // The refund value is not used here; a successful sale simply redraws the map so the slot
        // shows as empty.
        core.purchaseManager.razeBuilding(worldId, id, new BaseActivity.ProgressCallback<Long>(ActivityUtils.tr(R.string.kingdom_selling)) {
            @Override
            protected void onResult(Long refund) throws RemoteClient.FriendlyException {
                updateMap();
            }
        });
    }

    @Override
    public void onStop() {
        // Cancelling here stops an "explored" toast from staying on screen after the kingdom is no
        // longer visible.
        if (landExploredToast != null) {
            Log.d("KingdomActivity", "onStop, toast cancelled");
            landExploredToast.cancel();
        }

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return kingdomScroller.onTouchEvent(event);
    }

    @Override
    public void onUpgradeBuilding(final int world, final long landId, final boolean useToken) {
        // Requires a building on that slot; the level sent to the server is its current level plus
        // one, so a level 3 building asks for level 4.
        int nextLevel = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding().getLevel() + 1;
        core.purchaseManager.upgradeBuilding(nextLevel, world, landId, useToken, new BaseActivity.ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_upgrading)) {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                // Keeps the base failure handling and adds a short toast on top of it.
                super.onFailure(error);
                ActivityUtils.makeToast(KingdomActivity.this, "Upgrade Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onResult(Void v) throws RemoteClient.FriendlyException {
                // On success, the info fragment showing the old level is closed before the map is
                // redrawn.
                if (kingdomBuildingInfoFragment != null) {
                    kingdomBuildingInfoFragment.dismiss();
                }
                updateMap();
            }
        });
    }
}
