/*
 * Shows its image scaled uniformly until it covers the whole view, anchored at the top-left
 * corner, so any overflow is cropped at the right or bottom edge instead of being centered.
 */
package ata.common;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import ata.core.view.AttemptLoadImageView;

public class CropStartImageView extends AttemptLoadImageView {
    public CropStartImageView(Context context) {
        super(context);
        setup();
    }

    public CropStartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CropStartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Without a drawable there are no intrinsic dimensions to scale from.
        if (getDrawable() == null) return super.setFrame(l, t, r, b);
        Matrix m = getImageMatrix();
        float sx = (r - l) / (float) getDrawable().getIntrinsicWidth();
        float sy = (b - t) / (float) getDrawable().getIntrinsicHeight();
        // The larger factor makes the image cover both dimensions. Example: a 200x100 view with a
        // 100x100 image gives factors 2 and 1, so the image is scaled to 200x200 and its bottom
        // half is cut off.
        float s = Math.max(sx, sy);
        m.setScale(s, s, 0, 0);
        setImageMatrix(m);
        return super.setFrame(l, t, r, b);
    }
}
