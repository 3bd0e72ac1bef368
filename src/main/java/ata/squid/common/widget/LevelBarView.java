/*
 * Draws a horizontal row of level icons, one per possible level, with those beyond the current
 * level dimmed.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.squid.common.R;

public class LevelBarView extends LinearLayout {
    /**
     * Alpha out of 255, so unreached levels draw at about a quarter opacity.
     */
    private static int GRAYED_OUT = 63;
    
    public LevelBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
    
    public void setLevel(int currentLevel, int maxLevel) {
        // Clears old icons so repeated calls do not stack up; for example setLevel(2, 5) yields
        // five icons, the last three dimmed.
        removeAllViewsInLayout();
        for (int i = 0; i < maxLevel; i++) {
            ImageView level = new ImageView(getContext());
            level.setImageResource(R.drawable.level);
            
            if (i >= currentLevel) {
                level.setAlpha(GRAYED_OUT);
            }
            
            addView(level);
        }
    }
}
