/*
 * An adapter with several row layouts. The constructor maps each holder class's canonical name to
 * its layout, to a view-type index and to an injector. getView asks the subclass which holder
 * class a position uses. It inflates and injects a new row when no recycled view is given, and
 * otherwise reuses the holder stored in the view's tag. It then binds the data, requests the next
 * page at the last row and binds the section header.
 */
package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ata.core.activity.Injector;
import ata.core.util.DebugLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Like an AmazingAdapter, but allows for multiple view types, backed by a common data model.
 */
abstract public class HeterogeneousAdapter<ViewHolder, ContentModel> extends AmazingAdapter<ViewHolder, ContentModel> {
    /**
     * The tag is built from AmazingAdapter's name, so log lines from this class carry the parent
     * adapter's tag.
     */
    public static final String TAG = AmazingAdapter.class.getCanonicalName();

    private Map<String, Integer> layoutIds;
    private Map<String, Injector.ViewInjector<ViewHolder>> viewInjectors;
    private Map<String, Integer> viewTypes;

    /**
     * Implement the standard way to bind the views to the model
     */
    abstract protected void bindView(int position, ContentModel content, View convertView, ViewGroup parent, ViewHolder holder);

    /**
     * Must return one of the classes passed to the constructor, because every lookup is keyed by
     * its canonical name.
     */
    abstract protected Class<? extends ViewHolder> getViewType(int position);

    private HeterogeneousAdapter(Context context, int layoutId, Class<ViewHolder> viewType, List<ContentModel> contents) {
        super(context, layoutId, viewType, contents);
    }

    @SuppressWarnings("unchecked")
    public HeterogeneousAdapter(Context context, int[] layoutResIds, Class<? extends ViewHolder>[] viewTypes, List<ContentModel> contents) {
        // The base gets layout 0 and the first holder class; per-type layouts live in this class's
        // maps. layoutResIds must have at least as many entries as viewTypes.
        super(context, 0, (Class<ViewHolder>) viewTypes[0], contents);

        this.layoutIds = new TreeMap<String, Integer>();
        this.viewTypes = new TreeMap<String, Integer>();
        this.viewInjectors = new TreeMap<String, Injector.ViewInjector<ViewHolder>>();
        for (int i = 0; i < viewTypes.length; i++) {
            String viewTypeName = viewTypes[i].getCanonicalName();
            layoutIds.put(viewTypeName, layoutResIds[i]);
            // The array index becomes the list view-type id, so ids run from 0 to n-1 for distinct
            // classes.
            this.viewTypes.put(viewTypeName, i);
            viewInjectors.put(viewTypeName, new Injector.ViewInjector<ViewHolder>(context, layoutResIds[i],
                    viewTypes[i]));
        }
    }

    @Override
    public int getViewTypeCount() {
        return viewInjectors.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The list recycles views only within the same type id, so a recycled view's tag always
        // holds a holder of the class this position needs.
        return viewTypes.get(getViewType(position).getCanonicalName());
    }
	

    /** OVERRIDES ***********************************************************/
    /** This implementation is basically the same as the one in	AmazingAdapter, except that the viewHolder class is determined by getViewType(int position) **/
    @SuppressWarnings("unchecked")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;

            String vkey = getViewType(position).getCanonicalName();
            Injector.ViewInjector<ViewHolder> injector = viewInjectors.get(vkey);
            if (convertView == null) {
                convertView = injector.injectView(parent);
                // The holder is built by reflection, so each holder class needs an accessible
                // no-argument constructor.
                holder = injector.viewType.newInstance();
                injector.injectMembers(convertView, holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(position, getItem(position), convertView, parent, holder);
        } catch (Exception e) {
            // Any failure during inflation, injection or binding is only logged, so the row may
            // come back unbound or null.
            DebugLog.e(TAG, "Error when injecting, Reason:", e);
        }

        int positionToPaginate = getCount() - 1;
        // Each time the last row is requested while automatic loading is on, the next page number
        // is requested.
        if (position == positionToPaginate && automaticNextPageLoading) {
            onNextPageRequested(page + 1);
        }

        // A row shows its section header only when it is the first position of its section.
        boolean displaySectionHeader = getPositionForSection(getSectionForPosition(position)) == position;
        if (convertView != null) {
            bindSectionHeader(convertView, position, displaySectionHeader);
        }

        return convertView;
    }
}
