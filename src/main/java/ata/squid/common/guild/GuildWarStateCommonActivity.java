/*
 * Shows a guild's war status as one of four panels (peace, challenge, incoming war, active war),
 * built by the subclass factory createWarStateController and placed inside warStateDetails. Each
 * profile update runs updateWarState, which rebuilds the panel only when the kind of war state
 * changes and otherwise refreshes it in place. It also starts a one-second Timer whose task hops
 * to the main looper to tick the countdown of any non-peace panel. When a countdown reaches zero,
 * the profile reloads from the server, which may move the screen to the next state. Button
 * handlers confirm first and then call core.guildManager, and onStop cancels the timer.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.panel.WarOpponentPanelViewController;
import ata.squid.common.guild.panel.WarStatsPanelController;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarRequest;
import ata.squid.core.models.player.GuildInfo;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GuildWarStateCommonActivity extends BaseGuildActivity {
	/**
	 * Shows up to three acceptance votes for an incoming war request. Slot N reads
	 * acceptingUserIdN and acceptingUsernameN, and acceptingVotesRequired decides how many slots
	 * appear.
	 */
	public class WarVotePanelController extends Injector.InjectorViewController {
		@Injector.InjectView(R.id.war_your_vote_panel)
		public View warYourVotePanel;
		@Injector.InjectView(R.id.war_your_vote_label)
		public TextView warYourVoteLabel;

		@Injector.InjectView(R.id.war_vote_avatar1)
		public ImageView warVoteAvatar1;
		@Injector.InjectView(R.id.war_vote_avatar2)
		public ImageView warVoteAvatar2;
		@Injector.InjectView(R.id.war_vote_avatar3)
		public ImageView warVoteAvatar3;

		@Injector.InjectView(R.id.war_vote_label1)
		public TextView warVoteLabel1;
		@Injector.InjectView(R.id.war_vote_label2)
		public TextView warVoteLabel2;
		@Injector.InjectView(R.id.war_vote_label3)
		public TextView warVoteLabel3;

		@Injector.InjectView(R.id.war_vote_panel1)
		public View warVotePanel1;
		@Injector.InjectView(R.id.war_vote_panel2)
		public View warVotePanel2;
		@Injector.InjectView(R.id.war_vote_panel3)
		public View warVotePanel3;

		@Injector.InjectView(R.id.war_vote_progress)
		public ProgressBar warVoteProgress;
		@Injector.InjectView(R.id.war_vote_progress_label)
		public TextView warVoteProgressLabe;

		@Injector.InjectView(R.id.war_challenge_decision)
		public View warChallengeDecision;

		@Injector.InjectView(R.id.war_challenge_accept)
		public View warChallengeAcceptButton;

		@Injector.InjectView(R.id.war_challenge_reject)
		public View warChallengeRejectButton;

		public WarVotePanelController(View votePanel) {
			super(votePanel, WarVotePanelController.class);
		}

		public WarVotePanelController(ViewGroup parent, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, viewHolderType);
		}

		/**
		 * A null username marks a slot nobody has filled yet, so it gets the unconfirmed avatar.
		 */
		public int getVoteAvatar(String user) {
			if (user == null) {
				return R.drawable.guild_avatar_vote_unconfirmed;
			}
			return R.drawable.guild_avatar_vote_confirm;
		}

		/**
		 * Returns 0 or 1, so adding it across the visible slots counts the filled ones.
		 */
		public int getVoteCount(String user) {
			if (user == null) {
				return 0;
			}
			return 1;
		}

		public CharSequence formatVoteUserLabel(String user) {
			if (user == null) {
				return ActivityUtils.tr(R.string.guild_war_challenge_no_vote);
			}
			return ActivityUtils.tr(R.string.guild_war_challenge_vote_accept, user);
		}

		/**
		 * For example, acceptingVotesRequired = 2 with usernames "a" and null shows panels 1 and
		 * 2, hides panel 3, gives votecount 1 and the label "1/2 votes".
		 */
		public void updateWithWarRequest(GuildWarRequest warRequest) {
			if (GuildMember.GuildMemberRole.canRunWar(guildProfile.role)) {
				warYourVotePanel.setVisibility(View.VISIBLE);
				// All three ids are checked here whatever acceptingVotesRequired is, while
				// ownVoted below only looks at the slots that are shown.
				if (ownUserId == warRequest.acceptingUserId1 || ownUserId == warRequest.acceptingUserId2 || ownUserId == warRequest.acceptingUserId3) {
					warYourVoteLabel.setText(R.string.guild_war_already_voted);
				} else {
					warYourVoteLabel.setText(R.string.guild_war_vote_not_admin);
				}
			} else {
				warYourVotePanel.setVisibility(View.GONE);
			}

			// Hide every slot first, so a slot shown for an earlier request stays hidden when a
			// later request needs fewer votes.
			warVotePanel1.setVisibility(View.GONE);
			warVotePanel2.setVisibility(View.GONE);
			warVotePanel3.setVisibility(View.GONE);

			int votecount = 0;

			boolean ownVoted = false;
			if (warRequest.acceptingVotesRequired > 0) {
				warVotePanel1.setVisibility(View.VISIBLE);
				warVoteAvatar1.setImageResource(getVoteAvatar(warRequest.acceptingUsername1));
				warVoteLabel1.setText(formatVoteUserLabel(warRequest.acceptingUsername1));
				votecount += getVoteCount(warRequest.acceptingUsername1);
				if (warRequest.acceptingUserId1 == ownUserId) {
					ownVoted = true;
				}
			}

			if (warRequest.acceptingVotesRequired > 1) {
				warVotePanel2.setVisibility(View.VISIBLE);
				warVoteAvatar2.setImageResource(getVoteAvatar(warRequest.acceptingUsername2));
				warVoteLabel2.setText(formatVoteUserLabel(warRequest.acceptingUsername2));
				votecount += getVoteCount(warRequest.acceptingUsername2);
				if (ownVoted || warRequest.acceptingUserId2 == ownUserId) {
					ownVoted = true;
				}
			}

			if (warRequest.acceptingVotesRequired > 2) {
				warVotePanel3.setVisibility(View.VISIBLE);
				warVoteAvatar3.setImageResource(getVoteAvatar(warRequest.acceptingUsername3));
				warVoteLabel3.setText(formatVoteUserLabel(warRequest.acceptingUsername3));
				votecount += getVoteCount(warRequest.acceptingUsername3);
				if (ownVoted || warRequest.acceptingUserId3 == ownUserId) {
					ownVoted = true;
				}
			}

			// Only the bar is null-checked, so a layout without it still gets the text label.
			if (warVoteProgress != null) {
				warVoteProgress.setMax(warRequest.acceptingVotesRequired);
				warVoteProgress.setProgress(votecount);
			}
			warVoteProgressLabe.setText("" + votecount + "/" + warRequest.acceptingVotesRequired + " votes");

			// The accept/reject buttons appear only for roles that can run a war and only if the
			// user's id is in none of the shown slots.
			if (!ownVoted && GuildMember.GuildMemberRole.canRunWar(guildProfile.role)) {
				warChallengeDecision.setVisibility(View.VISIBLE);
			} else {
				warChallengeDecision.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wraps the countdown text and its title. updateTimer gets a server-time difference and
	 * formats it with Utility.formatHHMMSS.
	 */
	public class WarTimerPanelViewController extends Injector.InjectorViewController {
		@Injector.InjectView(R.id.war_timer_label)
		public TextView warTimerLabel;
		@Injector.InjectView(R.id.war_timer_title_label)
		public TextView warTimerTitleLabel;

		public WarTimerPanelViewController(View timerPanel) {
			super(timerPanel, WarTimerPanelViewController.class);
		}

		public void updateTimer(long waitTime) {
			warTimerLabel.setText(Utility.formatHHMMSS(waitTime));
		}

		public void updateTimerTitleLabel(CharSequence title) {
			warTimerTitleLabel.setText(title);
		}
	}

	/**
	 * Shows the duration, roster-lock and start-time rows. showRosterLocked, which showOptions
	 * sets, decides in updateWithWar whether the roster row gets text or is hidden, so the order
	 * of those two calls matters.
	 */
	public class WarOptionPanelViewController extends Injector.InjectorViewController {
		private boolean showRosterLocked = true;

		@Injector.InjectView(R.id.war_option_duration)
		public TextView warOptionDuration;

		@Injector.InjectView(R.id.war_option_roster)
		public TextView warOptionRoster;

		@Injector.InjectView(R.id.war_option_begins)
		public TextView warOptionBegins;

		public WarOptionPanelViewController(View opponentPanel) {
			super(opponentPanel, WarOptionPanelViewController.class);
		}

		public void showOptions(boolean duration, boolean roster, boolean begins) {
			showRosterLocked = roster;
			if (duration) {
				warOptionDuration.setVisibility(View.VISIBLE);
			} else {
				warOptionDuration.setVisibility(View.GONE);
			}
			if (roster) {
				warOptionRoster.setVisibility(View.VISIBLE);
			} else {
				warOptionRoster.setVisibility(View.GONE);
			}
			if (begins) {
				warOptionBegins.setVisibility(View.VISIBLE);
			} else {
				warOptionBegins.setVisibility(View.GONE);
			}
		}

		/**
		 * A null lockInfo leaves the roster text unchanged.
		 */
		public void updateRosterLockInfo(CharSequence lockInfo) {
			if (lockInfo != null) {
				warOptionRoster.setText(lockInfo);
			}
		}

		/**
		 * The start time is startDate minus the current server time, cast to int, so it goes
		 * negative once the war has begun. With showRosterLocked false, the roster row is hidden,
		 * not rewritten.
		 */
		public void updateWithWar(GuildWar war) {
			if (war.lockRoster && showRosterLocked) {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			} else if (showRosterLocked) {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_unlocked));
			} else {
				warOptionRoster.setVisibility(View.GONE);
			}
			warOptionBegins.setText(ActivityUtils.tr(R.string.guild_war_option_starts_in, Utility.formatDuration((int)(war.startDate - core.getCurrentServerTime()))));
			warOptionDuration.setText(ActivityUtils.tr(R.string.guild_war_option_duration, Utility.formatDuration((int)(war.endDate - war.startDate))));
		}

		/**
		 * Unlike updateWithWar, this never hides the roster row, and it leaves the start-time
		 * row's text unchanged.
		 */
		public void updateWithWarRequest(GuildWarRequest warRequest) {
			if (warRequest.lockRoster && showRosterLocked) {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			} else {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_unlocked));
			}
			warOptionDuration.setText(ActivityUtils.tr(R.string.guild_war_option_duration, Utility.formatDuration((int)(warRequest.endDate - warRequest.startDate))));
		}
	}

	/**
	 * Base for the four state panels. Each one inflates viewLayout into parent, and update()
	 * redraws it from guildProfile.
	 */
	public abstract class WarStatePanelController extends Injector.InjectorViewController {
		public WarStatePanelController(ViewGroup parent, int viewLayout, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, viewLayout, viewHolderType);
		}

		public abstract void update();
	}

	/**
	 * Shared by the challenge, incoming and war panels. The subclass constructor sets
	 * targetStateEndDate after this constructor has run, and the countdown counts toward that
	 * value.
	 */
	public abstract class NonPeacePanelController extends WarStatePanelController {
		@Injector.InjectView(R.id.war_join_button)
		public View warJoinButton;

		@Injector.InjectView(R.id.war_countdown_panel)
		public View countDownPanel;

		@Injector.InjectView(R.id.war_opponents_panel)
		public View warOpponentsPanel;

		@Injector.InjectView(R.id.war_option_panel)
		public View warOptionPanel;

		@Injector.InjectView(R.id.war_option_duration)
		public TextView warOptionDuration;

		@Injector.InjectView(R.id.war_option_roster)
		public TextView warOptionRoster;

		protected long targetStateEndDate = 0;

		protected WarTimerPanelViewController warTimerController = null;
		protected WarOpponentPanelViewController opponentController = null;
		protected WarOptionPanelViewController optionController = null;

		public NonPeacePanelController(ViewGroup parent, int viewLayout, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, viewLayout, viewHolderType);

			// Built after super(), so the injected sub-views already exist when they are handed to
			// the sub-controllers.
			warTimerController = new WarTimerPanelViewController(countDownPanel);
			opponentController = new WarOpponentPanelViewController(warOpponentsPanel);
			optionController = new WarOptionPanelViewController(warOptionPanel);
		}

		/**
		 * Runs once a second from the timer and also from update(). Example: target 1000, server
		 * time 1003 gives -3, so 0 is shown and a reload is requested. This repeats on every tick
		 * until the reload changes the panel.
		 */
		public void updateCountDown() {
			long waitTime = targetStateEndDate - core.getCurrentServerTime();
			if (waitTime <= 0) {
				waitTime = 0;
				guildProfile.loadFromServer();
			}
			warTimerController.updateTimer(waitTime);
		}

		@Override
		public void update() {
			updateJoinButton();
			updateOpponents();
			updateCountDown();
			view.setVisibility(View.VISIBLE);
		}

		/**
		 * The button is hidden for non-members, when guildInfo is missing, or when warState is 3,
		 * and shown when it is 2. Any other value leaves its visibility as it was.
		 */
		protected void updateJoinButton() {
			if (warJoinButton == null) {
				return;
			}

			if (!GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
				warJoinButton.setVisibility(View.GONE);
			} else {
				GuildInfo info = guildProfile.guildInfo;
				if (info == null) {
					warJoinButton.setVisibility(View.GONE);
				} else if (info.warState == 3) {
					warJoinButton.setVisibility(View.GONE);
				} else if (info.warState == 2) {
					warJoinButton.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * An active war takes priority over a pending request. With neither, the opponent panel
		 * keeps its old contents.
		 */
		protected void updateOpponents() {
			Guild guild = guildProfile.guild;

			if (guild.war != null) {
				opponentController.updateWithWar(guild.war);
			} else if (guild.warRequest != null) {
				opponentController.updateWithWarRequest(guild.warRequest);
			}
		}
	}

	/**
	 * Active-war panel. Its countdown runs to war.endDate.
	 */
	public abstract class WarPanelController extends NonPeacePanelController {
		@Injector.InjectView(R.id.war_forfeit_panel)
		public View warForfeitPanel;

		@Injector.InjectView(R.id.war_forfeit_button)
		public View warForfeitButton;

		@Injector.InjectView(R.id.war_requesting_guild_roster)
		public View requestingGuildRoster;

		@Injector.InjectView(R.id.war_accepting_guild_roster)
		public View acceptingGuildRoster;

		@Injector.InjectView(R.id.war_stats_panel)
		public View warStatsPanel;

		private WarStatsPanelController warStatsPanelController = null;

		public WarPanelController(ViewGroup parent, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, R.layout.guild_war_state_war, viewHolderType);

			warStatsPanelController = new WarStatsPanelController(GuildWarStateCommonActivity.this, warStatsPanel);

			GuildWar war = guildProfile.guild.war;
			targetStateEndDate = war.endDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_ends_in).toString());
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			// updateWithWar runs while showRosterLocked still has its default of true. showOptions
			// then hides the roster and start rows, leaving only the duration.
			optionController.updateWithWar(war);
			optionController.showOptions(true, false, false);
		}

		/**
		 * The forfeit panel shows only for roles that can run a war, and only while the computed
		 * state is WAR.
		 */
		protected void updateForfeit() {
			if (GuildMember.GuildMemberRole.canRunWar(guildProfile.role)) {
				if (warState != null && warState.warState == GuildProfile.GuildWarState.WarState.WAR) {
					warForfeitPanel.setVisibility(View.VISIBLE);
					return;
				}
			}
			warForfeitPanel.setVisibility(View.GONE);
		}

		protected void updateWarStats() {
			warStatsPanelController.updateWithWar(guildProfile.guild.war);
		}

		@Override
		public void update() {
			// The base refresh of join button, opponents and countdown runs first, then stats,
			// then forfeit.
			super.update();
			updateWarStats();
			updateForfeit();
		}
	}

	/**
	 * Incoming-war panel. Its countdown runs to war.startDate, and showOptions runs before
	 * updateWithWar, so the roster row is kept and filled in.
	 */
	public abstract class WarIncomingPanelController extends NonPeacePanelController {
		public WarIncomingPanelController(ViewGroup parent, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, R.layout.guild_war_state_war_incoming, viewHolderType);

			GuildWar war = guildProfile.guild.war;
			targetStateEndDate = war.startDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_starts_in));
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_will_lock));
			optionController.showOptions(true, true, false);
			optionController.updateWithWar(war);
		}
	}

	/**
	 * Challenge panel for a pending war request. It counts down to warRequest.expireDate and shows
	 * all three option rows.
	 */
	public abstract class WarChallengePanelController extends NonPeacePanelController {
		@Injector.InjectView(R.id.war_challenge_summary)
		public TextView warChallengeSummary;

		@Injector.InjectView(R.id.war_vote_panel)
		public View warVotePanel;

		private WarVotePanelController votePanelController = null;

		public WarChallengePanelController(ViewGroup parent, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, R.layout.guild_war_state_challenge, viewHolderType);
			votePanelController = new WarVotePanelController(warVotePanel);

			GuildWarRequest warRequest = guildProfile.guild.warRequest;
			targetStateEndDate = warRequest.expireDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_choose_in));
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_will_lock));
			optionController.showOptions(true, true, true);
			optionController.updateWithWarRequest(warRequest);
		}

		/**
		 * The wording depends on whether the player's own guild (ownGuildId, set in onLogin) is
		 * the accepting guild, the requesting guild, or neither.
		 */
		protected void updateChallengeSummary() {
			GuildWarRequest warRequest = guildProfile.guild.warRequest;

			if (warRequest.acceptingGuildId == ownGuildId) {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_second_person, warRequest.requestingGuildName));
			} else if (warRequest.requestingGuildId == ownGuildId) {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_first_person, warRequest.acceptingGuildName));
			} else {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_third_person, warRequest.requestingGuildName, warRequest.acceptingGuildName));
			}
		}

		protected void updateVotePanel() {
			Guild guild = guildProfile.guild;

			// This compares with the viewed guild's id, not ownGuildId, so the vote panel is
			// hidden when the viewed guild is the one that sent the request.
			if (guild.warRequest.requestingGuildId == guild.id) {
				warVotePanel.setVisibility(View.GONE);
			} else {
				warVotePanel.setVisibility(View.VISIBLE);

				// Rebuilds the controller if it is missing, before passing it the current request.
				if (votePanelController == null) {
					votePanelController = new WarVotePanelController(warVotePanel);
				}
				votePanelController.updateWithWarRequest(guildProfile.guild.warRequest);
			}
		}

		@Override
		public void update() {
			super.update();
			updateVotePanel();
			updateChallengeSummary();
		}
	}

	/**
	 * Peace panel. It is visible only while the state is unknown or PEACE.
	 */
	public abstract class WarPeacePanelController extends WarStatePanelController {
		@Injector.InjectView(R.id.war_declare_button)
		public View warDeclareButton;

		public WarPeacePanelController(ViewGroup parent, Class<? extends Injector.InjectorViewController> viewHolderType) {
			super(parent, R.layout.guild_war_state_peace, viewHolderType);
		}

		protected void updateWarRatingChange() {

		}

		@Override
		public void update() {
			if (warState != null && warState.warState != GuildProfile.GuildWarState.WarState.PEACE) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				// Guild members see no declare button. Everyone else sees it, and
				// updateWarRatingChange runs, which is empty here and can be overridden.
				if (GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
					warDeclareButton.setVisibility(View.GONE);
				} else {
					warDeclareButton.setVisibility(View.VISIBLE);
					updateWarRatingChange();
				}
			}
		}

	}

	/**
	 * Runs on the Timer's background thread, so each tick posts its work to the main looper,
	 * because Android views may only be changed on the UI thread.
	 */
	class UpdateCountDownTask extends TimerTask {
		public void run() {
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable(){
				public void run() {
					// Don't know what state it is in, but if it is NonPeace,
					// then a counter needs to be updated.
					if (currentActiveController instanceof NonPeacePanelController) {
						((NonPeacePanelController) currentActiveController).updateCountDown();
					}
				}
			});
		}
	}

	@Injector.InjectView(R.id.war_state_label)
	public ImageView warStateLabel;

	@Injector.InjectView(R.id.war_state_details)
	public ViewGroup warStateDetails;

	/**
	 * Null until the first updateWarState and again after resetContent, which forces the next
	 * update to build a new panel.
	 */
	protected GuildProfile.GuildWarState warState;

	/**
	 * Stays 0 until onLogin reads it from the account store.
	 */
	private int ownGuildId = 0;
	/**
	 * Null whenever no timer is running. resetTimer creates it, and onStop cancels it and clears
	 * it.
	 */
	private Timer warTimer = null;

	/**
	 * The panel now shown, and the one the countdown task checks. It is replaced only when the
	 * kind of war state changes.
	 */
	private WarStatePanelController currentActiveController = null;

	/**
	 * The null checks guard only the opening of the dialog. The request is read again inside
	 * onClick, when the user confirms.
	 */
	public void onAcceptChallenge(View view) {
		if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.warRequest == null) {
			return;
		}
		String confirmText = getString(R.string.guild_war_vote_confirm);
		final String progress = getString(R.string.guild_war_accepting);
		ActivityUtils.showConfirmationDialog(this, confirmText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GuildWarRequest warRequest = guildProfile.guild.warRequest;
				core.guildManager.acceptWarRequest(warRequest.id, new NoOpProgressCallback<GuildProfile>(progress));
			}
		});
	}

	public void onDeclareWar(View v) {
		Intent i = ActivityUtils.appIntent(GuildWarDeclareCommonActivity.class);
		i.putExtra("guild_id", guildId);
		startActivity(i);
	}

	public void onForfeitWar(View view) {
		if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.war == null) {
			return;
		}
		String confirmText = getString(R.string.guild_war_surrender_confirm);
		final String progress = getString(R.string.guild_war_surrendering);
		ActivityUtils.showConfirmationDialog(this, confirmText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Guild guild = guildProfile.guild;
				// Only forfeiting reloads the profile in its own result callback. Accept, join and
				// reject pass a NoOpProgressCallback.
				core.guildManager.forfeitWar(guild.id, guild.war.id, new BaseActivity.ProgressCallback<Void>(progress) {
					@Override
					protected void onResult(Void result) throws RemoteClient.FriendlyException {
						guildProfile.loadFromServer();
					}
				});
			}
		});
	}

	public void onJoinWar(View view) {
		if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.war == null) {
			return;
		}
		String confirmText = getString(R.string.guild_war_join_confirm);
		final String progress = getString(R.string.guild_war_joining);
		ActivityUtils.showConfirmationDialog(this, confirmText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GuildWar war = guildProfile.guild.war;
				core.guildManager.joinWar(war.id, new NoOpProgressCallback<GuildInfo>(progress));
			}
		});
	}

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		ownGuildId = core.accountStore.getGuildInfo().guildId;
		super.onLogin();
	}

	public void onRejectChallenge(View v) {
		if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.warRequest == null) {
			return;
		}
		String confirmText = getString(R.string.guild_war_reject_confirm);
		final String progress = getString(R.string.guild_war_rejecting);
		ActivityUtils.showConfirmationDialog(this, confirmText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GuildWarRequest warRequest = guildProfile.guild.warRequest;
				core.guildManager.rejectWarRequest(warRequest.id, new NoOpProgressCallback<GuildProfile>(progress));
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled java.util.Timer can't schedule tasks again, so the field is cleared, and
		// resetTimer then creates a new one after the activity comes back.
		if (warTimer != null) {
			warTimer.cancel();
			warTimer.purge();
			warTimer = null;
		}
	}

	/**
	 * Opens member stats for the accepting guild of the current war, with the attack-allowed and
	 * active-only extras set. The requesting-guild handler below does the same for the other side.
	 */
	public void onViewAcceptingGuildRoster(View v) {
		Intent i = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
		i.putExtra("guild_id", guildProfile.guild.war.acceptingGuildId);
		i.putExtra("war_id", guildProfile.guild.war.id);
		i.putExtra("allow_attack", true);
		i.putExtra("active_only", true);
		startActivity(i);
	}
	public void onViewRequestingGuildRoster(View v) {
		Intent i = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
		i.putExtra("guild_id", guildProfile.guild.war.requestingGuildId);
		i.putExtra("war_id", guildProfile.guild.war.id);
		i.putExtra("allow_attack", true);
		i.putExtra("active_only", true);
		startActivity(i);
	}

	/**
	 * Subclasses pick the concrete panel for a state. A null result is allowed, because
	 * updateWarState checks for it before calling update().
	 */
	protected abstract WarStatePanelController createWarStateController(GuildProfile.GuildWarState warState, ViewGroup parent);

	@Override
	protected void renderContentView() {
		// Cleared before the layout is inflated, so the next updateWarState builds a panel inside
		// the new warStateDetails.
		resetContent();
		setContentViewWithChatShell(R.layout.guild_war_state);
		setTitle("War Status");
	}

	protected void resetContent() {
		warState = null;
		currentActiveController = null;
	}

	/**
	 * Scheduled once at a fixed one-second rate with no initial delay. A second call does nothing
	 * while the timer exists, and an IllegalStateException from scheduling is only logged.
	 */
	protected void resetTimer() {
		try {
			if (warTimer == null) {
				warTimer = new Timer();
				warTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 0, 1000);
			}
		} catch (IllegalStateException e) {
			DebugLog.d(getTag(), e.getMessage());
		}
	}

	@Override
	protected void updateProfileView(GuildProfile profile) {
		updateWarState();
		resetTimer();
	}

	/**
	 * Example: going from CHALLENGE to CHALLENGE with a new vote just calls update() on the same
	 * controller. Going from CHALLENGE to INCOMING clears the views and builds a new controller.
	 * Because targetStateEndDate is set only in constructors, a new end date is picked up only
	 * when the controller is rebuilt.
	 */
	protected void updateWarState() {
		GuildProfile.GuildWarState prevWarState = warState;
		warState = GuildProfile.GuildWarState.getWarStateOf(guildProfile.guild);
		if (prevWarState == null || prevWarState.warState != warState.warState) {
			// Remove the current panel and store the new one.
			if (currentActiveController != null) {
				warStateDetails.removeAllViews();
			}
			currentActiveController = createWarStateController(warState, warStateDetails);
		}

		if (currentActiveController != null) {
			currentActiveController.update();
		}

		updateWarStateLabel();
	}

	protected void updateWarStateLabel() {
		// warState must already be set, which updateWarState ensures. A null inner state shows the
		// peace label.
		switch(warState.warState != null ? warState.warState : GuildProfile.GuildWarState.WarState.PEACE) {
		case CHALLENGE:
			warStateLabel.setImageResource(R.drawable.guild_challenge_label);
			break;
		case INCOMING:
			warStateLabel.setImageResource(R.drawable.guild_war_incoming_label);
			break;
		case WAR:
			warStateLabel.setImageResource(R.drawable.guild_war_label);
			break;
		case PEACE:
		default:
			warStateLabel.setImageResource(R.drawable.guild_peace_label);
			break;
		}
	}
}
