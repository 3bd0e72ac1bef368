/*
 * Shows one individual guild-war round with a live countdown and lets the player join or leave it.
 * onLogin takes the round from the intent extras unless one is already held, builds the countdown
 * panel controller, runs a forced refresh, then starts a one-second Timer whose task posts
 * updateRound to the main looper. updateRound works out the phase by comparing server time with
 * signupEndDate, startDate and endDate in that order. It refreshes the countdown on every tick but
 * rebuilds labels, buttons and image only when the phase changes or a refresh is forced. Join and
 * leave replace the held round with the server's reply and force a refresh.
 */
package ata.squid.kaw.profile;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.kaw.R;

import java.util.Timer;
import java.util.TimerTask;

public class IndividualRoundSignupActivity extends BaseActivity {
	
	@Injector.InjectView(R.id.guild_round_signup)
	public ImageButton signupButton;
	
	@Injector.InjectView(R.id.guild_round_leave)
	public ImageButton leaveButton;
	
	@Injector.InjectView(R.id.guild_war_round_detail_countdown_panel)
	public View countDownPanel;
	
	@Injector.InjectView(R.id.guild_war_round_detail_label)
	public TextView roundSeasonName;
	
	@Injector.InjectView(R.id.guild_war_round_detail_event_name)
	public TextView roundName;
	
	@Injector.InjectView(R.id.guild_war_round_detail_event_description)
	public TextView roundDescription;
	
	@Injector.InjectView(R.id.guild_war_round_detail_header)
	public TextView roundDescriptionHeader;
	
	@Injector.InjectView(R.id.guild_war_round_detail_avatar)
	public ImageView roundDetailAvatar;
	
	@Injector.InjectView(R.id.guild_war_round_button_header)
	public TextView buttonHeader;
	
	private Timer roundTimer = new Timer();
	protected RoundCountdownPanelViewController roundTimerController = null;
	
	GuildWarRound.State oldState;
	
	GuildWarRoundDetail round = null;
	
	/**
	 * Picks a shield drawable from the round's phase and type, testing deadlines in time order so
	 * the first one still ahead wins; e.g. a TOURNAMENT round past signupEndDate but before
	 * startDate gets the incoming tournament image. An unmatched type returns 0. Once the round is
	 * over, FINAL shares the pro shield with ALL_STAR, whereas during the earlier phases it shares
	 * images with TOURNAMENT.
	 */
	public static int getWarRoundImageResource(GuildWarRound round){
		ATAApplication app = SquidApplication.sharedApplication;
		GuildWarRound.Type roundType = GuildWarRound.Type.fromInt(round.type);

		if(app.getCurrentServerTime() < round.signupEndDate){

			switch (roundType) {
				case RATED:
					return R.drawable.guild_seasonal_shield;
				case TOURNAMENT:
				case FINAL:
					return R.drawable.guild_seasonal_tournament_shield;
				case ALL_STAR:
					return R.drawable.guild_pro_shield;
				default:
					return 0;
			}
		}
		
		if(app.getCurrentServerTime() < round.startDate){

			switch (roundType) {
				case RATED:
					return R.drawable.guild_incoming_seasonal;
				case TOURNAMENT:
				case FINAL:
					return R.drawable.guild_incoming_seasonal_tournament;
				case ALL_STAR:
					return R.drawable.guild_incoming_allstar;
				default:
					return 0;
			}
		}
		
		if(app.getCurrentServerTime() < round.endDate){

			switch (roundType) {
				case RATED:
					return R.drawable.guild_ongoing_seasonal;
				case TOURNAMENT:
				case FINAL:
					return R.drawable.guild_ongoing_seasonal_tournament;
				case ALL_STAR:
					return R.drawable.guild_ongoing_allstar;
				default:
					return 0;
			}
		}
		
		// Round is over
		switch (roundType) {
			case RATED:
				return R.drawable.guild_seasonal_shield;
			case TOURNAMENT:
				return R.drawable.guild_seasonal_tournament_shield;
			case FINAL:
			case ALL_STAR:
				return R.drawable.guild_pro_shield;
			default:
				break;
		}
		return 0;
	}
	
	/**
	 * The Timer runs this on its own thread, so each tick posts updateRound to the main looper
	 * before any view is touched.
	 */
	class UpdateCountDownTask extends TimerTask {
		@Override
		public void run() {
		    Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable(){
				@Override
				public void run() {
					updateRound(false);
				}
			});
		}
	}
	
	/**
	 * countDown stays 0 in the OVER phase, so the label then shows zero; e.g. server time 100 with
	 * signupEndDate 160 gives SIGNUP and a countDown of 60, in the same units as the server time.
	 */
	private void updateRound(boolean forceUpdate) {
		long countDown = 0l;
		GuildWarRound.State state;
		if(core.getCurrentServerTime() < round.signupEndDate){
			countDown = round.signupEndDate - core.getCurrentServerTime();
			state = GuildWarRound.State.SIGNUP;
		} else if(core.getCurrentServerTime() < round.startDate){
			countDown = round.startDate - core.getCurrentServerTime();
			state = GuildWarRound.State.REST;
		} else if(core.getCurrentServerTime() < round.endDate){
			countDown = round.endDate - core.getCurrentServerTime();
			state = GuildWarRound.State.ONGOING;
		} else {
			state = GuildWarRound.State.OVER;
		}
		
		// The countdown label updates on every tick, even when nothing else changes.
		roundTimerController.updateTimer(countDown);
		
		// oldState starts null, so the first call rebuilds the views regardless; forceUpdate
		// covers join and leave, where signedUp changes but the phase does not.
		if(state != oldState || forceUpdate){
			
			String seasonName = round.seasonName;
			if(seasonName != null)
				roundSeasonName.setText(seasonName);
			
			roundName.setText(round.name);			
			String description = round.description;
			if(description != null) {
				roundDescription.setText(description);
				
			} else {
				// A missing description hides both the header and the body; nothing here makes
				// them visible again.
				roundDescriptionHeader.setVisibility(View.GONE);
				roundDescription.setVisibility(View.GONE);
			}
			
			// Exactly one of the two buttons is visible, chosen by signedUp, while the phase
			// switch below sets whether it is enabled.
			if(round.signedUp){
				signupButton.setVisibility(View.GONE);
				leaveButton.setVisibility(View.VISIBLE);
			} else {
				leaveButton.setVisibility(View.GONE);
				signupButton.setVisibility(View.VISIBLE);
			}
			
			roundDetailAvatar.setImageResource(getWarRoundImageResource(round));
			
			// ONGOING and REST disable both buttons; SIGNUP enables the signup button only when
			// the player is not signed up and leaves the leave button's enabled state as it was.
			switch(state){
				case ONGOING:
					countDownPanel.setVisibility(View.VISIBLE);
					signupButton.setEnabled(false);
					leaveButton.setEnabled(false);
					roundTimerController.updateTimerTitleLabel(getString(R.string.guild_event_ends_in));
					if(round.signedUp) {
						if(round.matchedGuildId != null){
							buttonHeader.setText(R.string.guild_event_war_started);
						} else {
							buttonHeader.setText(R.string.individual_war_started_no_match);
						}
					} else {
						buttonHeader.setText(R.string.individual_war_started_not_participating);
					}
					break;
				case OVER:
					// When the round has ended, the screen closes instead of showing a final
					// state.
					finish();
					break;
				case REST:
					roundTimerController.updateTimerTitleLabel(getString(R.string.guild_event_starts_in));
					signupButton.setEnabled(false);
					leaveButton.setEnabled(false);
					if(round.signedUp){
						buttonHeader.setText(R.string.guild_event_signup_closed);
					} else {
						buttonHeader.setText(R.string.individual_event_signup_closed_not_participating);
					}
					break;
				case SIGNUP:
					roundTimerController.updateTimerTitleLabel(getString(R.string.guild_event_signup_clises_in));
					if(round.signedUp){
						buttonHeader.setText(R.string.individual_event_signed_up);
					} else {
						buttonHeader.setText(R.string.individual_event_not_signed_up);
						signupButton.setEnabled(true);
					}
					break;
			}
		}
		
		// Saved so the next tick can tell whether the phase has changed.
		oldState = state;
	}
	
	/**
	 * The server's reply becomes the held round, and the refresh is forced because signing up
	 * rarely changes the phase.
	 */
	public void onJoinRound(View v){
		core.guildManager.joinIndividualRound(round.id, new ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_event_signing_up)) {
			@Override
			protected void onResult(GuildWarRoundDetail round) throws RemoteClient.FriendlyException {
				IndividualRoundSignupActivity.this.round = round;
				updateRound(true);
			}
		});
	}
	
	public void onLeaveRound(View v){
		// The leave request is sent only after the player confirms the dialog; the reply then
		// replaces the round just as on join.
		ActivityUtils.showConfirmationDialog(this, getString(R.string.guild_event_leave_confirm), R.string._leave, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.guildManager.leaveIndividualRound(round.id, new ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_event_leaving)) {
					@Override
					protected void onResult(GuildWarRoundDetail round) throws RemoteClient.FriendlyException {
						IndividualRoundSignupActivity.this.round = round;
						updateRound(true);
					}
				});
			}
		});
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithChatShell(R.layout.individual_round_signup);
		setTitle("Individual Round");
		// A round already held, such as one returned by join or leave, is kept on a later login;
		// otherwise the extras must carry it under "round".
		if(round == null)
			round = (GuildWarRoundDetail) getIntent().getExtras().get("round");
		
		// Must exist before updateRound runs, since updateRound writes to it straight away.
		roundTimerController = new RoundCountdownPanelViewController(countDownPanel);
		
		updateRound(true);
		// The first tick comes after one second because the forced refresh just drew the current
		// state.
		roundTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 1000l, 1000l);
	}
	
	@Override
    public void onStop() {
		super.onStop();
		// A cancelled Timer cannot schedule again, so a fresh one replaces it for the next
		// onLogin.
		roundTimer.cancel();
		roundTimer.purge();
		roundTimer = new Timer();
	}
	
	/**
	 * Holds the countdown panel's two labels, which are injected from the view passed in.
	 */
	public class RoundCountdownPanelViewController extends Injector.InjectorViewController{
		
		@Injector.InjectView(R.id.war_timer_label)
		public TextView roundTimerLabel;
		
		@Injector.InjectView(R.id.war_timer_title_label)
		public TextView roundTimerTitleLabel;

		public RoundCountdownPanelViewController(View view) {
			super(view, RoundCountdownPanelViewController.class);
		}
		
		public void updateTimer(long remaining){
			roundTimerLabel.setText(Utility.formatHHMMSS(remaining));
		}
		
		public void updateTimerTitleLabel(String text){
			roundTimerTitleLabel.setText(text);
		}
	}
}
