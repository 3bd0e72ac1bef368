/*
 * Extends ListView to follow an AmazingAdapter's paging: the adapter's flag and row count decide,
 * in updateFooters, which of the loading and empty views is attached as a footer. updateFooters
 * runs when the adapter is set and when either view is replaced. It also runs on every data change
 * through the registered observer, and when the adapter reports a paging change through its
 * listView link. The pinned header is drawn over the rows after they are drawn, set up by the
 * adapter for the first visible position.
 */
package ata.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list for an {@link AmazingAdapter}: while more pages may come it shows the loading view at its
 * end, when none may come and the list is empty it shows the empty view there; a pinned header
 * can be drawn over its top.
 */
public class AmazingListView extends ListView {
    private View loadingView;
    private View emptyView;
    private View pinnedHeaderView;
    private AmazingAdapter adapter;
    /**
     * Registered only with an AmazingAdapter; changes in other adapters do not move the footers.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFooters();
        }
    };

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The old adapter is detached both ways so it stops updating this list.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.listView = null;
        }
        // Any other adapter still works as a plain list, but counts as having no rows, so the
        // empty view is shown at its end.
        adapter = newAdapter instanceof AmazingAdapter ? (AmazingAdapter) newAdapter : null;
        super.setAdapter(newAdapter);
        if (adapter != null) {
            adapter.listView = this;
            adapter.registerDataSetObserver(observer);
        }
        updateFooters();
    }

    public AmazingAdapter getAmazingAdapter() {
        return adapter;
    }

    public void setLoadingView(View view) {
        setFooter(loadingView, false);
        loadingView = view;
        updateFooters();
    }

    /**
     * The empty view is shown inside the list, at its end.
     */
    @Override
    public void setEmptyView(View view) {
        // Removing the old view first keeps it from staying attached; super is never called, so
        // ListView's own empty view handling is not used.
        setFooter(emptyView, false);
        emptyView = view;
        updateFooters();
    }

    /**
     * Shows the empty view with the given text in its first TextView.
     */
    public void setEmptyView(View view, String text) {
        // findTextView searches depth-first in child order and may return a Button or other
        // TextView subclass; with none found the text is dropped but the view is still set.
        TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText(text);
        }
        setEmptyView(view);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;
        invalidate();
    }

    public void noMorePages() {
        if (adapter != null) {
            adapter.notifyNoMorePages();
        }
    }

    void updateFooters() {
        boolean loading = adapter != null && adapter.automaticNextPageLoading;
        setFooter(loadingView, loading);
        // Loading and empty views are never both shown: the empty view needs the loading flag off
        // and zero rows.
        setFooter(emptyView, !loading && (adapter == null || adapter.getCount() == 0));
    }

    private void setFooter(View view, boolean shown) {
        if (view == null) {
            return;
        }
        // Always removing first keeps a view from being added twice and moves a re-added view to
        // the end, after other footers; removeFooterView reports whether it was there.
        boolean isShown = removeFooterView(view);
        if (shown) {
            // Null data and isSelectable false keep the footer from being clicked or selected.
            addFooterView(view, null, false);
        } else if (isShown) {
            requestLayout();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first, so the header lies over them.
        super.dispatchDraw(canvas);
        if (pinnedHeaderView == null || adapter == null || adapter.getCount() == 0 || getChildCount() == 0) {
            return;
        }
        adapter.configurePinnedHeader(pinnedHeaderView, getFirstVisiblePosition(), 255);
        if (pinnedHeaderView.getVisibility() == VISIBLE) {
            // The header spans the full width, takes the height it needs up to the list's height,
            // and sits at the top edge.
            pinnedHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            pinnedHeaderView.layout(0, 0, getWidth(), pinnedHeaderView.getMeasuredHeight());
            drawChild(canvas, pinnedHeaderView, getDrawingTime());
        }
    }
}
