// Stand-in for the better_text MagicTextView: a TextView that draws a stroke and outer shadows under its text, in the font its layout names.
package com.qwerjk.better_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicTextView extends TextView {
    // Layout attributes of the app's MagicTextView styleable, looked up by name.
    private static final String[] ATTRS = {"strokeWidth", "strokeColor", "outerShadowRadius", "outerShadowDx", "outerShadowDy", "outerShadowColor", "fontName"};
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private final List<Shadow> outerShadows = new ArrayList<>();
    private float strokeWidth;
    private int strokeColor;

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        int[] ids = new int[ATTRS.length];
        for (int i = 0; i < ATTRS.length; i++) {
            ids[i] = getResources().getIdentifier(ATTRS[i], "attr", getContext().getPackageName());
        }
        // obtainStyledAttributes expects the ids in ascending order, as in a generated styleable
        // array, and returns the values in that order, so index maps each name to its slot in the
        // TypedArray.
        int[] sorted = ids.clone();
        Arrays.sort(sorted);
        int[] index = new int[ATTRS.length];
        for (int i = 0; i < ATTRS.length; i++) {
            index[i] = Arrays.binarySearch(sorted, ids[i]);
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, sorted);
        try {
            strokeWidth = a.getDimension(index[0], 0);
            strokeColor = a.getColor(index[1], Color.BLACK);
            // Only one outer shadow comes from the layout, and only when its colour is set; the
            // library also reads inner shadows, a foreground and stroke join settings, all of
            // which this stub ignores.
            if (a.hasValue(index[5])) {
                addOuterShadow(a.getDimension(index[2], 0), a.getDimension(index[3], 0), a.getDimension(index[4], 0), a.getColor(index[5], Color.BLACK));
            }
            String typefaceName = a.getString(index[6]);
            if (typefaceName != null) {
                synchronized (typefaces) {
                    if (!typefaces.containsKey(typefaceName)) {
                        typefaces.put(typefaceName, Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typefaceName + ".ttf"));
                    }
                }
                setTypeface(typefaces.get(typefaceName));
            }
        } finally {
            a.recycle();
        }
    }

    public void addOuterShadow(float radius, float dx, float dy, int color) {
        outerShadows.add(new Shadow(radius, dx, dy, color));
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && (strokeWidth > 0 || !outerShadows.isEmpty())) {
            TextPaint paint = getPaint();
            canvas.save();
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            paint.setColor(getCurrentTextColor());
            for (Shadow shadow : outerShadows) {
                paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
                layout.draw(canvas);
            }
            paint.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), getShadowColor());
            if (strokeWidth > 0) {
                // Drawn under the fill, so the stroke shows as an outline around each letter.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(strokeColor);
                layout.draw(canvas);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    private static class Shadow {
        final float radius, dx, dy;
        final int color;

        Shadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }
}
