/*
 * A ListView that can swap itself for an accessory view showing a loading or empty message. When
 * the accessory layout attribute is set, the default accessory layout is inflated and its loading
 * and empty parts are looked up; updateView then adds it as a sibling in the list's parent and
 * shows either the list or the accessory. updateView runs on data changes and after showLoading,
 * hideLoading and setShowEmptyView.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ata.squid.common.R;

public class SquidListView extends ListView {
    private View accessoryView = null;
    private View loadingView = null;
    private View emptyView = null;
    /**
     * When false, an empty adapter keeps the list visible instead of showing the empty message.
     */
    private boolean showEmptyView = true;
    
    /**
     * Sets no accessory view, so updateView does nothing for lists built this way.
     */
    public SquidListView(Context context) {
        super(context);
    }

    public SquidListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SquidListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquidListView);

        // Index 0 of the SquidListView styleable is the accessory layout; 0 means none.
        int accessoryViewLayout = a.getResourceId(0, 0);
        
        if (accessoryViewLayout != 0) {
            setAccessoryView(ListView.inflate(getContext(), accessoryViewLayout, null));
        }
                
        // Index 3 is the text color; -1 is opaque white as an ARGB int.
        int textColor = a.getColor(3, -1);
        String loadingMessage = a.getString(2);
        String emptyMessage = a.getString(1);
                
        // Both setters dereference accessoryView, so they are called only when the accessory layout
        // attribute is given.
        if (accessoryView != null) {
            setLoadingMessage(loadingMessage, textColor);
            setEmptyMessage(emptyMessage, textColor);
        }
        
        a.recycle();
    }
    
    @Override
    public void handleDataChanged() {
        super.handleDataChanged();
        updateView();
    }
    
    /**
     * Requires the accessory view, since loadingView is otherwise null.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        updateView();
    }
    
    protected boolean isEmpty() {
        ListAdapter adapter = getAdapter();
        // A missing adapter counts as empty, as does an adapter with no items.
        return !(adapter != null && !adapter.isEmpty());
    }
    
    /**
     * A non-null argument is replaced by the default accessory layout, so its only effect is to
     * turn the accessory on; null turns it off.
     */
    public void setAccessoryView(View accessoryView) {
        this.accessoryView = accessoryView;
        
        if (accessoryView != null) {
                        
            this.accessoryView = ListView.inflate(getContext(), R.layout.squid_list_accessory_view, null); // rebind accessoryView to default accessory view.
            loadingView = this.accessoryView.findViewById(R.id.list_loading_view);
            emptyView = this.accessoryView.findViewById(R.id.list_empty_view);

            // Both parts start hidden until showLoading or a data change decides which to show.
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Requires the accessory view to exist; a null message leaves the current text.
     */
    public void setEmptyMessage(String message, int textColor) {
        if (message != null) {
            TextView emptyMessage = (TextView) accessoryView.findViewById(R.id.list_empty_message);
            emptyMessage.setText(message);
            emptyMessage.setTextColor(textColor);
        }
    }
    
    public void setLoadingMessage(String message, int textColor) {
        if (message != null) {
            TextView loadingMessage = (TextView) accessoryView.findViewById(R.id.list_loading_message);
            loadingMessage.setText(message);
            loadingMessage.setTextColor(textColor);
        }
    }
    
    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
        updateView();
    }
    
    /**
     * Like hideLoading, needs the accessory view to be set.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        updateView();
    }
    
    protected void updateView() {
        if (accessoryView == null) {
            return;
        }
        
        // Added once, as a sibling of the list with LinearLayout parameters, as soon as the list
        // has a parent.
        if (accessoryView.getParent() == null && getParent() != null) {
            ((ViewGroup) getParent()).addView(accessoryView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        
        // The empty message shows only when not loading, the adapter is empty and showEmptyView is
        // on.
        if (loadingView.getVisibility() == View.GONE && isEmpty() && showEmptyView) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
        
        // Exactly one of the accessory and the list is visible; loading takes priority over the
        // list even when it has items.
        if (loadingView.getVisibility() == View.VISIBLE || emptyView.getVisibility() == View.VISIBLE) {
            accessoryView.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        }
        else {
            accessoryView.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }        
    }
}
