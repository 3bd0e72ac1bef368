/*
 * Shows the battle log of one group mission instance in a paged list that only guild admins may
 * open. The instance id comes from the intent. The adapter asks the group mission manager for up
 * to 50 entries at a time, continuing after the id of the last entry received. Paging stops once a
 * page comes back short or a request fails.
 */
package ata.squid.kaw.groupmission;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GroupMissionBattleLogsActivity extends BaseGuildActivity {

    @Injector.InjectView(R.id.gm_logs_list_view)
    public AmazingListView logList;

    /**
     * Page size; a page with fewer entries than this is treated as the last one.
     */
    private final int LIMIT = 50;

    private BattleLogAdapter logAdapter = null;
    private int instanceId = 0;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        Bundle bundle = getIntent().getExtras();

        // Stored before the superclass login runs; every page request uses it, and 0 is used when
        // the extra is missing.
        instanceId = bundle.getInt("instance_id", 0);

        super.onLogin();
    }

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.group_mission_logs);
        setTitle(R.string.grop_mission_battle_log_title);

        // The adapter is kept across re-renders, so entries already loaded are not fetched again;
        // only the list binding is redone.
        if (logAdapter == null) {
            logAdapter = new BattleLogAdapter(new ArrayList<GroupMissionBattleLog>());
        }
        logList.setAdapter(logAdapter);
        logAdapter.notifyMayHaveMorePages();
    }

    @Override
    protected void updateProfileView(GuildProfile profile) {
        // Any member without an admin role leaves this screen when the profile arrives.
        if (!GuildMember.GuildMemberRole.isGuildAdmin(profile.role)) {
            finish();
        }
    }

    private class BattleLogAdapter extends AmazingAdapter<ViewHolder, GroupMissionBattleLog> {
        /**
         * Id of the final entry on the last page received, or 0 before any page; each request
         * continues after it.
         */
        private int lastLogId = 0;

        public BattleLogAdapter(List<GroupMissionBattleLog> list) {
            super(GroupMissionBattleLogsActivity.this, R.layout.group_mission_logs_item, ViewHolder.class, list);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // The page number is ignored; the position comes from lastLogId instead.
            core.groupMissionManager.instanceGetLog(instanceId, lastLogId, LIMIT, new BattleLogCallback());
        }

        @Override
        protected void bindView(int position, GroupMissionBattleLog item, View convertView, ViewGroup parent, ViewHolder holderObj) {
            holderObj.username.setText(item.username);
            // Shown as a fuzzy age measured against server time rather than device time.
            holderObj.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - item.timestamp));
            holderObj.message.setText(item.message);
        }

        protected class BattleLogCallback extends BaseActivity.UICallback<ImmutableList<GroupMissionBattleLog>> {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                super.onFailure(failure);
                notifyNoMorePages();
            }

            @Override
            protected void onResult(ImmutableList<GroupMissionBattleLog> result) {
                contentList.addAll(result);
                notifyDataSetChanged();

                // For example, a full page of 50 keeps paging open, while 12 entries, or none,
                // ends it.
                if (result.size() < LIMIT) {
                    notifyNoMorePages();
                } else {
                    notifyMayHaveMorePages();
                }

                // An empty page leaves lastLogId unchanged.
                if (result.size() > 0) {
                    GroupMissionBattleLog log = result.get(result.size() - 1);
                    lastLogId = log.id;
                }
            }
        }

    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.logs_item_name)
        public TextView username;
        @Injector.InjectView(R.id.logs_item_timestamp)
        public TextView timestamp;
        @Injector.InjectView(R.id.logs_item_message)
        public TextView message;
    }
}
