/*
 * Shows a guild's war rounds in two tabs, one for upcoming rounds and one for past rounds, each
 * backed by its own list adapter. After login the layout is set and the schedule is requested.
 * When the result arrives it is stored and the tabs are built, so setupTab and updateTabs need
 * war_schedule to be non-null. Changing tabs rebuilds the adapter only for the tab now shown.
 * Tapping a row opens the round detail screen with that round passed as an intent extra.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarSchedule;
import ata.squid.kaw.R;

import java.util.List;

public class GuildWarScheduleActivity extends BaseActivity {
	@Injector.InjectView(R.id.guild_war_schedule_active)
	private AmazingListView activelist;
	@Injector.InjectView(R.id.guild_war_schedule_finished)
	private AmazingListView finishedlist;
	@Injector.InjectView(android.R.id.tabhost)
	protected TabHost tabHost;
	
	/**
	 * A new adapter replaces these each time updateTabs runs for their tab; they are not reused
	 * between tab switches.
	 */
	warScheduleAdapter activeWarScheduleAdapter = null;
	warScheduleAdapter finishedWarScheduleAdapter = null;
	
	/**
	 * Stays null until the schedule request returns, and updateTabs reads its round lists without
	 * a null check.
	 */
	GuildWarSchedule war_schedule = null;
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithChatShell(R.layout.guild_war_schedule);
		setTitle(R.string.guild_war_schedule_title);
		// onResult runs only after the schedule is fetched, so the tab host is filled only once
		// there is data to show.
		core.guildManager.getGuildWarSchedule(new BaseActivity.ProgressCallback<GuildWarSchedule>(ActivityUtils.tr(R.string.get_guild_war_schedule)) {
			@Override protected void onResult(GuildWarSchedule warSchedule) {
				GuildWarScheduleActivity.this.war_schedule = warSchedule;
				GuildWarScheduleActivity.this.setupTab();
			}
		});
	}
	
	/**
	 * Index of the tab last shown, refreshed by updateTabs: 0 is the active list and 1 is the
	 * finished list.
	 */
	private int currentTab = 0;
	protected void setupTab() {
		// Tabs are already set up
		if (tabHost.getTabContentView() != null) {
			return;
		}
		// A TabHost found by view id must have setup() called before any addTab call.
		tabHost.setup();
		
		SquidTabHeader activeHeader = new SquidTabHeader(this);
		activeHeader.setHeaderBackground(R.drawable.tab_header_left_selector);
		activeHeader.setHeader(null, R.drawable.guild_war_schedule_header_active_selector);
		
		TabHost.TabSpec activeTab = tabHost.newTabSpec("active")
				.setIndicator(activeHeader.getHeader());
		// Each tab's content is one of the injected list views, so each tab shows exactly one
		// list.
		activeTab.setContent(R.id.guild_war_schedule_active);
		tabHost.addTab(activeTab);
		
		SquidTabHeader finishedHeader = new SquidTabHeader(this);
		finishedHeader.setHeaderBackground(R.drawable.tab_header_right_selector);
		finishedHeader.setHeader(null, R.drawable.guild_war_schedule_header_finished_selector);
		
		TabHost.TabSpec finishedTab = tabHost.newTabSpec("finished")
				.setIndicator(finishedHeader.getHeader());
		finishedTab.setContent(R.id.guild_war_schedule_finished);
		tabHost.addTab(finishedTab);
		
		// Fills the tab selected at start, because the change listener is attached only after this
		// call; later selections go through the listener.
		updateTabs();
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String name) {
				GuildWarScheduleActivity.this.updateTabs();
			}
		});
	}
	
	protected void updateTabs() {
		currentTab = tabHost.getCurrentTab();
		
		if (currentTab == 0) {
			activelist.setEmptyView(getLayoutInflater().inflate(
					R.layout.empty_view, null), getString(R.string.guild_events_no_active_war));
			activelist.setLoadingView(getLayoutInflater()
					.inflate(R.layout.loading_view, null));
			
			// future_rounds feed the active tab and past_rounds feed the finished tab.
			activeWarScheduleAdapter = getWarScheduleAdapter(war_schedule.future_rounds);
			activelist.setAdapter(activeWarScheduleAdapter);
		} else if (currentTab == 1) {
			finishedlist.setEmptyView(getLayoutInflater().inflate(
					R.layout.empty_view, null), getString(R.string.guild_events_no_incoming_war));
			finishedlist.setLoadingView(getLayoutInflater()
					.inflate(R.layout.loading_view, null));
			finishedWarScheduleAdapter = getWarScheduleAdapter(war_schedule.past_rounds);
			finishedlist.setAdapter(finishedWarScheduleAdapter);
		}
	}
	
	protected warScheduleAdapter getWarScheduleAdapter(List<GuildWarRound> wars) {
		return new warScheduleAdapter(wars);
	}
	
	/**
	 * Holds the views of one row of guild_war_schedule_item, filled by injection when a row is
	 * inflated.
	 */
	public static class RoundsViewHolder
	{
		@Injector.InjectView(R.id.round_view)
		public View round_view;
		@Injector.InjectView(R.id.round_start_date)
		public TextView round_start_date;
		@Injector.InjectView(R.id.round_name)
		public TextView round_name;
	}
	
	/**
	 * Binds GuildWarRound items to schedule rows, and reaches the enclosing activity for time
	 * conversion and for starting the detail screen.
	 */
	public class warScheduleAdapter extends
			AmazingAdapter<RoundsViewHolder, GuildWarRound> {
		public warScheduleAdapter(List<GuildWarRound> wars) {
			super(GuildWarScheduleActivity.this, R.layout.guild_war_schedule_item,
					RoundsViewHolder.class, wars);
		}
		@Override
		protected void bindView(int position, final GuildWarRound war, View view, ViewGroup parent,
				final RoundsViewHolder holder) {
			holder.round_name.setText(war.name);
			// startDate is in server time, so it is converted to local time before being formatted
			// as an absolute time string.
			holder.round_start_date.setText(TunaUtility.getAbsoluteTimeString(GuildWarScheduleActivity.this.core.getLocalTimeFromServerTime(war.startDate)));
			// A fresh listener is set on every bind, so a reused row opens the round it shows now,
			// captured through the final war parameter.
			holder.round_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = ActivityUtils.appIntent(GuildWarScheduleRoundDetailActivity.class);
					// The detail screen reads the round back under this same "round" key.
					intent.putExtra("round", war);
					GuildWarScheduleActivity.this.startActivity(intent);
				}
			});
		}
	}
}
