/*
 * Shows competitions in three pager tabs (upcoming, active, finished) and opens on active. On
 * login it inflates the layout, then requests competition game state behind a "Loading" progress
 * callback. The adapter, page listener and tab buttons are attached only when that callback
 * returns; the result itself is not read. currentTab is shared by the page listener, the button
 * highlighting and the initial pager position. The adapter is detached on pause, and on resume
 * when logged out.
 */
package ata.squid.kaw.competition;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.competition.competition_lists.CompetitionActiveListFragment;
import ata.squid.kaw.competition.competition_lists.CompetitionFinishedListFragment;
import ata.squid.kaw.competition.competition_lists.CompetitionUpcomingListFragment;

import com.qwerjk.better_text.MagicTextView;

import org.json.JSONObject;

public class CompetitionActivity extends BaseActivity {

	private MagicTextView upcomingBtn;
	private MagicTextView activeBtn;
	private MagicTextView endedBtn;
	
	private ViewPager viewPager;
	
	private final int TAB_UPCOMING = 0;
	private final int TAB_ACTIVE = 1;
	private final int TAB_ENDED = 2;

	/**
	 * The screen starts on the active tab.
	 */
	int currentTab = TAB_ACTIVE;
	
	@Override
    protected void onLogin() throws RemoteClient.FriendlyException {
		
		setContentViewWithChatShell(R.layout.activity_competition);
		setTitle("Competition");
		
		viewPager = (ViewPager) findViewById(R.id.competition_view_pager);
        upcomingBtn = (MagicTextView) findViewById(R.id.competition_upcoming_btn);
        activeBtn = (MagicTextView) findViewById(R.id.competition_active_btn);
        endedBtn = (MagicTextView) findViewById(R.id.competition_ended_btn);
				
		String loadingMessage = "Loading";
		core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(loadingMessage) {
			@Override
			protected void onResult(JSONObject result) throws RemoteClient.FriendlyException {	
				
				CompetitionPagerAdapter adapter = new CompetitionPagerAdapter(getSupportFragmentManager());
		        viewPager.setAdapter(adapter);
		        
		        // Clears all OnPageChangedListeners, if any exist 
		        viewPager.clearOnPageChangeListeners();
		        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		        	
		        	@Override
		        	public void onPageSelected(int position) {
		        		viewPager.getAdapter().notifyDataSetChanged();
		        		
		        		currentTab = position;
		        		updateTabSelection();
		            }
		        });
		        
		        // Each tab button's view tag must hold its page index as a numeric string; see
		        // TabButtonOnClickListener.
		        upcomingBtn.setOnClickListener(new TabButtonOnClickListener());
		        activeBtn.setOnClickListener(new TabButtonOnClickListener());
		        endedBtn.setOnClickListener(new TabButtonOnClickListener());
		        
		        // Moves the pager to currentTab first, then highlights the buttons to match.
		        updateViewPagerPosition();
		        updateTabSelection();
			}			
		});
	}
	
	private void updateTabSelection() {
		upcomingBtn.setSelected(currentTab == TAB_UPCOMING);
        activeBtn.setSelected(currentTab == TAB_ACTIVE);
        endedBtn.setSelected(currentTab == TAB_ENDED);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Detaching releases the pager's fragments while paused. A new adapter is set only in the
		// login callback.
		if(viewPager != null)
			viewPager.setAdapter(null);
	}
	
	@Override
	public void onResume() {
		// A logged-out resume drops any adapter still attached before the base resume runs.
		if(!core.isLoggedIn() && viewPager != null && viewPager.getAdapter() != null) {
			
			viewPager.setAdapter(null);
		}		
		
		super.onResume();
	}

	public void updateViewPagerPosition() {
		viewPager.setCurrentItem(currentTab);
	}
	
	
    public class CompetitionPagerAdapter extends FragmentStatePagerAdapter {

	    public CompetitionPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
		@Override
	    public Fragment getItem(int position) {
		    // Any position other than 0 or 1 yields the finished list; getCount limits positions
		    // to 0 to 2.
		    return position == 0 ? CompetitionUpcomingListFragment.newInstance() : 
		    	position == 1 ? CompetitionActiveListFragment.newInstance() : 
		    		CompetitionFinishedListFragment.newInstance();
	    }

		@Override
	    public int getCount() {
	        return 3;
	    }
	}
	
	public class TabButtonOnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Integer.parseInt throws if the tag is missing or not a number. The clicked button is
			// marked selected at once, and the page listener rehighlights all buttons when the
			// page changes.
			viewPager.setCurrentItem(Integer.parseInt(v.getTag().toString()));
			v.setSelected(true);
        }
	}
	
}
