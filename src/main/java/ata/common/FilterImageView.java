/*
 * An image view that lets a caller draw on top of the finished image, by passing the same canvas
 * to a callback after the normal image drawing.
 */
package ata.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FilterImageView extends ImageView {
    public interface OnImageDraw {
        void onImageDraw(Canvas c);
    }

    private OnImageDraw onImageDrawListener = null;

    public FilterImageView(Context context) {
        super(context);
        setup();
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // The listener runs after the image has been drawn, so anything it draws lies on top. With
        // no listener, only the plain image is drawn.
        if (onImageDrawListener != null) {
            onImageDrawListener.onImageDraw(c);
        }
    }

    public void setOnImageDraw(OnImageDraw onImageDrawListener) {
        this.onImageDrawListener = onImageDrawListener;
    }

    /**
     * Software layer rendering and the drawing cache apply to every instance; subclasses that
     * override setup must call this to keep them.
     */
    protected void setup() {
        setDrawingCacheEnabled(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
