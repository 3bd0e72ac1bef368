// Stand-in for the circleprogress DonutProgress: a ring with its progress drawn as an arc, and the percentage in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;
    private int max = 100;
    private boolean showText = true;
    private int startingDegree = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads none of the library's own layout attributes for colours, stroke widths or text size;
     * here the colours are fixed and the sizes come from the view's size in onDraw.
     */
    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // For a 200-pixel view the stroke is 20, the ring is inset by 10 and the text is 50;
        // progress 30 of 100 draws a 108° arc.
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        ring.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawOval(ring, ringPaint);
        ringPaint.setColor(Color.rgb(66, 145, 241));
        canvas.drawArc(ring, startingDegree, 360f * progress / max, false, ringPaint);
        if (showText) {
            textPaint.setTextSize(size / 4);
            canvas.drawText(progress * 100 / max + "%", size / 2, (size - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
        }
    }
}
