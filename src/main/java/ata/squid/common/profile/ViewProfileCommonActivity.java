/*
 * Base for another player's profile screen. The static helpers build and start the intent that
 * opens a profile. The ModeratorDialog calls back here either to send a report or status clear, or
 * to open the custom-comment screen. Subclasses build the content and supply the item grid, whose
 * nested base adapter maps positions to item ids.
 */
package ata.squid.common.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.ImmutableList;

import java.util.Map;

import ata.common.ActivityUtils;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.ModeratorDialog;
import ata.squid.common.R;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.models.user.Profile;

/**
 * Another player's profile, opened with the user_id extra. Moderator reasons picked in the
 * ModeratorDialog are sent from here.
 */
public abstract class ViewProfileCommonActivity extends BaseIABActivity implements ModeratorDialog.ModeratorDialogListener {

    /**
     * The profile screen of the user: the own profile for the logged-in user, else this screen.
     */
    public static Intent viewProfile(Context ctx, int userId) {
        // The intent comes from BaseProfile.viewProfile using the user id alone; ctx plays no part
        // in building it.
        return BaseProfile.viewProfile(userId);
    }

    public static void startProfileActivity(Context ctx, int userId) {
        // The given context starts the activity, so that context must be able to launch it.
        ctx.startActivity(viewProfile(ctx, userId));
    }

    protected abstract void setProfileContent();

    protected abstract void onProfileChange(Profile result, Object data);

    protected abstract ItemGridAdapter makeItemGridAdapter(ImmutableList<Integer> items);

    /**
     * Achievement icons are 40dp, rounded to pixels.
     */
    protected int getAchievementIconSize() {
        // 40dp in pixels, the same as the own-profile screen: 80px at density 2.0.
        return Math.round(40 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onSendModeratorAction(int targetUserId, String comment, String action) {
        // Only the two moderator action constants are handled. Any other action string does
        // nothing, and a null action throws.
        if (action.equals(ModeratorManager.ACTION_REPORT_USER)) {
            // ProgressCallback is given a translated label for the report. On success it shows a
            // fixed confirmation alert.
            core.moderatorManager.reportUser(targetUserId, comment, new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_profile_report)) {
                @Override
                protected void onResult(Void unused) {
                    ActivityUtils.showAlertDialog(ViewProfileCommonActivity.this, "The player was reported.");
                }
            });
        } else if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) {
            core.moderatorManager.clearStatus(targetUserId, comment, new ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_clearing_status)) {
                @Override
                protected void onResult(Void unused) {
                    ActivityUtils.showAlertDialog(ViewProfileCommonActivity.this, ActivityUtils.tr(R.string.moderator_status_cleared));
                }
            });
        }
    }

    @Override
    public void onCustomButton(int targetUserId, String action) {
        // Opens the custom-comment screen, passing the target user and the action. Request code 3
        // identifies its result.
        Intent intent = ActivityUtils.appIntent(ModeratorCommentCustomMessageCommonActivity.class);
        intent.putExtra("target_user_id", targetUserId);
        intent.putExtra("action", action);
        startActivityForResult(intent, 3);
    }

    /**
     * Grid of items by id; counts, when known, are shown as "xN".
     */
    public abstract class ItemGridAdapter extends BaseAdapter {
        private final ImmutableList<Integer> itemIds;
        /**
         * Null until a subclass fills it. Together with showCount and clickable, it is left for
         * the subclass's getView to use, since this base defines no getView.
         */
        protected Map<Integer, Integer> counts;
        protected boolean showCount = true;
        protected boolean clickable = true;

        public ItemGridAdapter(ImmutableList<Integer> itemIds) {
            this.itemIds = itemIds;
        }

        public void showCount(boolean showCount) {
            this.showCount = showCount;
        }

        @Override
        public int getCount() {
            return itemIds.size();
        }

        @Override
        public Item getItem(int position) {
            // The Item is looked up in the tech tree by id each time it is asked for, not stored
            // in the list.
            return core.techTree.getItem(itemIds.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item id, so two equal ids in the list give equal row ids.
            return itemIds.get(position);
        }
    }
}
