/*
 * Notice that hunt events were updated. The description is the server message, and tapping opens
 * the first updated event when one is listed.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.kaw.R;

import java.util.List;

public class EventNotice extends Notice {
    
    public static class Data extends Model {
        /**
         * This field is read from the "update_event_ids" key rather than a name derived from the
         * field.
         */
        @JsonModel.JsonKey("update_event_ids")
        public List<Integer> updateEventsIds;
        public List<UserEventProgress> eventsProgress;
        public String message;
    }

    protected Data data;

    @Override
    public int getIcon() {
        return R.drawable.news_reward;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_event);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = null;
        // Both lists must be present and the id list non-empty, otherwise null is returned. With
        // ids [7, 9], only event 7 is opened.
        if(data.eventsProgress != null && data.updateEventsIds != null && !data.updateEventsIds.isEmpty()) {
            intent = SquidApplication.sharedApplication.openHuntEvent(data.updateEventsIds.get(0));
        }
        return intent;
    }

}
