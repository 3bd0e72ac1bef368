/*
 * Overlays a view with star images that flash one at a time at random points inside an ellipse,
 * driven by a repeating timer. init builds a fixed pool of hidden star ImageViews and sizes them
 * from the screen. setSparkling starts or stops a Handler loop that reposts itself every rate
 * milliseconds. Early ticks only wait until the layout has been measured, then fix the ellipse
 * radii and centring offsets once. Each later tick moves the next pooled star to a random point,
 * starts the sparkle animation on it, and advances round-robin through the pool.
 */
package ata.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.squid.kaw.R;

import java.util.Random;

// A layout that plays a sparkle animation on top of any view
public class SparkleLayout extends FrameLayout {
    /**
     * Size of the star pool; a star is only reused after every other star has had a turn.
     */
    public static final int CONCURRENT_SPARKLES = 5;
    public static final int SPARKLE_FADE_DURATION = 100;
    public static final int SPARKLE_HIGHLIGHT_DURATION = 500;

    /**
     * Delay in milliseconds between ticks. At 140 ms with a pool of 5, each star is restarted
     * every 700 ms.
     */
    int rate = 140;

    private ImageView[] sparkleImageViews;
    /**
     * Index of the pool star placed on the next tick; wraps back to 0 after the last one.
     */
    private int currentSparkleId = 0;
    boolean isSparkling;
    int sparkleImageSize;
    private Random random = new Random();
    private Handler animationHandler;

    /**
     * Stays false until a tick sees a non-zero measured size; until then ticks only poll and place
     * no star.
     */
    private boolean layoutParamLoaded = false;
    /**
     * The ellipse half-axes and the top-left offset that centres a star are computed once from the
     * measured size and never updated on later resizes.
     */
    private int radiusX = 0;
    private int radiusY = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * The parent must be a FrameLayout and the view's params FrameLayout.LayoutParams, or the
     * casts throw ClassCastException. The overlay reuses the target's layout params so it covers
     * the same area, and it is added last so it draws above the target.
     */
    public static void addSparkleForView(Context context, View toSparkle) {
        FrameLayout parent = (FrameLayout) toSparkle.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toSparkle.getLayoutParams();
        SparkleLayout sparkle = new SparkleLayout(context);
        sparkle.setLayoutParams(params);
        sparkle.setSparkling(true);
        parent.addView(sparkle);
    }

    public SparkleLayout(Context context) {
        super(context);
        init();
    }

    public SparkleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SparkleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor. Each pool view gets its own drawable and starts INVISIBLE. Star
     * size is a twentieth of the screen's shorter side, so a 1080x1920 display gives 54 px stars.
     */
    public void init() {
        sparkleImageViews = new ImageView[CONCURRENT_SPARKLES];
        for (int i = 0; i < CONCURRENT_SPARKLES; i++) {
            sparkleImageViews[i] = new ImageView(getContext());
            sparkleImageViews[i].setImageDrawable(getResources().getDrawable(R.drawable.sparkle_star));
            sparkleImageViews[i].setVisibility(View.INVISIBLE);
            addView(sparkleImageViews[i]);
        }

        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        int smallSide = Math.min(height, width);

        sparkleImageSize = smallSide / 20;
    }

    /**
     * Passing true restarts the tick loop; passing false cancels any pending tick. The stored flag
     * is not checked by the loop itself.
     */
    public void setSparkling(boolean isSparkling) {
        this.isSparkling = isSparkling;
        if (isSparkling) {
            setupSparkleAnimation();
        } else {
            cleanupSparkleAnimation();
        }
    }

    /**
     * Passing null drops every pending runnable on this handler, which ends the loop, because each
     * tick schedules the next one.
     */
    private void cleanupSparkleAnimation() {
        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setupSparkleAnimation() {
        // Cancel any earlier loop first, so calling setSparkling(true) twice never runs two loops
        // side by side.
        cleanupSparkleAnimation();

        // A Handler built without a Looper binds to the calling thread, so this must be called on
        // a thread that has one.
        animationHandler = new Handler();

        animationHandler.postDelayed(new Runnable() {
            public void run() {
                if (!layoutParamLoaded) {
                    if (getMeasuredHeight() != 0 && getMeasuredWidth() != 0) {
                        // Example: a 200x100 layout with 54 px stars gives radiusX 70, radiusY 45,
                        // offsetX 73 and offsetY 23.
                        radiusX = (int) (getMeasuredWidth() * .35);
                        radiusY = (int) (getMeasuredHeight() * .45);
                        offsetX = (int) ((getMeasuredWidth() - sparkleImageSize) * .5);
                        offsetY = (int) ((getMeasuredHeight() - sparkleImageSize) * .5);
                        layoutParamLoaded = true;
                        for (ImageView imageView : sparkleImageViews) {
                            imageView.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                            // Zero size keeps the now-VISIBLE stars from showing until a tick
                            // gives each one its real size.
                            params.width = 0;
                            params.height = 0;
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            imageView.setLayoutParams(params);
                            // Raises each star above any children added to this layout after init.
                            imageView.bringToFront();
                        }
                    }
                } else {
                    // The angle is uniform over about one full turn, and the radius factor is
                    // uniform in [0,1), so points fall anywhere inside the ellipse.
                    float angle = random.nextFloat() * 3.14f * 2;
                    float factorOfRadius = random.nextFloat();

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sparkleImageViews[currentSparkleId].getLayoutParams();

                    // The sine is negated because screen y grows downward. Example: angle 0 with
                    // factor 0.5 in the 200x100 case gives left 35+73=108 and top 23.
                    params.leftMargin = (int) (Math.cos(angle) * factorOfRadius * radiusX + offsetX);
                    params.topMargin = (int) (-Math.sin(angle) * factorOfRadius * radiusY + offsetY);

                    int measuredWidth = getLayoutParams().width;
                    int measuredHeight = getLayoutParams().height;

                    params.width = sparkleImageSize;
                    params.height = sparkleImageSize;

                    params.gravity = Gravity.TOP | Gravity.LEFT;

                    sparkleImageViews[currentSparkleId].setLayoutParams(params);

                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.sparkle);
                    sparkleImageViews[currentSparkleId].startAnimation(animation);

                    // Advance round-robin so the next tick takes the star that was placed longest
                    // ago.
                    currentSparkleId++;
                    if (currentSparkleId >= CONCURRENT_SPARKLES) {
                        currentSparkleId = 0;
                    }
                }

                // Reschedules through the animation handler, so the loop continues after each tick.
                animationHandler.postDelayed(this, rate);
            }
        }, rate);
    }
}
