/*
 * Shows a list of sections, each with a header and a GridView backed by its own InjectorAdapter.
 * Each row view is inflated once per position, cached, and reused from then on; the recycled
 * convertView is ignored. The headers array is indexed by the same position as contents, so it
 * needs at least as many entries. notifyDataSetChanged passes the change on to every inner adapter
 * and updates header visibility in the cached rows.
 */
package ata.squid.common.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.Injector.ViewInjector;
import ata.squid.common.R;

import java.util.List;

public class GridListAdapter extends BaseAdapter {
    private final String[] headers;
    private final List<? extends InjectorAdapter> contents;
    private final View[] views;
    private final Activity activity;
    private final ViewInjector<ViewHolder> injector;

    public GridListAdapter(Activity activity, String[] headers, List<? extends InjectorAdapter> contents) {
        this.headers = headers;
        this.contents = contents;
        // The cache length is fixed at the list size at construction time, and getView indexes it
        // by position.
        views = new View[contents.size()];
        this.activity = activity;
        injector = new ViewInjector<ViewHolder>(activity,
            R.layout.grid_list_item, ViewHolder.class);
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is built only the first time; later calls return the same cached view.
        if (views[position] == null) {
            View content = activity.getLayoutInflater()
                .inflate(R.layout.grid_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            injector.injectMembers(content, holder);

            InjectorAdapter injectorAdapter = getItem(position);
            // The header is hidden while its grid has no items.
            holder.header.setVisibility(injectorAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            holder.header.setText(headers[position]);
            holder.grid.setAdapter(injectorAdapter);
            views[position] = content;
        }

        return views[position];
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (InjectorAdapter v : contents) {
            v.notifyDataSetChanged();
        }
        // Hack to get header visibility to update
        for (int i = 0; i < views.length; ++i) {
            if (views[i] != null) {
                InjectorAdapter injectorAdapter = getItem(i);
                View headerView = views[i].findViewById(R.id.grid_list_item_header);
                if (headerView != null && injectorAdapter != null) {
                    headerView.setVisibility(injectorAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public InjectorAdapter getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id.
        return position;
    }

    /**
     * The injector fills these fields from the ids in grid_list_item.
     */
    public static class ViewHolder {
        @InjectView(R.id.grid_list_item_header) TextView header;
        @InjectView(R.id.grid_list_item_grid) GridView grid;
    }
}
