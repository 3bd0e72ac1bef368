/*
 * Guards image loading from resources against running out of memory.
 */
package ata.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ata.core.util.DebugLog;

/**
 * An ImageView that only attempts to load its image: a resource too large for the memory left is
 * not shown, instead of ending the app.
 */
public class AttemptLoadImageView extends ImageView {
    private static final String TAG = AttemptLoadImageView.class.getSimpleName();

    public AttemptLoadImageView(Context context) {
        super(context);
    }

    public AttemptLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttemptLoadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        try {
            super.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            DebugLog.e(TAG, "Not enough memory to load the image", e);
            // Clearing the drawable leaves the view empty instead of showing the image that was
            // set before.
            setImageDrawable(null);
        }
    }
}
