/*
 * Displays one event leaderboard: after login it fetches the board named by the event_id and
 * leaderboard_id intent extras, and hides the list behind a loading view until the request
 * completes. The result is wrapped in the inner list adapter. Its bindView fills each row's
 * ViewHolder fields with rank, title, an optional avatar and a description, and wires a button
 * that opens the ranked user's profile. The list is then marked as having no further pages, so the
 * whole board arrives in one response.
 */
package ata.squid.kaw.hunt_event;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.leaderboard.EventLeaderboard;
import ata.squid.core.models.leaderboard.EventLeaderboardItem;
import ata.squid.kaw.R;

import com.google.common.collect.Lists;

public class HuntLeaderboardActivity extends BaseActivity {
    @Injector.InjectView(R.id.list_view)
    public AmazingListView listView;
    @Injector.InjectView(R.id.list_loading_view)
    public View loadingView;

    /**
     * When this is already non-null at login, it is reattached directly and no request is made;
     * otherwise a fresh adapter is built from the server response and set on the list.
     */
    protected HuntLeaderboardListAdapter adapter;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.event_leaderboard);

        setTitle("Leaderboard");

        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        // An empty click listener makes the empty view clickable, so taps on it are consumed
        // rather than passed to views beneath it.
        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        listView.setEmptyView(emptyView, "Nobody in this leaderboard!");

        if (adapter == null) {
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // If either extra is missing, that id falls back to 0.
            core.eventManager.getLeaderboard(getIntent().getIntExtra("event_id", 0), getIntent().getIntExtra("leaderboard_id", 0), new UICallback<EventLeaderboard>() {
                @Override
                protected void onResult(EventLeaderboard result) {
                    HuntLeaderboardListAdapter new_adapter = new HuntLeaderboardListAdapter();
                    new_adapter.updateContents(result.leaderboard);

                    HuntLeaderboardActivity.this.listView.setAdapter(new_adapter);
                    // Tells the list that no further pages exist, so it does not ask for more as
                    // the user scrolls.
                    HuntLeaderboardActivity.this.listView.noMorePages();

                }

                @Override
                protected void onComplete() {
                    HuntLeaderboardActivity.this.loadingView.setVisibility(View.GONE);
                    HuntLeaderboardActivity.this.listView.setVisibility(View.VISIBLE);
                }
            }
            );
        } else {
            listView.setAdapter(adapter);
        }

    }

    private class HuntLeaderboardListAdapter extends AmazingAdapter<ViewHolder, EventLeaderboardItem> {

        public HuntLeaderboardListAdapter() {
            super(HuntLeaderboardActivity.this, R.layout.event_leaderboard_item, ViewHolder.class, Lists.<EventLeaderboardItem>newArrayList());
        }

        @Override
        protected void bindView(int position, final EventLeaderboardItem leaderboardItem, View view, ViewGroup parent, ViewHolder holder) {
            // A null cellType is treated like any non-FANCY type and gets the normal background;
            // each branch sets both backgrounds, so the result never depends on what the row view
            // showed before.
            if (leaderboardItem.cellType != null &&
                    EventLeaderboardItem.CellType.fromInt(leaderboardItem.cellType) == EventLeaderboardItem.CellType.FANCY) {
                holder.selfBackground.setVisibility(View.VISIBLE);
                holder.normalBackground.setVisibility(View.GONE);
            } else {
                holder.selfBackground.setVisibility(View.GONE);
                holder.normalBackground.setVisibility(View.VISIBLE);
            }

            // For rank 3 the label reads #3.
            holder.rankText.setText("#" + Integer.toString(leaderboardItem.rank));

            if (leaderboardItem.user != null) {
                holder.itemImage.setVisibility(View.VISIBLE);
                core.mediaStore.fetchAvatarImage(leaderboardItem.user.avatarType, leaderboardItem.user.avatarId, leaderboardItem.user.superpowerExpireDate, true, holder.itemImage);
                holder.viewButton.setVisibility(View.VISIBLE);

                holder.viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(HuntLeaderboardActivity.this, leaderboardItem.user.userId);
                    }
                });

            } else {
                holder.viewButton.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the image's space, so the text in this row
                // lines up with rows that have an avatar.
                holder.itemImage.setVisibility(View.INVISIBLE);
            }

            // A null or empty description hides the collected line entirely instead of showing a
            // blank one.
            if (leaderboardItem.description != null && !leaderboardItem.description.equals("")) {
                holder.collectedText.setVisibility(View.VISIBLE);
                holder.collectedText.setText(leaderboardItem.description);
            } else {
                holder.collectedText.setVisibility(View.GONE);
            }

            holder.nameText.setText(leaderboardItem.title);
        }
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.user_rank)
        public TextView rankText;

        @Injector.InjectView(R.id.user_name)
        public TextView nameText;

        @Injector.InjectView(R.id.item_image)
        public ImageView itemImage;

        @Injector.InjectView(R.id.view_button)
        public ImageButton viewButton;

        @Injector.InjectView(R.id.items_collected)
        public TextView collectedText;

        @Injector.InjectView(R.id.normal_background)
        public View normalBackground;

        @Injector.InjectView(R.id.self_background)
        public View selfBackground;
    }
}
