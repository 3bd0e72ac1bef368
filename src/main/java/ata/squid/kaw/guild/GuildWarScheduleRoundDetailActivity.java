/*
 * Shows one war round's name, local date range, shield image and a text summary of its rules. The
 * round comes from the "round" intent extra. Its event type is then fetched by type id, and
 * updateDetails runs only once both round and gwret are set. renderContentView does nothing, and
 * guild profile updates just redraw the details.
 */
package ata.squid.kaw.guild;

import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundEventType;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

public class GuildWarScheduleRoundDetailActivity extends BaseGuildActivity {
	@Injector.InjectView(R.id.guild_war_round_detail_name)
	public TextView roundName;
	@Injector.InjectView(R.id.guild_war_round_detail_description)
	public TextView roundDescription;
	@Injector.InjectView(R.id.guild_war_round_detail_date)
	public TextView roundDate;
	@Injector.InjectView(R.id.guild_war_round_detail_avatar)
	public ImageView roundAvatar;
	
	/**
	 * Kept across onLogin calls, so a later login reuses the round and event type and skips the
	 * request.
	 */
	GuildWarRound round = null;
	GuildWarRoundEventType gwret = null;
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setTitle("War Schedule");
		setContentViewWithChatShell(R.layout.guild_war_schedule_round_detail);
		
		// The launching intent must carry the round under "round"; it is read only while round is
		// still null.
		if (round == null)
			round = (GuildWarRound)getIntent().getExtras().get("round");
		
		if (gwret == null) {
			core.guildManager.getGuildWarRoundEventType(round.type, new BaseActivity.ProgressCallback<ImmutableList<GuildWarRoundEventType>>(ActivityUtils.tr(R.string.get_guild_war_round_event_type)) {
				@Override
				protected void onResult(ImmutableList<GuildWarRoundEventType> event_types) {
					// Only the first event type in the returned list is used.
					GuildWarScheduleRoundDetailActivity.this.gwret = event_types.get(0);
					GuildWarScheduleRoundDetailActivity.this.updateDetails();
				}
			});
		}
		else {
			updateDetails();
		}
	}
	
	// do nothing
	@Override
	protected void renderContentView() {
		
	}
	
	@Override
	protected void updateProfileView(GuildProfile guildProfile) {
		updateDetails();
	}
	
	/**
	 * Maps the round's numeric type to a shield drawable. ALL_STAR and FINAL share one image, and
	 * any other type gives 0, which updateDetails treats as "no image".
	 */
	public static int getWarRoundImageResource(GuildWarRound round) {
		SquidApplication app = SquidApplication.sharedApplication;
		switch (GuildWarRound.Type.fromInt(round.type)) {
			case RATED:
				return R.drawable.guild_seasonal_shield;
			case TOURNAMENT:
				return R.drawable.guild_seasonal_tournament_shield;
			case ALL_STAR:
			case FINAL:
				return R.drawable.guild_pro_shield;
		}
		
		return 0;
	}
	
	private void updateDetails() {
		roundName.setText(round.name);
		
		// Only the displayed range is converted to local time; the duration below is computed from
		// the unconverted server times.
		long localStartDate = core.getLocalTimeFromServerTime(round.startDate);
		long localEndDate = core.getLocalTimeFromServerTime(round.endDate);
		
		roundDate.setText(TunaUtility.getAbsoluteTimeRangeString(localStartDate, localEndDate));
		
		int resource = getWarRoundImageResource(round);
		if (resource != 0)
			roundAvatar.setImageDrawable(getResources().getDrawable(resource));
		
		String details = round.description;
		
		// Each assignment appends to the running text and also copies it into the next variable,
		// so each later variable holds all earlier lines and rosterSize ends up with the full
		// description.
		String type = details += "\n";
		type += "\nType: ";
		type += gwret.name;
		
		String duration = type += "\nDuration: ";
		duration += TunaUtility.getDurationTimeString(round.endDate - round.startDate);
		
		String maxCrystals = duration += "\nHealth Crystals: ";
		maxCrystals += gwret.war_regen_limit;
		
		String knockoutType = maxCrystals += "\nKnockout Type: ";
		int bufferTime = gwret.knockout_revive_time_buffer;
		int winnerBufferTime = gwret.knockout_revive_max_second;
		
		// Example: buffer 20 and winner 10 gives Classic, buffer 60 and winner 10 gives Advantage,
		// buffer 20 and winner 40 gives Random, and buffer 60 and winner 40 gives both.
		if (bufferTime <= 30 && winnerBufferTime < 30)
			knockoutType += "Classic";
	    else if (bufferTime > 30 && winnerBufferTime < 30)
	    	knockoutType += "Advantage";
	    else if (bufferTime <= 30)
	    	knockoutType += "Random";
		else
	    	knockoutType += "Advantage and Random";
		
		String timeType = knockoutType += "\nKnockout Time: ";
		// Example: regen_time 600, buffer 60 and winner 60 give knockoutTime 480. That makes min 8
		// and max (60+480+60)/60 = 10, shown as "8-10 minutes"; with both buffers 0 it shows "10
		// minutes".
		float knockoutTime = gwret.regen_time - bufferTime - winnerBufferTime;
		float minTime = knockoutTime / 60.0f;
		int min = Math.round(minTime);
		
		float maxTime = (bufferTime + knockoutTime + winnerBufferTime) / 60.0f;
		int max = Math.round(maxTime);
		
		if (min == max)
			timeType += min + " minutes";
		else
			timeType += min + "-" + max + " minutes";
		
		String defendWeak = timeType += "\nHit Restrictions: ";
		if (gwret.defender_too_weak)
			defendWeak += "On";
		else
			defendWeak += "Off";
			
		String rosterSize = defendWeak += "\nRoster Size: ";
		// A size of 0 means no limit on that end. For example, min 0 and max 50 shows "Max of 50",
		// and min 20 and max 0 shows "Min of 20".
		if (round.minGuildSize == round.maxGuildSize)
			if (round.minGuildSize == 0)
				rosterSize += "No restrictions";
			else
				rosterSize += round.minGuildSize;
		else if (round.minGuildSize == 0)
			rosterSize += "Max of " + round.maxGuildSize;
		else if (round.maxGuildSize == 0)
			rosterSize += "Min of " + round.minGuildSize;
		else
			rosterSize += round.minGuildSize + "-" + round.maxGuildSize;
		
		roundDescription.setText(rosterSize);
	}
}
