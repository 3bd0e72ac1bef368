/*
 * Runs the tutorial's kingdom-map steps. The player explores and builds on one highlighted tile,
 * then on a second one, and after the second build is sent on to AttackActivity. A 7x7 grid of
 * tagged ImageViews is restyled by updateMapStepTwo or updateMapStepFour, chosen by currentStep,
 * which survives recreation through the saved-instance bundle. Tapping the highlighted tile first
 * explores it, then a second tap opens BuildMilitaryActivity for a result, and onActivityResult
 * advances the step or launches the attack screen. A gesture detector pans two nested scroll views
 * together, while two handler tasks pulse a fingerprint hint until onPause removes them.
 */
package ata.squid.kaw.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.view.HScroll;
import ata.core.view.VScroll;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

public class BuildActivity extends TutorialActivity {
    /**
     * Title and description shown once the first building is placed and the map is drawn in step
     * four.
     */
    private static final String stepFourTitle = "Step 4: Explore the land to the left.";
    private static final String stepFourDescription = "Let's construct more buildings! Scroll to the left and explore the dark land to the " +
                                                    "left of your town hall.";
    private static final String stepFiveTitle = "Step 5: Tap again on the explored land.";
    private static final String stepFiveDescription = "In addition to your army, you will make use of spies and thieves produced " +
                                                    "at the Guild. Tap the newly explored land to build a Guild.";
    /**
     * Request codes for startActivityForResult, also sent as the "request_code" extra.
     * BuildMilitaryActivity shows the military list for 0 and the spy list for any other value.
     */
    public static final int STEP_FOUR = 0;
    public static final int STEP_SEVEN = 1;

    /**
     * Saved and restored by ordinal, so reordering these constants would change which step a
     * restored activity resumes at.
     */
    enum Step {
        TWO, FOUR, 
    };

    /**
     * Milliseconds for each half of the hint pulse: a fade in and a fade out together take 1000
     * ms.
     */
    private static final int FINGERPRINT_PULSE = 500;
    private static final String stepTwoTitle = "Step 2: Tap on the explored land.";
    private static final String stepTwoDescription = "The land is now explored! Explored land can be built upon and is no longer dark. " +
                                                    "Tap again on the explored land to construct a building that trains soldiers";

    /**
     * Shared by the two pulse tasks; each update method replaces it with a new drawable on that
     * step's target tile.
     */
    private TransitionDrawable transition;
    /**
     * Last raw touch position. onScroll measures its pan delta from here, so it must be refreshed
     * whenever a touch starts or a fling ends.
     */
    private float mx,my;
    private GestureDetector kingdomScroller;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Id of the building chosen in the first build; stays 2 unless the step-four result supplies
     * one.
     */
    private int buildingIdOne = 2;
    private Step currentStep = Step.TWO;

    // The two tasks keep re-posting each other so the fingerprint hint pulses
    Runnable transitionTask = new Runnable() {
        @Override
        public void run() {
            // Fades to the second layer, then schedules the reverse fade after the same delay so
            // the two tasks alternate indefinitely.
            transition.startTransition(FINGERPRINT_PULSE);
            handler.postDelayed(reverseTransitionTask, FINGERPRINT_PULSE);
        }
    };
    Runnable reverseTransitionTask = new Runnable() {
        @Override
        public void run() {
            transition.reverseTransition(FINGERPRINT_PULSE);
            handler.postDelayed(transitionTask, FINGERPRINT_PULSE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set; that only happens later, in onLogin.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(savedInstanceState != null) {
            // Restores the step by ordinal, defaulting to TWO when the bundle lacks "step".
            currentStep = Step.values()[savedInstanceState.getInt("step", Step.TWO.ordinal())];
        }
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentView(R.layout.tutorial_build);
        final VScroll vScroll = (VScroll) findViewById(R.id.kingdom_vscroll);
        final HScroll hScroll = (HScroll) findViewById(R.id.kingdom_hscroll);

        // Pans both scroll views with the same delta, worked out from the stored last point rather
        // than from distanceX/distanceY.
        kingdomScroller = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mx = e.getRawX();
                my = e.getRawY();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float curX = e2.getRawX(),
                      curY = e2.getRawY();
                // Example: with mx = 300 and the finger now at x = 250, both views scroll by +50,
                // so the content follows the finger left.
                vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
                hScroll.scrollBy((int) (mx - curX), (int) (my - curY));

                mx = curX;
                my = curY;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Velocities are negated so the fling continues in the direction the finger moved.
                hScroll.fling(-(int)velocityX);
                vScroll.fling(-(int)velocityY);

                mx = end.getRawX();
                my = end.getRawY();

                return true;
            }


        });

        // Posted so it runs after layout, when sizes are known; it centres the map, e.g. child
        // height 2000 and view height 800 gives scrollTo(0, 600).
        vScroll.post(new Runnable() {
            @Override
            public void run() {
                if(vScroll.getChildAt(0) != null)
                vScroll.scrollTo(0, (vScroll.getChildAt(0).getHeight() - vScroll.getHeight()) / 2);
            }
        });

        hScroll.post(new Runnable() {
            @Override
            public void run() {
                // Same centring horizontally, skipped if the scroll view has no child yet.
                if(hScroll.getChildAt(0) != null)
                hScroll.scrollTo((hScroll.getChildAt(0).getWidth() - hScroll.getWidth()) / 2, 0);
            }
        });


        // Draws the map for whichever step is current, including one restored from saved state.
        switch (currentStep) {
            case TWO:
                updateMapStepTwo();
                break;
            case FOUR:
                updateMapStepFour();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the first build: record the metric, move to step four and keep the chosen building
        // id (2 if the result lacks one).
        if (requestCode == STEP_FOUR && resultCode == Activity.RESULT_OK) {
            SquidApplication.sharedApplication.metricsManager.pingTutorial(getResources().getString(R.string.tutorial_build_military));
            currentStep = Step.FOUR;
            buildingIdOne = data.getIntExtra("building_id", 2);
        } else if (requestCode == STEP_SEVEN && resultCode == Activity.RESULT_OK) {
            // After the second build: launch the attack screen with both building ids (5 is the
            // default for the second) and this activity's own item_id extra (default 2).
            SquidApplication.sharedApplication.metricsManager.pingTutorial(getResources().getString(R.string.tutorial_build_spy));
            Intent i = new Intent(BuildActivity.this, AttackActivity.class);
            i.putExtra("building_id1", buildingIdOne);
            i.putExtra("building_id2", data.getIntExtra("building_id", 5));
            i.putExtra("item_id1", getIntent().getIntExtra("item_id", 2));

            startActivity(i);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as the ordinal that onCreate reads back.
        outState.putInt("step", currentStep.ordinal());
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches that reach the activity are all handed to the gesture detector for panning.
        return kingdomScroller.onTouchEvent(me);
    }

    /**
     * Step two: rows are looked up by generated id names kingdom_row_0 to kingdom_row_6, each
     * holding seven tiles identified by their tags.
     */
    private void updateMapStepTwo() {
        for(int i = 0; i < 7; i++) {
            TableRow row = (TableRow) findViewById(getResources().getIdentifier("kingdom_row_" + i, "id", getPackageName()));

            for(int j = 0; j < 7; j++) {
                final ImageView img = (ImageView) row.getVirtualChildAt(j);

                // The 8192 tile is this step's target: it gets the pulsing fingerprint overlay on
                // an unexplored background and the two-stage explore/build listener.
                if (img.getTag().equals("build_c_8192")) {
                    Drawable fore = getResources().getDrawable(R.drawable.fingerprint_transparent);
                    Drawable back = getResources().getDrawable(R.drawable.fingerprint);
                    transition = new TransitionDrawable(new Drawable[] {fore, back});
                    transition.setCrossFadeEnabled(true);
                    img.setImageDrawable(transition);
                    img.setBackgroundResource(R.drawable.world01_nc_8192);

                    handler.post(transitionTask);

                    img.setOnClickListener(discoverLandOnClick(img, R.drawable.world01_nc_8192, STEP_FOUR,
                                                 stepTwoTitle, 
                                                 stepTwoDescription));
                }

                // The 4096 tile shows the existing building. Every other tile, the target
                // included, is dimmed to alpha 127 until explored.
                if (img.getTag().equals("build_c_4096")) {
                    img.setBackgroundResource(R.drawable.world01_c_4096);
                    img.setImageResource(R.drawable.id1lvl1);
                } else {
                    img.setAlpha(127);
                }

                // Records where a touch on a tile starts so the next scroll delta is measured from
                // there; returning false leaves the event for the tile's click listener.
                img.setOnTouchListener(new View.OnTouchListener() {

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

    /**
     * Step four: same grid walk, but the target moves to the 2048 tile and the 8192 tile now shows
     * the building built in step two.
     */
    private void updateMapStepFour() {
        ((TextView) findViewById(R.id.tutorial_build_title)).setText(stepFourTitle);
        ((TextView) findViewById(R.id.tutorial_build_description)).setText(stepFourDescription);
        for(int i = 0; i < 7; i++) {
            TableRow row = (TableRow) findViewById(getResources().getIdentifier("kingdom_row_" + i, "id", getPackageName()));

            for(int j = 0; j < 7; j++) {
                final ImageView img = (ImageView) row.getVirtualChildAt(j);

                if (img.getTag().equals("build_c_2048")) {
                    Drawable fore = getResources().getDrawable(R.drawable.fingerprint_transparent);
                    Drawable back = getResources().getDrawable(R.drawable.fingerprint);
                    transition = new TransitionDrawable(new Drawable[] {fore, back});
                    transition.setCrossFadeEnabled(true);
                    img.setImageDrawable(transition);
                    img.setBackgroundResource(R.drawable.world01_nc_2048);

                    handler.post(transitionTask);

                    img.setOnClickListener(discoverLandOnClick(img, R.drawable.world01_nc_2048, STEP_SEVEN, 
                                                 stepFiveTitle, 
                                                 stepFiveDescription));
                }

                
                if (img.getTag().equals("build_c_4096")) {
                    img.setBackgroundResource(R.drawable.world01_c_4096);
                    img.setImageResource(R.drawable.id1lvl1);
                } else if(img.getTag().equals("build_c_8192")) {
                    img.setBackgroundResource(R.drawable.world01_c_8192);
                    // The image is looked up by name, e.g. buildingIdOne = 3 resolves drawable
                    // "id3lvl1".
                    img.setImageResource(getResources().getIdentifier("id" + buildingIdOne + "lvl1", "drawable", "ata.squid.kaw"));
                } else {
                    img.setAlpha(127);

                }

                img.setOnTouchListener(new View.OnTouchListener() {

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

    /**
     * Returns a two-stage listener. The first tap explores the tile: metric, full opacity, new
     * background and the next step's text. The second tap opens BuildMilitaryActivity, using the
     * step both as request code and as extra.
     */
    private View.OnClickListener discoverLandOnClick(final ImageView img, final int bg, final int step,
                                                        final String title, final String description) {        
        return new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                // The step code selects which exploration metric is recorded.
                if (step == STEP_FOUR) {  
                    metricsManager.pingTutorial(getResources().getString(R.string.tutorial_explore_right));
                } else {
                    metricsManager.pingTutorial(getResources().getString(R.string.tutorial_explore_left));
                }
                img.setAlpha(255);
                img.setBackgroundResource(bg);

                ((TextView) findViewById(R.id.tutorial_build_title)).setText(title);
                ((TextView) findViewById(R.id.tutorial_build_description)).setText(description);
                    
                // Replacing the listener makes later taps open the build screen instead of
                // exploring again.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(BuildActivity.this, BuildMilitaryActivity.class);
                        i.putExtra("request_code", step);
                        startActivityForResult(i, step);
                    }
                });
                ActivityUtils.makeToast(BuildActivity.this, "You have successfully explored the land!", Toast.LENGTH_SHORT).show();
            }
        }; 
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both tasks are removed because either one may be the pending callback when the activity
        // pauses.
        handler.removeCallbacks(transitionTask);
        handler.removeCallbacks(reverseTransitionTask);
    }
}
