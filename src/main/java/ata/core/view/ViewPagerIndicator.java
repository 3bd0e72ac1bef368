/*
 * Draws a horizontal row of page dots, one per page, using the checked drawable for the active
 * page and the unchecked drawable for the rest. Dot size comes from the unchecked drawable's
 * intrinsic height, and spacing comes from a dimension resource, both read once in init. Dot
 * centres are cached by resolveCentres whenever the size or page count changes, and onDraw only
 * reads that cache. The suggested minimum sizes feed onMeasure, so the requested width grows with
 * the page count.
 */
package ata.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.core.R;

import java.util.Arrays;

public class ViewPagerIndicator extends View {
    private static final String TAG = ViewPagerIndicator.class.getSimpleName();

    /**
     * Both drawables get the same bounds in onDraw, so the checked dot is drawn at the unchecked
     * dot's size.
     */
    private Drawable uncheckedDrawable, checkedDrawable;
    /**
     * These hold the last size passed to onSizeChanged, and resolveCentres reads them; before the
     * first layout they are zero.
     */
    private int width, height;
    private int yCenter;
    private int[] xCenters;
    private int radius;
    /**
     * This is the centre-to-centre spacing between neighbouring dots in pixels, not the gap
     * between their edges.
     */
    private int distance;

    private int activePage;
    private int count;

    public ViewPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        uncheckedDrawable = loadDrawable(context, R.drawable.page_indicator_unchecked);
        checkedDrawable = loadDrawable(context, R.drawable.page_indicator_checked);

        // The radius is half the unchecked drawable's intrinsic height and is used for both width
        // and height, so the dots are laid out as squares.
        radius = uncheckedDrawable.getIntrinsicHeight() / 2;
        distance = (int) context.getResources().getDimension(R.dimen.distance_between_page_indicators);
        Log.d(TAG, "Init\nRadius: " + radius + "\nDistance: " + distance);
    }

    private static Drawable loadDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT > 21) {
            return context.getDrawable(id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    private void resolveCentres() {
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();

        // Y center is in the center of the view
        yCenter = getPaddingTop() + innerHeight / 2;

        // X of the first circle, centred as a group. Next ones are determined by their index
        int firstX = (int) (getPaddingLeft() + innerWidth / 2 - (count - 1F) / 2 * distance);

        xCenters = new int[count];
        for (int i = 0; i < count; i++) {
            xCenters[i] = firstX + i * distance;
        }
        Log.d(TAG, "Y: " + yCenter);
        Log.d(TAG, "Xs: " + Arrays.toString(xCenters));
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return distance;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Zero pages still reserve the width of one slot, so the view never asks for zero width.
        return Math.max(count, 1) * distance;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "Draw\nCount: " + count + "\nActive: " + activePage);
        // If activePage is outside 0..count-1, no index matches it, and every dot is drawn
        // unchecked.
        for (int i = 0; i < count; i++) {
            Drawable d = i == activePage ? checkedDrawable : uncheckedDrawable;
            d.setBounds(xCenters[i] - radius,
                    yCenter - radius,
                    xCenters[i] + radius,
                    yCenter + radius);
            d.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getSuggestedMinimumWidth() + getPaddingRight();
        int desiredHeight = getPaddingTop() + getSuggestedMinimumHeight() + getPaddingBottom();

        // resolveSize keeps the desired size unless the parent's spec forces an exact size or a
        // smaller maximum.
        int width = View.resolveSize(desiredWidth, widthMeasureSpec);
        int height = View.resolveSize(desiredHeight, heightMeasureSpec);

        Log.d(TAG, "onMeasure\nDesired size: " + desiredWidth + " x " + desiredHeight
                + "\nSize: " + width + " x " + height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        Log.d(TAG, "Size changed: " + width + " x " + height + "(old size: " + oldw + "x" + oldh + ")");
        this.width = width;
        this.height = height;

        resolveCentres();
    }

    /**
     * Only the highlighted dot changes here; the centres stay cached.
     */
    public void setActivePage(int page) {
        activePage = page;
        invalidate();
        requestLayout();
    }

    public void setPageCount(int count) {
        this.count = count;
        // The centres are rebuilt right away so that xCenters has one entry per page before the
        // next onDraw. requestLayout is needed because the desired width depends on count.
        resolveCentres();
        invalidate();
        requestLayout();
    }
}
