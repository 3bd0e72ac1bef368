/*
 * Recomputes the span count from the inner width before each layout.
 */
package ata.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns of the given width as the available width holds (at least one).
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    private final int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && columnWidth > 0) {
            // An inner width of 1000px with 300px columns gives 3 spans, and a width below one
            // column still gives 1; before the width is known, the previous count stays.
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
