/*
 * Stateless touch listener shared through the single INSTANCE. Because onTouch returns true, a
 * view using it never passes the touch on to its own onTouchEvent.
 */
package ata.squid.common.widget;

import android.view.MotionEvent;
import android.view.View;

public final class ItemDetailsCommonDialogTouchListener implements View.OnTouchListener{
    public static final ItemDetailsCommonDialogTouchListener INSTANCE = new ItemDetailsCommonDialogTouchListener();

    private ItemDetailsCommonDialogTouchListener() {}

    /**
     * Consumes every touch.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
