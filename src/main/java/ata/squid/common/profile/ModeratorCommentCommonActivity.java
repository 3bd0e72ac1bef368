/*
 * Lists canned moderator comments for one action and opens the custom-message screen, either
 * prefilled with a chosen comment's text or empty from the custom button. After login it reads the
 * target user id and action from the launch intent. It then asks the moderator manager for a map
 * of comment labels to texts and shows the labels in a list. Both paths start the custom screen
 * for result under request code CLEAR_STATUS. That screen's clear-status or mute result is turned
 * into this screen's own result code before it closes.
 */
package ata.squid.common.profile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ModeratorCommentCommonActivity extends BaseActivity {

    /**
     * Keys of commentsMap in the map's iteration order, so the adapter can index them by position.
     */
    private List<String> comments;
    /**
     * Maps each shown label to the message text that prefills the custom screen; stays null until
     * the load callback runs.
     */
    private Map<String, String> commentsMap;

    /**
     * Request code for the custom screen, checked again in onActivityResult.
     */
    public static int CLEAR_STATUS = 1;
    /**
     * Result this screen reports to its own caller when the custom screen cleared the status.
     */
    public static int RESULT_CLEAR_STATUS = 3;
    /**
     * Result this screen reports to its own caller when the custom screen muted the player.
     */
    public static int RESULT_DISABLE_MESSAGING = 2;
    /**
     * Sent to getMessages to pick the comment set, and forwarded unchanged to the custom screen.
     */
    private String action;

    @Injector.InjectView(R.id.view_profile_moderator_comment_custom_msg_button)
    View customMsgButton;

    @Injector.InjectView(R.id.view_profile_moderator_commment_list)
    ListView moderatorCommentList;

    private int targetUserId;

    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.view_profile_moderator_comment);
        setTitle(R.string.moderator_comment_title);

        // The launch intent must carry extras; without them getExtras() returns null and this line
        // throws.
        targetUserId = getIntent().getExtras().getInt("target_user_id");
        action = getIntent().getExtras().getString("action");

        customMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null text opens the custom screen with no prefilled message.
                showCustomize(null);
            }
        });

        // The adapter is attached only inside this callback, so getCount never runs while comments
        // is still null.
        core.moderatorManager.getMessages(action, new BaseActivity.ProgressCallback<Map<String, String>>(ActivityUtils.tr(R.string.moderator_loading_comments), true) {
                @Override
                protected void onResult(Map<String, String> result) throws ModelException {
                    commentsMap = result;
                    comments = new ArrayList<String>(commentsMap.keySet());
                    moderatorCommentList.setAdapter(new ModeratorCommentAdapter());
                }
            });
    }

    private void showCustomize(@Nullable String text) {
        Intent customModeratorMsgIntent = ActivityUtils.appIntent(ModeratorCommentCustomMessageCommonActivity.class);
        customModeratorMsgIntent.putExtra("target_user_id", targetUserId);
        customModeratorMsgIntent.putExtra("action", action);
        customModeratorMsgIntent.putExtra("text",text);
        // Added last, so any same-named key in the launch intent replaces the value just put. It
        // also forwards the original_location_type, original_location_id and original_message
        // extras that the custom screen reads when muting.
        customModeratorMsgIntent.putExtras(getIntent());
        startActivityForResult(customModeratorMsgIntent, CLEAR_STATUS);
    }

    /**
     * A clear-status or mute result is passed back to the caller and closes this screen; any other
     * result keeps it open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CLEAR_STATUS) {
            if (resultCode == ModeratorCommentCustomMessageCommonActivity.RESULT_CLEAR_STATUS) {
                // Maps the custom screen's codes to this screen's: a returned 1 becomes 3 here,
                // and a returned 4 becomes 2.
                setResult(RESULT_CLEAR_STATUS);
                finish();
            }
            else if (resultCode == ModeratorCommentCustomMessageCommonActivity.RESULT_MUTE_PLAYER) {
                setResult(RESULT_DISABLE_MESSAGING);
                finish();
            }
        }
    }


    private class ModeratorCommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public String getItem(int i) {
            return comments.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            if (view == null) {
                // Inflated only when no recycled row is offered.
                view = getLayoutInflater().inflate(R.layout.marketplace_select_dropdown_item, viewGroup, false);
                view.setClickable(true);
            }

            TextView itemText = (TextView) view.findViewById(R.id.marketplace_select_item_count);
            itemText.setText(getItem(i));

            // The listener is reattached on every bind, so a recycled row opens the text for its
            // current position i rather than the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCustomize(commentsMap.get(getItem(i)));
                }
            });

            return view;
        }
    }
}
