/*
 * Forwards touches on this layout to a target view named by a styled attribute, scaling the
 * coordinates to the target's size.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ata.squid.common.R;

/**
 * 
 * Passes touch events to another view in the same hierarchy
 *
 */
public class RemoteButtonArea extends FrameLayout {
    
    public RemoteButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteButtonArea);
        // Index 0 of the RemoteButtonArea styleable holds the target id; 0 when the attribute is
        // absent.
        final int targetID = a.getResourceId(0, 0);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // findViewById on a view searches only this view and its descendants, so the
                // target must sit inside this layout.
                View remote = findViewById(targetID);
                // Returning false when there is no visible target leaves the event unconsumed.
                if (remote == null || remote.getVisibility() == View.INVISIBLE
                        || remote.getVisibility() == View.GONE) {
                    return false;
                }
                
                // Scales by the size ratio; a touch at x 50 on a 200-wide area becomes x 25 on a
                // 100-wide target.
                event.setLocation(event.getX() * remote.getWidth() / getWidth(), event.getY() * remote.getHeight() / getHeight());
                
                remote.onTouchEvent(event);
                return true;
            }
        });
    }
}
