/*
 * Shows one competition instance as a pager with an info tab and, when requested, a leaderboard
 * tab. onCreate reads the instance id and the leaderboard flag from the intent extras. onLogin
 * builds the layout, adapter and tab buttons. The flag decides the page count, the leaderboard
 * button's visibility, and whether position 1 gets a fragment. The adapter is detached on pause.
 */
package ata.squid.kaw.competition;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

public class CompetitionItemActivity extends BaseActivity {

	protected int competitionInstanceId;
	private boolean shouldDisplayLeaderboard;
	private MagicTextView infoTabBtn;
	private MagicTextView leaderboardTabBtn;
	private MagicTextView collectBtn;
	
	private ViewPager viewPager;
	
	private final int TAB_INFO = 0;
	private final int TAB_LEADERBOARD = 1;

	int currentTab = TAB_INFO;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		// The intent must carry extras, or getExtras returns null and this line throws. Missing
		// keys read as 0 and false.
		competitionInstanceId = extras.getInt("competition_instance_id");
		shouldDisplayLeaderboard = extras.getBoolean("should_display_leaderboard");
	}
	
	@Override
    protected void onLogin() throws RemoteClient.FriendlyException {
		
		setContentViewWithChatShell(R.layout.activity_competition_item);
		setTitle("Competition");
		
		viewPager = (ViewPager) findViewById(R.id.competition_item_view_pager);
		infoTabBtn = (MagicTextView) findViewById(R.id.competition_item_info_tab_btn);
		leaderboardTabBtn = (MagicTextView) findViewById(R.id.competition_item_leaderboard_tab_btn);
		collectBtn = (MagicTextView) findViewById(R.id.competition_info_collect_button);
        
		CompetitionPagerAdapter adapter = new CompetitionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	
        	@Override
        	public void onPageSelected(int position) {
        		currentTab = position;
        		updateTabSelection();
            }
        });
        
        infoTabBtn.setOnClickListener(new TabButtonOnClickListener());	    
        // Without a leaderboard, its button gets no listener and is removed from the layout.
        if(shouldDisplayLeaderboard)
        	leaderboardTabBtn.setOnClickListener(new TabButtonOnClickListener());
        else
        	leaderboardTabBtn.setVisibility(View.GONE);
        
        // currentTab starts at TAB_INFO, so the screen opens on the info page.
        viewPager.setCurrentItem(currentTab);
        updateTabSelection();
	}
	
	private void updateTabSelection() {
		infoTabBtn.setSelected(currentTab == TAB_INFO);
        leaderboardTabBtn.setSelected(currentTab == TAB_LEADERBOARD);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(viewPager != null)
			viewPager.setAdapter(null);
	}
	
    public class CompetitionPagerAdapter extends FragmentStatePagerAdapter {

	    public CompetitionPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
		@Override
	    public Fragment getItem(int position) {
		    // The null branch is never reached through the pager, because getCount returns 1 when
		    // there is no leaderboard.
		    return position == 0 ? CompetitionInfoFragment.newInstance() : 
		    	shouldDisplayLeaderboard && position == 1 ? CompetitionLeaderboardFragment.newInstance() :
		    		null;
	    }
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate its fragments on every
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
	    public int getCount() {
			return shouldDisplayLeaderboard ? 2 : 1;
	    }
	}
	
	public class TabButtonOnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// The button's view tag must be the page index as a numeric string, or parseInt
			// throws.
			viewPager.setCurrentItem(Integer.parseInt(v.getTag().toString()));
			v.setSelected(true);
        }
	}
	
}
