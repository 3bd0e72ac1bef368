// Stand-in for the stfalcon MultiImageView: an ImageView that draws the images added to it side by side.
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends ImageView {
    private final List<Bitmap> images = new ArrayList<>();
    private final Rect slot = new Rect();

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addImage(Bitmap bitmap) {
        if (bitmap != null) {
            images.add(bitmap);
            invalidate();
        }
    }

    /**
     * Draws all the images in one row and clips none, where the library lays out at most four in a
     * grid and can shape them as a circle or rectangle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (images.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Each image gets an equal share of the width, scaled to fit its share and centred in it.
        float slotWidth = (float) getWidth() / images.size();
        for (int i = 0; i < images.size(); i++) {
            Bitmap image = images.get(i);
            float scale = Math.min(slotWidth / image.getWidth(), (float) getHeight() / image.getHeight());
            int width = (int) (image.getWidth() * scale);
            int height = (int) (image.getHeight() * scale);
            int left = (int) (slotWidth * i + (slotWidth - width) / 2);
            int top = (getHeight() - height) / 2;
            slot.set(left, top, left + width, top + height);
            canvas.drawBitmap(image, null, slot, null);
        }
    }
}
