/*
 * Shrinks the text one pixel at a time on every layout, measuring the whole string with a copy of
 * the view's paint, and applies the result only when it differs.
 */
package ata.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text view whose text shrinks, down to a third of its size, until it fits the width.
 */
public class AutoResizeTextView extends TextView {
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the attributes at construction is the ceiling; each layout starts from it,
        // so the text grows back when it gets shorter.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // From 30px the floor is 10px: text still too wide at 11px stops at 10px.
        while (size > maxTextSize / 3 && paint.measureText(getText().toString()) > width) {
            size--;
            paint.setTextSize(size);
        }
        // Setting the size requests another layout; that pass reaches the same size and leaves it,
        // ending the cycle.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
