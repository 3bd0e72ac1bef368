/*
 * Shows one owner's wall of posts in a list view and keeps it in step with the shared Wall model
 * by observing it, so every model notification rebuilds the list adapter. initialize must run
 * first, because the wall field stays null until then, and cleanup detaches the observer when the
 * screen goes away. Sending a post inserts the server's returned post locally, while bulk deletion
 * reloads the wall from the server instead. The inner adapter binds each row either in a normal
 * mode, with reply, moderation and report actions, or in an editing mode where tapping a row
 * toggles its id in a shared set of checked posts.
 */
package ata.squid.common.social;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseActivity.ProgressCallback;
import ata.squid.common.R;
import ata.squid.common.profile.ModeratorCommentCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.social.Wall;
import ata.squid.core.models.social.WallPost;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BaseWallCommon implements Observer {
    protected Wall wall;
    protected BaseActivity activity;
    protected WallPostAdapter wallAdapter;
    protected ModelListView wallListView;
    protected int ownerId, ownUserId;
    protected boolean isModerator;
    /**
     * Request code for launching the moderator comment screen; onActivityResult matches against
     * it. It defaults to 3 and can be changed through the setter, which only affects screens
     * launched after the change.
     */
    protected int moderatorActionRequestCode = 3;
    protected boolean isEditing;
    /**
     * Holds the ids of posts ticked in editing mode. Because it is a set, toggling the same post
     * twice removes it again. It survives adapter rebuilds, since update replaces only the
     * adapter.
     */
    protected HashSet<Integer> checkedItems = new HashSet<Integer>();

    public static final int MAX_WALL_LENGTH = 128;

    public BaseWallCommon(int ownerId, int ownUserId, boolean isModerator, BaseActivity activity, ModelListView wallListView) {
        this.ownerId = ownerId;
        this.ownUserId = ownUserId;
        this.isModerator = isModerator;
        this.activity = activity;
        this.wallListView = wallListView;
    }

    /**
     * Binds the cached wall to the list at once by calling update directly, then asks the server
     * for fresh data only when the cached copy is stale.
     */
    public void initialize() throws FriendlyException {
        wall = Wall.get(Wall.class, ownerId);
        wall.deleteObserver(this);
        wall.addObserver(this);
        update(wall, null);
        if (wall.isStale()) {
            updateFromServer();
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reacts only to the moderator screen returning the disable-messaging result. The hosting
     * activity must forward its results here for the toast to appear.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == moderatorActionRequestCode &&
                resultCode == ModeratorCommentCommonActivity.RESULT_DISABLE_MESSAGING) {
            ActivityUtils.makeToast(activity, ActivityUtils.trPlain(R.string.moderator_messaging_disabled), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops model notifications from reaching this screen; wall must already be set by initialize.
     */
    public void cleanup() {
        wall.deleteObserver(this);
    }

    /**
     * Posts a comment to ownerId's wall behind a progress indicator. On success, the returned post
     * is added locally only if the wall is presentable, and only then is the caller's optional
     * callback told.
     */
    public void sendMessage(String message, final Callback<WallPost> callback) {
        ((SquidApplication)activity.getApplication()).messageManager.sendComment(ownerId, message,
                activity.new ProgressCallback<WallPost>(ActivityUtils.tr(R.string.wall_sending)) {
            protected void onResult(WallPost result) throws FriendlyException {
                if (wall.isPresentable()) {
                    wall.insertPost(result);
                }

                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            public void onFailure(Failure error) {
                // The base ProgressCallback handles the failure before the caller's callback runs.
                super.onFailure(error);

                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Deletes several comments in one request. Unlike single deletion, this does not remove the
     * posts locally; after notifying the caller it reloads the wall from the server. On failure
     * the wall is left untouched.
     */
    public void deleteMessages(ArrayList<Integer> messageIds, final RemoteClient.Callback<Void> callback) {
        ((SquidApplication)activity.getApplication()).messageManager.deleteComments(messageIds,
            new Callback<Void>() {
                @Override
                public void onSuccess(Void result) throws FriendlyException {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    updateFromServer();
                }

                @Override
                public void onFailure(Failure f) {
                    if (callback != null) {
                        callback.onFailure(f);
                    }
                }
            });
    }

    public Wall getWall() {
        return wall;
    }

    public int getModeratorActionRequestCode() {
        return moderatorActionRequestCode;
    }

    public void setModeratorActionRequestCode(int moderatorActionRequestCode) {
        this.moderatorActionRequestCode = moderatorActionRequestCode;
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Rebinds the rows so they switch between edit and normal layouts; checkedItems is kept as is.
     */
    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;
        if (wallAdapter != null) {
            wallAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while there is no adapter, which is the case when the wall has no posts. In
     * that case the set is left unchanged as well.
     */
    public void clearCheckedItems() {
        if (wallAdapter != null) {
            checkedItems.clear();
            wallAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the id of every post the adapter holds; ids already present stay, since the set ignores
     * duplicates.
     */
    public void markAllCheckedItems() {
        if (wallAdapter != null) {
            for (WallPost wallPost : wallAdapter.getWallPosts()) {
                checkedItems.add(wallPost.id);
            }
            wallAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<Integer> getCheckedItems() {
        // Returns a copy, so later toggles don't change the caller's list; the order follows
        // HashSet iteration, not the list order.
        return new ArrayList<Integer>(checkedItems);
    }

    public void updateFromServer() {
        wall.loadFromServer();
    }

    /**
     * Binds one wall post per row. Rows are recycled, so each bind sets every listener and
     * visibility in both branches; otherwise a row would keep the previous post's buttons or
     * handlers.
     */
    protected class WallPostAdapter extends InjectorAdapter<ViewHolder, WallPost> {

        public WallPostAdapter(List<WallPost> posts) {
            super(activity, R.layout.wall_post, ViewHolder.class, posts);
        }

        @Override
        protected void bindView(int position, final WallPost post, View convertView, ViewGroup parent, ViewHolder v) {
            v.username.setUserId(post.senderId);
            v.username.setText(post.senderUsername);

            v.comment.setText(Emoji.convertImageEmojiIfNeeded(post.comment));


            // Elapsed time since the post, in fuzzy form and upper case.
            v.time.setText(Utility.formatFuzzyTimeSince(post.timestamp).toUpperCase());

            // Reply opens the sender's wall, so it is hidden for posts by the wall owner or by the
            // viewer.
            if (post.senderId == ownerId || post.senderId == ownUserId) {
                v.replyButton.setVisibility(View.GONE);
                v.replyButton.setOnClickListener(null);
            } else {
                v.replyButton.setVisibility(View.VISIBLE);
                v.replyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SquidApplication app = (SquidApplication) activity.getApplication();
                        if (app.incrementActivityCount("WallPost")) {
                            // This means we have started too many activities
                            app.resetActivityCount();
                            activity.startHomeActivity();
                            // Counts this launch again after the reset, so the wall about to open
                            // becomes the first activity in the new count.
                            app.incrementActivityCount("WallPost");
                        }
                        activity.startActivity(WallCommonActivity.viewWall(post.senderId, post.senderUsername, true));
                    }
                });
            }
            if (isModerator) {
                v.flagButton.setVisibility(View.VISIBLE);
                v.flagButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The extras describe the offending comment to the moderator screen; its
                        // result comes back through onActivityResult under
                        // moderatorActionRequestCode.
                        Intent intent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
                        intent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
                        intent.putExtra("target_user_id", post.senderId);
                        intent.putExtra("offender_username", post.senderUsername);
                        intent.putExtra("original_location_type", "user_comment");
                        intent.putExtra("original_location_id", ownerId);
                        intent.putExtra("original_message", post.comment);
                        startActivityForResult(intent, moderatorActionRequestCode);
                    }
                });

                v.deleteButton.setVisibility(View.VISIBLE);
                v.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.showConfirmationDialog(activity, ActivityUtils.tr(R.string.wall_post_delete_confirmation), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final SquidApplication app = ((SquidApplication) activity.getApplication());
                                ProgressCallback<Void> callback = activity.new ProgressCallback<Void>(ActivityUtils.tr(R.string.wall_deleting_post)) {
                                    @Override
                                    protected void onResult(Void result) throws FriendlyException {
                                            // The post is removed locally only after the server
                                            // confirms the delete.
                                            wall.deletePost(post.id);
                                    }
                                };
                                // On the moderator's own wall the regular message manager deletes
                                // the comment; on someone else's wall the moderator manager also
                                // needs the owner's id.
                                if (ownerId == ownUserId){
                                    app.messageManager.deleteComment(post.id, callback);
                                } else {
                                    app.moderatorManager.deleteComment(ownerId, post.id, callback);
                                }
                            }
                        });
                    }
                });
            } else {
                v.flagButton.setVisibility(View.GONE);
                v.flagButton.setOnClickListener(null);

                v.deleteButton.setVisibility(View.GONE);
                v.deleteButton.setOnClickListener(null);
            }

            // Applies only when the layout supplies a visible avatar view. The placeholder
            // overwrites a recycled row's previous picture, but not while editing, because each
            // checkbox toggle rebinds every row. Without user data the click listener is cleared
            // so the row can't open a stale profile.
            if (v.avatar != null && v.avatar.getVisibility() == View.VISIBLE) {
                if (!isEditing()) {
                    v.avatar.setImageResource(R.drawable.avatar_unknown_thumbnail);
                }
                if (post.userData != null) {
                    ((SquidApplication) activity.getApplication()).mediaStore.fetchAvatarImage(post.userData, true, v.avatar);
                    v.avatar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						ViewProfileCommonActivity.startProfileActivity(activity, post.senderId);

					}

                    });
                } else {
                  v.avatar.setOnClickListener(null);
                }
            }

            // In editing mode the row and its checkbox share one toggle listener, and the time and
            // action buttons are hidden. Each toggle rebinds the rows, which updates the checkbox
            // from checkedItems.
            if (isEditing()) {
                v.editContainer.setVisibility(View.VISIBLE);

                v.editCheckbox.setChecked(checkedItems.contains(post.id));

                OnClickListener editClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkedItems.contains(post.id)) {
                            checkedItems.remove(post.id);
                        } else {
                            checkedItems.add(post.id);
                        }
                        notifyDataSetChanged();
                    }
                };
                convertView.setOnClickListener(editClickListener);
                v.editCheckbox.setOnClickListener(editClickListener);

                v.time.setVisibility(View.GONE);
                v.replyButton.setVisibility(View.GONE);
                v.flagButton.setVisibility(View.GONE);
                v.deleteButton.setVisibility(View.GONE);
                v.username.setClickable(false);
                v.avatar.setClickable(false);
            } else {
                // Reply, flag and delete visibility were already set above for normal mode, so
                // only the time label and clickability need restoring here.
                v.editContainer.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
                convertView.setClickable(false);

                v.time.setVisibility(View.VISIBLE);
                v.username.setClickable(true);
                v.avatar.setClickable(true);
            }

            // Can't report own wall posts
            if (post.senderId != ownUserId) {
                // A long press asks for confirmation and then reports the post to moderation.
                // Returning true consumes the long press.
                convertView.setLongClickable(true);
                convertView.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        ActivityUtils.showConfirmationDialog(
                                activity,
                                ActivityUtils.tr(R.string.wall_post_report_confirmation),
                                R.string.wall_post_report,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((SquidApplication) activity.getApplication())
                                            .moderatorManager.reportWallPost(
                                                ownerId, post.senderId, post.id,
                                                activity.new ProgressCallback<Void>(ActivityUtils.tr(R.string.wall_post_reporting)) {
                                                    @Override
                                                    protected void onResult(Void result)
                                                            throws FriendlyException {
                                                        ActivityUtils.makeToast(activity,
                                                                ActivityUtils.tr(R.string.view_profile_report_wall_post_success),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                });
                        return true;
                    }
                });
            } else {
                // Turns off long press on a recycled row that may still hold a report listener
                // from another post.
                convertView.setLongClickable(false);
            }
        }

        /**
         * Exposes the adapter's content list so markAllCheckedItems can collect every post id.
         */
        public List<WallPost> getWallPosts() {
            return contentList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Hook for subclasses to supply their own adapter; update calls it on every wall change that
     * has posts.
     */
    protected WallPostAdapter createWallPostAdapter(List<WallPost> wallPosts) {
        return new WallPostAdapter(wallPosts);
    }

    @Override
    public void update(Observable observableRelation, Object arg) {
        wallListView.update(wall);
        if (!wall.isPresentable()) {
            return;
        }

        BaseAdapter listAdapter;
        if (wall.posts.isEmpty()) {
            wallAdapter = null;
            listAdapter = new NoResultsAdapter(activity, activity.getString(R.string.wall_no_posts));
        } else {
            wallAdapter = createWallPostAdapter(wall.posts);
            listAdapter = wallAdapter;
        }
        wallListView.setAdapter(listAdapter);

    }

    /**
     * Row views that InjectorAdapter injects by id from the wall_post layout.
     */
    public static class ViewHolder {
        @InjectView(R.id.wall_post_username)
        public UserNameTextView username;

        @InjectView(R.id.wall_post_comment)
        public TextView comment;

        @InjectView(R.id.wall_post_time)
        public TextView time;

        @InjectView(R.id.wall_post_background)
        public View background;

        @InjectView(R.id.wall_post_ignore_button)
        public MagicTextView ignoreButton;

        @InjectView(R.id.wall_post_accept_button)
        public MagicTextView acceptButton;

        @InjectView(R.id.wall_post_edit_container)
        public ViewGroup editContainer;

        @InjectView(R.id.wall_post_edit_checkbox)
        public CheckBox editCheckbox;

        @InjectView(R.id.wall_post_avatar)
        public ImageView avatar;

        @InjectView(R.id.wall_post_reply_button)
        public View replyButton;

        @InjectView(R.id.wall_post_delete_button)
        public View deleteButton;

        @InjectView(R.id.wall_post_flag_button)
        public View flagButton;
    }

}
