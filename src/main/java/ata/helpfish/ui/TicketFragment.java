/*
 * Shows one ticket's messages from the content provider through a CursorLoader and a two-line
 * list. Each finished load compares the newest message's timestamp with mReadUntil. A newer
 * timestamp is written as the ticket's last-read mark and triggers Helpfish.forceSync, whose
 * resync recounts the unread messages.
 */
package ata.helpfish.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ata.helpfish.Helpfish;
import ata.helpfish.data.HelpfishDataContract;
import ata.helpfish.data.HelpfishDataContract.MessageEntry;
import ata.helpfish.data.HelpfishDataContract.TicketEntry;

/**
 * The messages of one ticket, oldest first. Showing them marks the ticket read up to its newest
 * message.
 */
public class TicketFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_TICKET_ID = "ticket_id";

    private long mTicketId;
    /**
     * The newest timestamp already written as read, 0 until the first load. It is not saved with
     * the instance state, so a recreated fragment writes the mark once more.
     */
    private long mReadUntil;
    private SimpleCursorAdapter mAdapter;

    public static TicketFragment newInstance(long ticketId) {
        Bundle args = new Bundle();
        args.putLong(ARG_TICKET_ID, ticketId);
        TicketFragment fragment = new TicketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when there are no arguments, so create the fragment through
        // newInstance.
        mTicketId = requireArguments().getLong(ARG_TICKET_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The cursor starts null and arrives through the loader; content fills the first line and
        // the timestamp the second.
        mAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
                new String[]{ MessageEntry.COLUMN_CONTENT, MessageEntry.COLUMN_TIMESTAMP },
                new int[]{ android.R.id.text1, android.R.id.text2 }, 0);
        mAdapter.setViewBinder((view, cursor, columnIndex) -> {
            // Returning false lets the adapter bind other columns as plain text; the timestamp, in
            // milliseconds, is shown relative to now, as in "5 minutes ago".
            if (columnIndex != cursor.getColumnIndex(MessageEntry.COLUMN_TIMESTAMP)) return false;
            ((TextView) view).setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(columnIndex)));
            return true;
        });
        ListView listView = new ListView(context);
        listView.setAdapter(mAdapter);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and sort order leave the columns and their order to the
        // provider.
        return new CursorLoader(requireContext(),
                HelpfishDataContract.buildTicketMessagesUri(mTicketId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // A ticket with no messages leaves the last-read mark unchanged.
        if (!data.moveToLast()) return;
        long newest = data.getLong(data.getColumnIndex(MessageEntry.COLUMN_TIMESTAMP));
        // The update notifies this loader again; only a newer message is marked again.
        if (newest <= mReadUntil) return;
        // Example: messages at 1000 and 5000 mark 5000. The update's notification then reloads the
        // list, 5000 is not above 5000, and the loop stops.
        mReadUntil = newest;
        ContentValues values = new ContentValues();
        values.put(TicketEntry.COLUMN_LAST_READ, newest);
        requireContext().getContentResolver()
                .update(HelpfishDataContract.buildTicketUri(mTicketId), values, null, null);
        // Recounts the unread messages for the listeners.
        Helpfish.forceSync();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

}
