/*
 * A list view that, when constructed, inflates the event progress header layout and adds it as a
 * header row.
 */
package ata.squid.kaw.hunt_event;

import android.content.Context;
import android.view.LayoutInflater;

import ata.common.AmazingListView;
import ata.squid.kaw.R;

public class HuntEventList extends AmazingListView {

    public HuntEventList(Context context) {
        super(context);
        addHeaderView(LayoutInflater.from(context).inflate(R.layout.event_progress_header, null));
    }

}
