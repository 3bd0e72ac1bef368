/*
 * Shows four user leaderboards in tabs, and each tab's list gets its rows from a paging adapter
 * whose onNextPageRequested asks core.leaderboardManager for one kind of ranking. onLogin lets the
 * subclass set the content, then setupTab builds the tabs once and gives each list an adapter that
 * starts from an empty UserLeaderBoard and is marked as possibly having more pages. A successful
 * result appends its rows, saves the player's own rank in userRankMap under the tab index that
 * tadIdTypeMap gives for the result's type, and ends paging. The rank label shows the entry for
 * the current tab and is refreshed whenever the tab changes.
 */
package ata.squid.common.leaderboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.leaderboard.LeaderboardPlayer;
import ata.squid.core.models.leaderboard.UserLeaderBoard;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the tab headers and the content layout; the lists, adapters, paging and rank
 * display are shared here.
 */
public abstract class UserLeaderBoardCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.leaderboard_user_overall) private AmazingListView overallLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_battles) private AmazingListView battlesLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_allies) private AmazingListView alliesLeaderboard;
    @Injector.InjectView(R.id.leaderboard_user_valuable) private AmazingListView valuableLeaderboard;
    /**
     * The current tab index of this host is the key used to read userRankMap.
     */
    @Injector.InjectView(android.R.id.tabhost) private TabHost tabHost;
    @Injector.InjectView(R.id.leaderboard_users_top_clans_button) private View topClansButton;
    @Injector.InjectView(R.id.user_rank) private TextView userRank;
    @Injector.InjectView(R.id.user_rank_label) private TextView userRankLabel;

    // leaderboard type id -> tab index
    ImmutableMap<Integer, Integer> tadIdTypeMap =
            new ImmutableMap.Builder<Integer, Integer>()
            .put(7, 0)
            .put(2, 1)
            .put(5, 2)
            .put(4, 3)
            .build();
    
    /**
     * These adapters stay null until setupTab creates them.
     */
    OverallLeaderboardAdapter overallAdapter;
    BattlesLeaderboardAdapter battlesAdapter;
    AlliesLeaderboardAdapter alliesAdapter;
    ValuableLeaderboardAdapter valuableAdapter;
    
    /**
     * Keys are tab indexes, not leaderboard type ids. Values are the rank from the latest result
     * for that tab, where 0 means unranked.
     */
    Map<Integer, Integer> userRankMap = new HashMap<Integer, Integer>();
    
    /**
     * Use this to set up the tabs in each subclass
     */
    protected abstract void setUpTabHeaders(TabHost tabHost);
    
    /**
     * Use this to set the leaderboard content in each subclass
     */
    protected abstract void setLeaderboardContent();
	
	/**
	 * Holds the views of one leaderboard_item row, bound through ViewHolder.class when the adapter
	 * creates a row.
	 */
	public static class ViewHolder {
		@Injector.InjectView(R.id.leaderboard_item_star) public ImageView star;
		@Injector.InjectView(R.id.leaderboard_item_rank) public TextView rank;
		@Injector.InjectView(R.id.leaderboard_item_avatar) public ImageView userAvatar;
		@Injector.InjectView(R.id.leaderboard_item_clan_avatar) public ImageView clanAvatar;
		@Injector.InjectView(R.id.leaderboard_item_name) public TextView username;
		@Injector.InjectView(R.id.leaderboard_item_type_container) public View typeContainer;
		@Injector.InjectView(R.id.leaderboard_item_type) public TextView type;
		@Injector.InjectView(R.id.leaderboard_item_value) public TextView value;
		@Injector.InjectView(R.id.leaderboard_item_view_button) public View viewButton;
	}
	
	/**
	 * Each subclass chooses which leaderboard request to send and whether rows show a labelled
	 * value.
	 */
	protected class LeaderboardAdapter extends
			AmazingAdapter<ViewHolder, LeaderboardPlayer> {
				
		public LeaderboardAdapter(UserLeaderBoard leaderboard) {
			// The list starts from the given leaderboard's leaderboardUsers; setupTab always
			// passes a new, empty UserLeaderBoard.
			super(UserLeaderBoardCommonActivity.this, R.layout.leaderboard_item, ViewHolder.class, leaderboard.leaderboardUsers);

		}

		@Override
		protected void bindView(int position, final LeaderboardPlayer item,
				View view, ViewGroup parent, ViewHolder holder) {
			// When getValueString returns null, bindItemView hides the type and value part of the
			// row.
			bindItemView(item, holder, getValueString());
		}
		
		/**
		 * A null default means overall and allies rows show only rank, avatar and name.
		 */
		protected String getValueString() {
			return null;
		}

		/**
		 * It is an inner class of the adapter, so contentList and the notify calls act on the
		 * adapter that made the request.
		 */
		protected class LeaderboardCallback extends
				UICallback<UserLeaderBoard> {
			protected LeaderboardCallback() {
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
				super.onFailure(e);
				// Marking no more pages after a failure keeps the list from asking for the same
				// page again.
				notifyNoMorePages();
			}

			@Override
			protected void onResult(UserLeaderBoard result) {
				// A result with no users returns early: no rank is stored and paging is not ended.
				if (result.leaderboardUsers == null) {
					return;
				}

				contentList.addAll(result.leaderboardUsers);

				// For example, a result of type 2 is stored under index 1, the battles tab.
				userRankMap.put(tadIdTypeMap.get(result.type), result.userRank);
                
                // The label changes now only if this result belongs to the visible tab; the other
                // tabs show their rank when selected through the listener set in setupTab.
                if (tadIdTypeMap.get(result.type) == tabHost.getCurrentTab()) {
                	updateUserRank(tadIdTypeMap.get(result.type));
                }

				notifyDataSetChanged();
				// Every successful result ends paging, so each list loads a single page.
				notifyNoMorePages();
			}
		}
	}

	private class OverallLeaderboardAdapter extends LeaderboardAdapter {

		public OverallLeaderboardAdapter(UserLeaderBoard leaderboard) {
			super(leaderboard);
		}

		@Override
		protected void onNextPageRequested(int page) {
			// The page number is not used; each request fetches the whole strongest-players list.
			core.leaderboardManager
					.getUserStrongest(new LeaderboardCallback());
		}
	}

	private class BattlesLeaderboardAdapter extends LeaderboardAdapter {

		public BattlesLeaderboardAdapter(UserLeaderBoard leaderboard) {
			super(leaderboard);
		}

		@Override
		protected String getValueString() {
			// bindItemView adds a colon after this label, as in "label:".
			return ActivityUtils.tr(R.string.leaderboard_users_battles_type)
					.toString();
		}

		@Override
		protected void onNextPageRequested(int page) {
			core.leaderboardManager
					.getUserMostFightsWon(new LeaderboardCallback());
		}
	}

	private class AlliesLeaderboardAdapter extends LeaderboardAdapter {

		public AlliesLeaderboardAdapter(UserLeaderBoard leaderboard) {
			super(leaderboard);
		}

		@Override
		protected void onNextPageRequested(int page) {
			core.leaderboardManager
					.getUserLargestClan(new LeaderboardCallback());
		}
	}

	private class ValuableLeaderboardAdapter extends LeaderboardAdapter {

		public ValuableLeaderboardAdapter(UserLeaderBoard leaderboard) {
			super(leaderboard);
		}

		@Override
		protected String getValueString() {
			return ActivityUtils.tr(R.string.leaderboard_users_valuable_type)
					.toString();
		}

		@Override
		protected void onNextPageRequested(int page) {
			core.leaderboardManager
					.getUserMostExpensive(new LeaderboardCallback());
		}
	}
    
    /**
     * Protected so that subclasses can bind rows in the same way.
     */
    protected void bindItemView(final LeaderboardPlayer item, ViewHolder holder, String valueString) {
        core.mediaStore.fetchAvatarImage(item.avatarType, item.avatarId, item.superpowerExpireDate,
                true, holder.userAvatar);
        // For example, rank 12 is shown as "#12".
        holder.rank.setText(String.format("#%s", Integer.toString(item.rank)));
        holder.username.setText(item.username);

        holder.userAvatar.setVisibility(View.VISIBLE);
        // User rows never show a clan avatar, but the view keeps its space because it is INVISIBLE
        // rather than GONE.
        holder.clanAvatar.setVisibility(View.INVISIBLE);
        if (valueString != null) {
            holder.type.setText(String.format("%s:", valueString));
            holder.value.setText(TunaUtility.formatDecimal(item.value));
            holder.typeContainer.setVisibility(View.VISIBLE);
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a reused row opens the profile of the player
        // it shows now.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileCommonActivity.startProfileActivity(UserLeaderBoardCommonActivity.this, item.userId);
            }
        });
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // This must run before setupTab, which uses the tab host and list views from the content
        // that is set here.
        setLeaderboardContent();
        setupTab();
        setTitle(R.string.leaderboard_users_title);
        topClansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(ClanLeaderBoardCommonActivity.class));
            }
        });
    }
    
    protected void setupTab() {
        // check if already prepared
        if (tabHost.getTabContentView() != null) {
            return;
        }

        // TabHost.setup() must be called before tabs are added when the host is not managed by a
        // TabActivity.
        tabHost.setup();
        setUpTabHeaders(tabHost);

        // The empty and loading views are inflated with no parent and handed to the list to show.
        overallLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        overallLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        overallAdapter = new OverallLeaderboardAdapter(new UserLeaderBoard());
        overallLeaderboard.setAdapter(overallAdapter);
        // No rows exist until the adapter fetches a page; these four blocks differ only in the
        // list and adapter class.
        overallAdapter.notifyMayHaveMorePages();
        
        battlesLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        battlesLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        battlesAdapter = new BattlesLeaderboardAdapter(new UserLeaderBoard());
        battlesLeaderboard.setAdapter(battlesAdapter);
        battlesAdapter.notifyMayHaveMorePages();
        
        alliesLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        alliesLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        alliesAdapter = new AlliesLeaderboardAdapter(new UserLeaderBoard());
        alliesLeaderboard.setAdapter(alliesAdapter);
        alliesAdapter.notifyMayHaveMorePages();
        
        valuableLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        valuableLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        valuableAdapter = new ValuableLeaderboardAdapter(new UserLeaderBoard());
        valuableLeaderboard.setAdapter(valuableAdapter);
        valuableAdapter.notifyMayHaveMorePages();
        
        // This shows the rank for tab 0, the overall tab with type 7, but only if a result for it
        // has already arrived.
        updateUserRank(0);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// The tab index is used instead of tabId because userRankMap is keyed by index.
				updateUserRank(tabHost.getCurrentTab());				
			}
		});
    }
    
    /**
     * With no entry for the key, the label is left as it was, so it can stay hidden or keep an
     * earlier value.
     */
    private void updateUserRank(Integer key) {
    	if (userRankMap.containsKey(key)) {
            // The label and its caption stay hidden until the first rank is known.
            if (userRank.getVisibility() == View.GONE) {
                userRank.setVisibility(View.VISIBLE);
                userRankLabel.setVisibility(View.VISIBLE);
            }
    		// A rank of 0 shows the unranked text; any other value, such as 1500, shows "#"
    		// followed by TunaUtility.formatDecimal(1500).
    		userRank.setText(userRankMap.get(key) != 0 ? "#" + TunaUtility.formatDecimal(userRankMap.get(key).intValue()) : ActivityUtils.tr(R.string.leaderboard_user_rank_unranked));
    	}
    }
    
}
