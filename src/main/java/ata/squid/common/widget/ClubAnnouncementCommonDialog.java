/*
 * An alert dialog that shows a club announcement: the message, the poster, the club name and the
 * club's current group mission with a live countdown. The layout is built in initialize during
 * onCreate. setMessage must therefore be called before the dialog is shown, while
 * setOkButtonAction, setCancelButtonAction and setGroupMission need the views and work only after
 * it. initialize reads the club name and poster from the account store, replacing any value set
 * earlier with setClubName or setPoster. The group mission is fetched remotely; on success, a
 * one-second CountDownTimer rewrites the mission line until the guild instance ends.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;

public class ClubAnnouncementCommonDialog extends AlertDialog {

    protected View content;
    CharSequence message;
    protected CharSequence poster;
    CharSequence clubName;
    CharSequence groupMission;
    protected int guildAvatarId;
    TextView okButton;
    TextView cancelButton;
    TextView groupMissionView;
    /**
     * Drawable resource id for the clock icon. Set it before the group mission fetch succeeds,
     * because it is decoded there.
     */
    public int clockResource;

    public ClubAnnouncementCommonDialog(Context context) {
        super(context);
    }

    protected void initialize() {
        clubName = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildName;
        poster = SquidApplication.sharedApplication.accountStore.getPlayer().username;
        guildAvatarId = SquidApplication.sharedApplication.accountStore.getGuildInfo().guildAvatarId;

        // The layout is inflated without a parent and installed with setContentView once its views
        // are filled.
        content = getLayoutInflater().inflate(R.layout.club_announcement_dialog, null);

        TextView text = (TextView) content.findViewById(R.id.chat_item_text);
        TextView username = (TextView) content.findViewById(R.id.poster_username);
        TextView group_name = (TextView) content.findViewById(R.id.chat_item_group_name);
        groupMissionView = (TextView) content.findViewById(R.id.chat_text_mission);

        text.setText(message);
        username.setText(poster);
        group_name.setText(clubName);
        groupMissionView.setText(groupMission);

        // Fetch the club's current group mission and show its countdown
        setGroupText();

        okButton = (TextView) content.findViewById(R.id.postButton);
        cancelButton = (TextView) content.findViewById(R.id.editButton);

        setContentView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    public void setClubName(CharSequence clubName) {
        this.clubName = clubName;
    }

    public void setOkButtonAction(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setCancelButtonAction(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setPoster(CharSequence str) {
        poster = str;
    }

    public void setGroupMission(CharSequence str) {
        groupMission = str;
        groupMissionView.setText(groupMission);
    }

    protected void setGroupText() {
        SquidApplication app = SquidApplication.sharedApplication;
        app.groupMissionManager.getGroupMission(app.accountStore.getGuildInfo().guildId, new RemoteClient.Callback<GroupMission>() {
            @Override
            public void onSuccess(GroupMission groupMission) throws RemoteClient.FriendlyException {
                setGroupMission(groupMission.title);
                // instanceStateEnd and the server time are both in seconds. For example, an end of
                // 1000 and a server time of 940 give timeLeftMillis 60000, about sixty one-second
                // ticks. A zero or negative remainder makes the timer finish at once and clear the
                // text.
                final long endTimeMillis = ((long)SquidApplication.sharedApplication.accountStore.getGuildInfo().instanceStateEnd) * 1000;
                long timeLeftMillis = endTimeMillis - (SquidApplication.sharedApplication.getCurrentServerTime() * 1000);
                final GroupMission gm = groupMission;
                groupMissionView.setText(groupMission.title);
                
                Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), clockResource);
                // The icon is scaled to a square whose side is the text line height minus 5
                // pixels.
                Bitmap bitmapResized = Bitmap.createScaledBitmap(b, groupMissionView.getLineHeight()-5, groupMissionView.getLineHeight()-5, true);
                ImageSpan imageSpan = new ImageSpan(getContext(), bitmapResized, DynamicDrawableSpan.ALIGN_BOTTOM);
                
                new CountDownTimer(timeLeftMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds left are recomputed from the server time on each tick rather
                        // than taken from millisUntilFinished, so the shown value follows the
                        // server clock.
                        String leftText = Utility.formatHHMMSS((endTimeMillis / 1000) - SquidApplication.sharedApplication.getCurrentServerTime());
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(gm.title + ": ");
                        builder.append(leftText);
                        groupMissionView.setText(builder);
                    }

                    @Override
                    public void onFinish() {
                        // When time runs out, the mission line is emptied.
                        setGroupMission("");
                    }
                }.start();
            }

            @Override
            public void onFailure(RemoteClient.Failure f) {
                // A failed fetch leaves the mission line empty.
                setGroupMission("");
            }
        });
    }

    @Override
    public void setMessage(CharSequence msg) {
        message = msg;
    }
}
