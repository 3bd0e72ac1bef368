package ata.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ata.core.R;

/**
 * Reveals the source image as a pie wedge that starts at 12 o'clock and grows clockwise by the
 * sweep angle; drawing happens into an offscreen bitmap that onDraw copies to the screen.
 */
public class SegmentImageView extends View {

    private Bitmap source;
    private Bitmap result;
    private Canvas resultCanvas;

    private Paint blackPaint;
    private Paint clearPaint;
    private Paint maskPaint;

    private RectF coveringOval;

    /**
     * Canvas angles start at 3 o'clock and increase clockwise, so -90 puts the wedge's start at
     * the top.
     */
    private final float START_ANGLE = -90;
    private float drawnSweepAngle = 0;
    private float sweepAngle = 0;

    public SegmentImageView(Context context) {
        super(context);
        init(context, null);
    }

    public SegmentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public SegmentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.BLACK);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Without an image_id attribute the resource id is 0, and source is then whatever
        // decodeResource returns for id 0.
        TypedArray attrArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentImageView, 0, 0);
        try {
            int resId = attrArray.getResourceId(R.styleable.SegmentImageView_image_id, 0);
            source = BitmapFactory.decodeResource(getResources(), resId);
        } finally {
            attrArray.recycle();
        }
    }

    private void update() {
        int width = getWidth();
        int height = getHeight();
        if(width > 0 && height > 0) {
            // If the current width or height is not already the same as our stored width or height, then
            // we have to create a new bitmap
            if(result == null || width != result.getWidth() || height != result.getHeight()) {
                if (result != null) {
                    result.recycle();
                }
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                resultCanvas = new Canvas(result);

                // create oval that covers the current view
                int centerX = width / 2;
                int centerY = height / 2;
                // we want the covering oval to have a radius of a circle that would be drawn to
                // the bottom right of the screen. This ensures that we cover the whole view no
                // matter what angle is currently being drawn to
                int radius = (int) Math.ceil(Math.sqrt(centerX * centerX + centerY * centerY));

                // Example: a 300x200 view gives center (150,100) and radius ceil(sqrt(32500)) =
                // 181, so every corner lies inside the oval.
                coveringOval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

                // reset drawnSweepAngle when we redraw the full thing
                drawnSweepAngle = 0;
            }


            // If we have more angle to draw, then draw the arc up to the new sweep angle
            if(sweepAngle > drawnSweepAngle) {
                // we need an arc starting at the top going clockwise by sweepAngle
                // the arc is kept inside the image bounds so the mask below covers all of it
                resultCanvas.save();
                resultCanvas.clipRect(0, 0, source.getWidth(), source.getHeight());
                resultCanvas.drawArc(coveringOval, START_ANGLE, sweepAngle, true, blackPaint);
                resultCanvas.restore();

                // we use SRC_IN to make only the non transparent parts of the filled arc show up
                // the arc is black with no transparency so here we just fill in the center
                resultCanvas.drawBitmap(source, 0, 0, maskPaint);
            }
            // if we already drew a larger angle, just arc over the current extra with clear paint
            else if(sweepAngle < drawnSweepAngle) {

                // Clears only the slice between the new and old angle: with sweep 90 and drawn
                // 180, this erases from 0 to 90 degrees on the canvas, which is 3 o'clock to 6
                // o'clock.
                resultCanvas.drawArc(coveringOval, START_ANGLE + sweepAngle, drawnSweepAngle - sweepAngle, true, clearPaint);
            }
            // Records what the bitmap now shows, so the next call only adds or erases the
            // difference.
            drawnSweepAngle = sweepAngle;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Assumes update has already built result; if onDraw runs before the view has a non-zero
        // size, result is null.
        canvas.drawBitmap(result, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the natural size of the source image plus padding, but the image itself is
        // drawn at (0,0) without any padding offset.
        int desiredWidth = getPaddingLeft() + (source != null ? source.getWidth() : 0) + getPaddingRight();
        int desiredHeight = getPaddingTop() + (source != null ? source.getHeight() : 0) + getPaddingBottom();

        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        update();
    }

    public void setImageRes(int drawableRes) {
        source = BitmapFactory.decodeResource(getResources(), drawableRes);
        // Drops the old bitmap so that update redraws from an empty canvas, and requestLayout lets
        // the new image size change the measured size.
        if(result != null) {
            result.recycle();
            result = null;
        }
        drawnSweepAngle = 0;
        update();
        requestLayout();
        invalidate();
    }

    /**
     * Angle in degrees, clockwise from the top. A smaller value erases part of the wedge, and a
     * larger one redraws it up to the new angle.
     */
    public void setSweepAngle(float angle) {
        sweepAngle = angle;
        update();
        invalidate();
    }
}
