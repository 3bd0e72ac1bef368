/*
 * Lists every group mission with the viewer guild's best time for it, loaded in a single request
 * instead of page by page. onLogin takes the guild id from the account store, sets the list's
 * empty and loading views, and attaches an adapter whose first page request fetches all the
 * records. Each row draws the mission image clipped by a mask bitmap with a border on top, and
 * shows either the best time or not-completed text. Its button opens the best-time leaderboard for
 * that mission, passing the mission id and title.
 */
package ata.squid.kaw.leaderboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.common.FilterImageView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.leaderboard.GroupMissionRecordCommonActivity;
import ata.squid.common.leaderboard.GroupMissionBestTimeCommonActivity;
import ata.squid.core.models.leaderboard.LeaderBoardGroupMission;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GroupMissionRecordActivity extends GroupMissionRecordCommonActivity {

    private GroupMissionRecordAdapter adapter;
    /**
     * The viewer's guild id, set in onLogin and used for the records request.
     */
    private int groupId;

    @InjectView(R.id.leaderboard_clans_groupmission_records_list)
    AmazingListView groupMissionRecordList;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.leaderboard_clans_groupmission_records);
        setTitle(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_records_title));
        groupId = core.accountStore.getGuildInfo().guildId;

        // When the list has no rows, the empty view shows the no-records message.
        groupMissionRecordList.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
            getString(R.string.group_mission_record_no_ebs));
        groupMissionRecordList.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

        // The adapter starts with an empty list, which the callback fills.
        adapter = new GroupMissionRecordAdapter(new ArrayList<LeaderBoardGroupMission>());
        groupMissionRecordList.setAdapter(adapter);
        adapter.notifyMayHaveMorePages();
    }

    private class GroupMissionRecordAdapter
            extends AmazingAdapter<ViewHolder, LeaderBoardGroupMission> {

        /**
         * Decoded once per adapter and shared by every row's draw hook.
         */
        protected final Bitmap groupMissionMaskImage;
        protected final Bitmap groupMissionBorderImage;
        protected final Paint xferPaint;
        protected final Paint maskPaint;

        public GroupMissionRecordAdapter(List<LeaderBoardGroupMission> leaderBoardGroupMissions) {
            super(GroupMissionRecordActivity.this, 
                    R.layout.leaderboard_clans_groupmission_record_item,
                    ViewHolder.class, leaderBoardGroupMissions);

            groupMissionMaskImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.gm_home_mask);
            groupMissionBorderImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.gm_home_border);

            // configure paints
            xferPaint = new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // DST_IN keeps the already drawn image only where the mask is opaque, which trims the
            // mission picture to the mask's shape. maskPaint keeps the default mode, so the border
            // is drawn over the result.
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // The page number is not used, because the request returns every record at once.
            core.groupMissionManager.getLeaderboardGroupMissionRecords(
                groupId, new UICallback<ImmutableList<LeaderBoardGroupMission>>() {

                @Override
                public void onFailure(RemoteClient.Failure error) {
                    super.onFailure(error);
                    notifyNoMorePages();
                }

                @Override
                protected void onResult(ImmutableList<LeaderBoardGroupMission> result) {
                    contentList.addAll(result);

                    nextPage();
                    notifyDataSetChanged();
                    // Paging ends after the first result, since one response holds the whole list.
                    notifyNoMorePages();
                }
            });
        }

        @Override
        protected void bindView(int index, final LeaderBoardGroupMission i, View v, ViewGroup parent,
                final ViewHolder holder) {
            // The mask and then the border are stretched to the canvas clip bounds, so both scale
            // to whatever size the avatar is drawn at.
            holder.avatar.setOnImageDraw(new FilterImageView.OnImageDraw() {
                @Override
                public void onImageDraw(Canvas canvas) {
                    canvas.drawBitmap(groupMissionMaskImage, null, canvas.getClipBounds(), xferPaint);
                    canvas.drawBitmap(groupMissionBorderImage, null, canvas.getClipBounds(), maskPaint);
                }
            });

            core.mediaStore.fetchGroupMissionImage(i.id, true, holder.avatar);
            holder.guildName.setText(i.title);
            // A null bestTime means the guild has not completed the mission. Otherwise the value
            // is formatted as a time, and both labels change with the case.
            if (i.bestTime != null) {
                holder.timerTitle.setText(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_records_your_best));
                holder.bestTime.setText(Utility.formatHHMMSS(i.bestTime.intValue()));
            } else {
                holder.timerTitle.setText(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_records_not_completed));
                holder.bestTime.setText(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_time_not_completed));
            }
            // The extra keys are the ones GroupMissionBestTimeActivity reads in onLogin.
            holder.bestTimesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtils.appIntent(GroupMissionBestTimeCommonActivity.class);
                    intent.putExtra("group_mission_title", i.title);
                    intent.putExtra("group_mission_id", i.id);
                    startActivity(intent);
                }
            });
        }

        /**
         * Each position reports its own view type, so a row view is handed back only to the same
         * position and never reused for another mission.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Row views are injected by id from the record item layout.
     */
    public static class ViewHolder {
        @InjectView(R.id.leaderboard_clans_groupmission_record_item_avatar)
        FilterImageView avatar;

        @InjectView(R.id.leaderboard_clans_groupmission_record_item_name)
        public TextView guildName;

        @InjectView(R.id.leaderboard_clans_groupmission_record_item_not_completed_text)
        public TextView notCompletedText;

        @InjectView(R.id.leaderboard_clans_groupmission_record_item_best_time)
        public TextView bestTime;

        @InjectView(R.id.leaderboard_clans_groupmission_record_time_layout)
        ViewGroup bestTimeLayout;

        @InjectView(R.id.leaderboard_clans_groupmission_record_item_timer_title_label)
        public TextView timerTitle;

        @InjectView(R.id.leaderboard_clans_groupmission_record_item_view_button)
        public ImageButton bestTimesButton;
    }
}
