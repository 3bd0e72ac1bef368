/*
 * Vertical scroller that ignores all touches, so it moves only when code scrolls it.
 */
package ata.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical half of a two-axis map scroller. It leaves touches to the activity, whose gesture
 * detector scrolls and flings it together with a {@link HScroll}.
 */
public class VScroll extends ScrollView {
    public VScroll(Context context) {
        super(context);
    }

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false from both touch methods means this view never takes a gesture from its
        // children or handles one itself; events go back up to its parent.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
