/*
 * Serves one row: a centered TextView showing the message, built fresh or reused from a recycled
 * TextView.
 */
package ata.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list adapter with one row that is not clickable and shows a message, for a list with no
 * results.
 */
public class NoResultsAdapter extends BaseAdapter {
    private final Context context;
    private final CharSequence message;

    public NoResultsAdapter(Context context, CharSequence message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return message;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled, so the row cannot be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 16dp converted to pixels; at density 2.0 this is 32px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(message);
        return view;
    }
}
