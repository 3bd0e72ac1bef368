/*
 * Shows the details of one guild war round and keeps them in step with server time. onLogin builds
 * the layout, reads the guild id, guild name and round from the intent extras, and calls
 * updateRound(true). While the activity is started, a Timer posts updateRound(false) to the main
 * thread once a second. Every call refreshes the countdown, but the full redraw runs only when the
 * round's phase (signup, rest, ongoing, over) changes or the call is forced. Joining or leaving
 * replaces the round with the server's reply and forces a redraw, and the over phase closes the
 * screen. The static getWarRoundImageResource picks a shield drawable from the round type and
 * phase.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.common.guild.GuildWarStateCommonActivity;
import ata.squid.common.leaderboard.ClanLeaderBoardCommonActivity;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.kaw.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuildWarRoundDetailActivity extends BaseGuildActivity{
  @Injector.InjectView(R.id.guild_war_round_detail_header) public TextView roundDescriptionHeader;

  @Injector.InjectView(R.id.guild_war_round_detail_vs_layout) public ViewGroup roundVsLayout;
  @Injector.InjectView(R.id.guild_war_round_detail_guild_left) public GuildNameTextView guildLeft;
  @Injector.InjectView(R.id.guild_war_round_detail_guild_right) public GuildNameTextView guildRight;
  @Injector.InjectView(R.id.guild_war_round_detail_vs_avatar) public ImageView roundVsAvatar;

  @Injector.InjectView(R.id.guild_war_round_detail_label) public TextView roundSeasonName;
  @Injector.InjectView(R.id.guild_war_round_detail_event_name) public TextView roundName;
  @Injector.InjectView(R.id.guild_war_round_detail_event_description) public TextView roundDescription;
  @Injector.InjectView(R.id.guild_war_round_detail_avatar) public ImageView roundDetailAvatar;

  @Injector.InjectView(R.id.guild_war_round_minimum_rank) public TextView minimumRank;
  @Injector.InjectView(R.id.guild_war_round_minimum_size) public TextView minimumSize;
  @Injector.InjectView(R.id.guild_war_round_roster_status) public TextView rosterStatus;

  @Injector.InjectView(R.id.guild_war_round_detail_countdown_panel) public View countDownPanel;

  @Injector.InjectView(R.id.guild_war_round_button_header) public TextView buttonHeader;
  @Injector.InjectView(R.id.guild_round_signup) public ImageButton signupButton;
  @Injector.InjectView(R.id.guild_round_leave) public ImageButton leaveButton;
  @Injector.InjectView(R.id.guild_round_view) public ImageButton viewRankButton;

  /**
   * Created in onStart and cancelled in onStop; a cancelled Timer cannot schedule again, so each
   * start needs a new one.
   */
  private Timer roundTimer = null;
  protected RoundCountdownPanelViewController roundTimerController = null;


  /**
   * Phase seen by the previous updateRound call. It starts as null, so the first call redraws even
   * when not forced.
   */
  GuildWarRound.State oldState;
  /**
   * Set from the intent in onLogin only while still null, so a round already replaced by a join or
   * leave reply is not swapped back for the intent's copy.
   */
  GuildWarRoundDetail round = null;
  String guildName = null;

  /**
   * Wraps the countdown panel's title and time labels so updateRound can change them without
   * touching the panel's views directly.
   */
  public class RoundCountdownPanelViewController extends Injector.InjectorViewController {

    @Injector.InjectView(R.id.war_timer_title_label) public TextView roundTimerTitleLabel;
    @Injector.InjectView(R.id.war_timer_label) public TextView roundTimerLabel;

    public RoundCountdownPanelViewController(View timerPanel) {
      super(timerPanel, RoundCountdownPanelViewController.class);
    }
    
    public void updateTimer(long countDown){
      roundTimerLabel.setText(Utility.formatHHMMSS(countDown)); 
    }
    
    public void updateTimerTitleLabel(String title){
      roundTimerTitleLabel.setText(title);
    }
  }
  
  
  /**
   * Uses the same phase boundaries as updateRound, each a strict "now < date" test: before
   * signupEndDate, before startDate, before endDate, or after. The phases do not all map alike;
   * for example a FINAL round shows the tournament shield during signup but the pro shield after
   * endDate. If no case matches, control falls through to return 0.
   */
  public static int getWarRoundImageResource(GuildWarRound round){
    ATAApplication core = SquidApplication.sharedApplication;
    
    GuildWarRound.Type roundType = GuildWarRound.Type.fromInt(round.type);
    
    if (core.getCurrentServerTime() < round.signupEndDate) {
      switch (roundType) {
        case RATED:
          return R.drawable.guild_seasonal_shield;
        case TOURNAMENT:
          return R.drawable.guild_seasonal_tournament_shield;
        case FINAL:
          return R.drawable.guild_seasonal_tournament_shield;
        case ALL_STAR:
          return R.drawable.guild_pro_shield;
      }
    } else if (core.getCurrentServerTime() < round.startDate) {
      switch (roundType) {
        case RATED:
          return R.drawable.guild_incoming_seasonal;
        case TOURNAMENT:
          return R.drawable.guild_incoming_seasonal_tournament;
        case FINAL:
          return R.drawable.guild_incoming_seasonal_tournament;
        case ALL_STAR:
          return R.drawable.guild_incoming_allstar;
      }
    } else if (core.getCurrentServerTime() < round.endDate) {
      switch (roundType) {
        case RATED:
          return R.drawable.guild_ongoing_seasonal;
        case TOURNAMENT:
          return R.drawable.guild_ongoing_seasonal_tournament;
        case FINAL:
          return R.drawable.guild_ongoing_seasonal_tournament;
        case ALL_STAR:
          return R.drawable.guild_ongoing_allstar;
      }
    } else {
      switch (roundType) {
        case RATED:
          return R.drawable.guild_seasonal_shield;
        case TOURNAMENT:
          return R.drawable.guild_seasonal_tournament_shield;
        case FINAL:
          return R.drawable.guild_pro_shield;
        case ALL_STAR:
          return R.drawable.guild_pro_shield;
      }
    }

    return 0;
  }

  /**
   * Left empty because the layout is set in onLogin through the chat shell instead.
   */
  @Override
  protected void renderContentView() {
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    // The views used by updateRound and the countdown controller belong to this layout, so it must
    // be set before those run.
    setContentViewWithChatShell(R.layout.guild_war_round_detail);

    setTitle("Clan Round");
    
    // All three extras come from the intent that started this activity; "round" is cast to
    // GuildWarRoundDetail.
    this.guildId = this.getIntent().getExtras().getInt("guild_id");
    this.guildName = this.getIntent().getExtras().getString("guild_name");
    
    if (this.round == null) {
      this.round = (GuildWarRoundDetail) this.getIntent().getExtras().get("round");
    }

    this.roundTimerController = new RoundCountdownPanelViewController(countDownPanel);
    
    // Forced so the first draw happens whatever oldState holds.
    this.updateRound(true);
  }

  /**
   * Chooses the phase from the first boundary still ahead and measures time left to it. For
   * example, with signupEndDate 1000 and server time 400, the phase is SIGNUP with 600 left; past
   * endDate the phase is OVER with 0 left.
   */
  private void updateRound(boolean force) {
    GuildWarRound.State currentTimerState;
    long timeLeft;

    if (this.core.getCurrentServerTime() < this.round.signupEndDate) {
      timeLeft = this.round.signupEndDate - this.core.getCurrentServerTime();
      currentTimerState = GuildWarRound.State.SIGNUP;
    } else if (this.core.getCurrentServerTime() < this.round.startDate) {
      timeLeft = this.round.startDate - this.core.getCurrentServerTime();
      currentTimerState = GuildWarRound.State.REST;
    } else if (this.core.getCurrentServerTime() < this.round.endDate) {
      timeLeft = this.round.endDate - this.core.getCurrentServerTime();
      currentTimerState = GuildWarRound.State.ONGOING;
    } else {
      timeLeft = 0;
      currentTimerState = GuildWarRound.State.OVER;
    }

    // The countdown text updates on every call, including the unforced one-second ticks that skip
    // the redraw below.
    roundTimerController.updateTimer(timeLeft);

    // The redraw is limited to phase changes and forced calls, so each tick does not reset every
    // view.
    if (currentTimerState != this.oldState || force) {
      // Both names are reset to unknown first, so each phase branch only sets the names it
      // actually knows.
      guildRight.setText(R.string.guild_event_unknown_guild);
      guildLeft.setText(R.string.guild_event_unknown_guild);
      
      if (this.round.seasonName != null) {
        roundSeasonName.setText(this.round.seasonName);
      }

      roundName.setText(this.round.name);

      if (this.round.description != null) {
        roundDescription.setText(this.round.description);
      } else {
        roundDescriptionHeader.setVisibility(View.GONE);
        roundDescription.setVisibility(View.GONE);
      }

      // A null minimum means the round has no requirement, and the label says so instead of
      // showing a number.
      if (this.round.minLeaderboardRank == null) {
        minimumRank.setText(R.string.guild_event_no_requirement);
      } else {
        minimumRank.setText(Integer.toString(this.round.minLeaderboardRank));
      }

      if (this.round.minGuildSize == null) {
        minimumSize.setText(R.string.guild_event_no_requirement);
      } else {
        minimumSize.setText(Integer.toString(this.round.minGuildSize));
      }

      if (this.round.rosterLocked) {
        rosterStatus.setText(R.string.guild_event_roster_locked);
      } else {
        rosterStatus.setText(R.string.guild_event_roster_not_locked);
      }

      // Exactly one of sign-up and leave is visible, chosen by whether this guild is already
      // signed up.
      if (this.round.signedUp) {
        signupButton.setVisibility(View.GONE);
        leaveButton.setVisibility(View.VISIBLE);
      } else {
        leaveButton.setVisibility(View.GONE);
        signupButton.setVisibility(View.VISIBLE);
      }
      
      roundDetailAvatar.setImageResource(getWarRoundImageResource(round));

      switch (currentTimerState) {
        case SIGNUP:
          viewRankButton.setVisibility(View.GONE);
          roundTimerController.updateTimerTitleLabel(this.getString(R.string.guild_event_signup_clises_in));

          // A signed-up guild shows itself on the left with the opponent unknown, because no match
          // exists during signup.
          if (this.round.signedUp) {
            roundVsLayout.setVisibility(View.VISIBLE);
            guildLeft.setText(this.guildName);
            guildLeft.setGuildId(this.guildId);
            guildRight.setText(R.string.guild_event_unknown_guild);
            buttonHeader.setText(R.string.guild_event_clan_signed_up);
          } else {

            roundVsLayout.setVisibility(View.GONE);          
            guildRight.setText(R.string.guild_event_unknown_guild);

            guildLeft.setText(R.string.guild_event_unknown_guild);
            // During signup, qualification alone decides whether the sign-up button can be
            // pressed.
            if (this.round.isGuildQualified) {
              buttonHeader.setText(R.string.guild_event_clan_qualified);
              signupButton.setEnabled(true);

            } else {
              buttonHeader.setText(R.string.guild_event_clan_not_qualified);
              signupButton.setEnabled(false);
            }
          }
          break;

        case REST:
          viewRankButton.setVisibility(View.GONE);
          roundTimerController.updateTimerTitleLabel(this.getString(R.string.guild_event_starts_in));
          
          // Once signup has closed, both join and leave are disabled whatever the sign-up status.
          signupButton.setEnabled(false);
          leaveButton.setEnabled(false);
          if (this.round.signedUp) {
            buttonHeader.setText(R.string.guild_event_signup_closed);
          } else {
            buttonHeader.setText(R.string.guild_event_signup_close_not_participationg);
          }

          if (this.round.signedUp) {
            guildLeft.setText(this.guildName);
            guildLeft.setGuildId(this.guildId);

            // The opponent is shown only when both its id and its name are present. The vs avatar
            // becomes clickable only once a war id exists, which is what onViewWar needs.
            if (this.round.matchedGuildId != null) {
              if (this.round.matchedGuildName != null) {
                guildRight.setText(this.round.matchedGuildName);
                guildRight.setGuildId(this.round.matchedGuildId);

                if (this.round.warId != null) {
                  roundVsAvatar.setClickable(true);
                }
              } else {
                guildRight.setText(R.string.guild_event_unknown_guild);
              }
            } else {
              guildRight.setText(R.string.guild_event_unknown_guild);
            }

          } else {
            roundVsLayout.setVisibility(View.GONE);
          }

          break;

        case ONGOING:
          // Rankings become viewable only while the round is ongoing.
          viewRankButton.setVisibility(View.VISIBLE);
          countDownPanel.setVisibility(View.VISIBLE);
          signupButton.setEnabled(false);
          leaveButton.setEnabled(false);
          roundTimerController.updateTimerTitleLabel(this.getString(R.string.guild_event_ends_in));

          if (this.round.signedUp) {
            if (this.round.matchedGuildId != null) {
              buttonHeader.setText(R.string.guild_event_war_started);
            } else {
              buttonHeader.setText(R.string.guild_event_war_started_no_match);
            }
          } else {
            buttonHeader.setText(R.string.guild_event_war_started_not_participating);
          }

          if (this.round.signedUp) {
            guildLeft.setText(this.guildName);
            guildLeft.setGuildId(this.guildId);

            if (this.round.matchedGuildId != null) {
              if (this.round.matchedGuildName != null) {
                guildRight.setText(this.round.matchedGuildName);
                guildRight.setGuildId(this.round.matchedGuildId);

                if (this.round.warId != null) {
                  roundVsAvatar.setClickable(true);
                }
              } else {
                guildRight.setText(R.string.guild_event_unknown_guild);
              }
            } else {
              guildRight.setText(R.string.guild_event_unknown_guild);
            }

          } else {
            roundVsLayout.setVisibility(View.GONE);
          }

          break;

        case OVER:
          // A finished round has nothing left to show, so the screen closes.
          finish();
          break;
      }
    }
    // Stored after the redraw so the next tick compares against the phase that was just drawn.
    oldState = currentTimerState;
  }

  public void onJoinRound(View v) {
    core.guildManager.joinRound(guildId, this.round.id,
        new BaseActivity.ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_event_signing_up)) {
          @Override
          protected void onResult(GuildWarRoundDetail round) throws RemoteClient.FriendlyException {
          GuildWarRoundDetailActivity.this.round = round;
          updateRound(true);
          }
        });
  }

  public void onLeaveRound(View v) {

    // Leaving needs confirmation; the request is sent only from the confirm button's click
    // handler.
    ActivityUtils.showConfirmationDialog(this, getString(R.string.guild_event_leave_confirm),
        R.string._leave, new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            // Same handling as joining: the reply replaces the round and a forced redraw updates
            // the view.
            core.guildManager.leaveRound(guildId, GuildWarRoundDetailActivity.this.round.id,
                new BaseActivity.ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_event_leaving)) {
                  @Override
                  protected void onResult(GuildWarRoundDetail round) throws RemoteClient.FriendlyException {
                  GuildWarRoundDetailActivity.this.round = round;
                  updateRound(true);
                  }
                });
          }
        });
  }

  public void onViewRankings(View v) {
    startActivity(ActivityUtils.appIntent(ClanLeaderBoardCommonActivity.class));
  }
  
  public void onViewWar(View v) {
    // Does nothing until the round has a war id; otherwise it opens the war screen with the
    // guild_id and war_id extras.
    if (this.round.warId != null) {
      Intent i = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
      i.putExtra("guild_id", this.guildId);
      i.putExtra("war_id", this.round.warId);

      startActivity(i);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    this.roundTimer = new Timer();

    // The first tick comes after one second, then one every second, all on the Timer's own thread.
    this.roundTimer.scheduleAtFixedRate(new GuildWarRoundDetailActivity.UpdateCountDownTask(), 1000, 1000);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling stops the ticks while the screen is not visible, and purge drops the cancelled
    // task from the timer's queue.
    this.roundTimer.cancel();
    this.roundTimer.purge();
  }

  class UpdateCountDownTask extends TimerTask {
    @Override
    public void run() {
      // Timer tasks run off the main thread, so the update is posted to the main looper, where
      // views may be changed.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          updateRound(false);
        }
      });
    }
  }


  /**
   * Left empty; this screen draws from the round it was given, not from the guild profile.
   */
  @Override
  protected void updateProfileView(GuildProfile profile) {

  }

}
