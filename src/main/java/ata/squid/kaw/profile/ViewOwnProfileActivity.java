/*
 * Shows the signed-in player's own profile screen and keeps it in step with the shared OwnProfile
 * model and the account's player. After login, both observed models feed onProfileChange. It fills
 * text fields from the profile and the account store, works out equipment, misc and lowland-war
 * bonuses, builds the item grids and hands individual war rounds to showGuildRounds. Each round
 * row gets a GuildEventViewHolder and a TimerTask on the shared ownProfileTimer, which posts
 * updateRound to the main thread once a second and re-fetches the round every 60 ticks;
 * showGuildRounds and onStop cancel and replace that timer. The reset-account flows ask the user
 * to confirm, call the login manager and relaunch the app on success.
 */
package ata.squid.kaw.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ExpandedGridView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.SetStatusMessageCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.models.user.OwnProfile;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;
import ata.squid.kaw.castle.CastleActivity;
import ata.squid.kaw.castle.CastleManager;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Specialises the shared own-profile activity: setContent supplies the layout, makeItemGridAdapter
 * returns adapters that label items with tech-tree names, and onProfileChange adds the
 * screen-specific sections on top of the base class's handling.
 */
public class ViewOwnProfileActivity extends ViewOwnProfileCommonActivity {
	/**
	 * Shown or hidden on each profile update, depending only on core.resetAccountEnabled.
	 */
	@Injector.InjectView(R.id.view_own_profile_reset)                                                 private View resetView;
	/**
	 * mainView and scrollView always get the same visibility, taken from profile.presentability(),
	 * so both appear and disappear together.
	 */
	@Injector.InjectView(R.id.view_own_profile_main)                                                  private View mainView;
	@Injector.InjectView(R.id.view_own_profile_clan_name)                                             private TextView profileClanName;
	@Injector.InjectView(R.id.view_own_profile_clan_title)                                            private TextView profileClanTitle;
	@Injector.InjectView(saveState = true, value = R.id.view_own_profile_scroll)                      private ScrollView scrollView;
	/**
	 * Shows the status message with newlines turned into spaces. Tapping it opens the status
	 * editor, and it is set selected on each update.
	 */
	@Injector.InjectView(R.id.view_own_profile_status_message)                                        private TextView statusBar;
	@Injector.InjectView(R.id.view_own_profile_attack_item_grid)                                      private ExpandedGridView attackItemGrid;
	@Injector.InjectView(R.id.view_own_profile_active_spell_grid)                                     private ExpandedGridView activeSpellsGrid;
	@Injector.InjectView(R.id.view_own_profile_defense_item_grid)                                     private ExpandedGridView defenseItemGrid;
	@Injector.InjectView(R.id.view_own_profile_spy_attack_item_grid)                                  private ExpandedGridView spyAttackItemGrid;
	@Injector.InjectView(R.id.view_own_profile_spy_defense_item_grid)                                 private ExpandedGridView spyDefenseItemGrid;
	@Injector.InjectView(R.id.view_own_profile_permanent_item_grid)                                   private ExpandedGridView permanentItemGrid;
	@Injector.InjectView(R.id.view_own_profile_building_tokens_grid)                                  private ExpandedGridView buildingTokenGrid;
	@Injector.InjectView(R.id.view_own_profile_other_item_grid)                                       private ExpandedGridView otherItemGrid;
	@Injector.InjectView(R.id.view_own_profile_achievements_icons)                                    private ViewGroup achievementIcons;
	@Injector.InjectView(R.id.view_own_profile_equipments_icons)                                      private ViewGroup equipmentIcons;
	@Injector.InjectView(R.id.view_own_profile_showcase_icons)                                        private ViewGroup showcaseIcons;
	/**
	 * These eight guild bonus fields are written only by updateGuildBonusStats, which runs only
	 * when the player's guild info has a non-null guild name; otherwise they keep whatever they
	 * last showed.
	 */
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_attack_bonus)                         private TextView guildAttackBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_attack_percentage_bonus)              private TextView guildAttackPercentageBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_defense_bonus)                        private TextView guildDefenseBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_defense_percentage_bonus)             private TextView guildDefensePercentageBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_spy_attack_bonus)                     private TextView guildSpyAttackBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_spy_attack_percentage_bonus)          private TextView guildSpyAttackPercentageBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_spy_defense_bonus)                    private TextView guildSpyDefenseBonus;
	@Injector.InjectView(R.id.view_own_profile_clan_achievement_spy_defense_percentage_bonus)         private TextView guildSpyDefensePercentageBonus;
	@Injector.InjectView(R.id.view_own_profile_event_items_grid)                                      private ExpandedGridView eventItemsGrid;
	/**
	 * Hidden when the account has no active events; otherwise made visible and given a fresh
	 * EventItemGridKawAdapter.
	 */
	@Injector.InjectView(R.id.event_items_layout)                                                     public LinearLayout eventItemsLayout;

	@Injector.InjectView(R.id.guild_profile_guild_events_list)                                        public LinearLayout guildEventList;
    /**
     * Made visible by showGuildRounds only when the profile has at least one individual war round;
     * nothing in this class hides it again.
     */
    @Injector.InjectView(R.id.guild_profile_guild_events_layout)                                      ViewGroup guildEventLayout;

	HashMap<Integer, GuildEventViewHolder> holderMap;

	/**
	 * Each shows "+current / max" for a misc bonus and is turned red when the current value is
	 * above the computed maximum, white otherwise.
	 */
	@Injector.InjectView(R.id.view_own_profile_misc_attack_bonus)            private TextView miscAttackBonusText;
	@Injector.InjectView(R.id.view_own_profile_misc_defense_bonus)           private TextView miscDefenseBonusText;
	@Injector.InjectView(R.id.view_own_profile_misc_spy_attack_bonus)        private TextView miscSpyAttackBonusText;
	@Injector.InjectView(R.id.view_own_profile_misc_spy_defense_bonus)       private TextView miscSpyDefenseBonusText;

	/**
	 * One timer is shared by every round row's countdown task. A java.util.Timer cannot take new
	 * tasks once cancelled, so every place that cancels it assigns a fresh Timer right away, and
	 * getAndUpdateViewForRound can schedule on it later.
	 */
	private Timer ownProfileTimer = new Timer();

	@Override
	protected ItemGridAdapter makeItemGridAdapter(Item.Type type) {
		return new ItemGridKaWAdapter(type);
	}

	/**
	 * Grid adapter that keeps the base cell layout but replaces the name label with the tech-tree
	 * name looked up by the player item's id.
	 */
	protected class ItemGridKaWAdapter extends ItemGridAdapter {
		public ItemGridKaWAdapter(Item.Type type) {
			super(type);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter builds or recycles the cell first; only the name text is
			// overwritten afterwards, so the base class's other bindings stay as they are.
			View vi = super.getView(position, convertView, parent);
			PlayerItem playerItem = getItem(position);
			((TextView) vi.findViewById(R.id.item_select_item_name)).setText(core.techTree.getItem(playerItem.id).name);
			return vi;
		}
	}

	/**
	 * Holds one round row's views and the round it shows, and works out the row's countdown and
	 * status text on each tick. Each instance is driven by the UpdateRoundCountDownTask created
	 * with it.
	 */
	public class GuildEventViewHolder {
		public GuildWarRound round;
		/**
		 * Null until the first updateRound, so the first call never equals newState and always
		 * runs the switch that sets the status and label texts.
		 */
		public GuildWarRound.State oldState;
		protected View view;

		public ImageView guildEventAvatar;
		public TextView guildEventName;
		public TextView guildEventRoundName;
		public TextView guildEventStatus;
		public TextView guildEventCountdown;
		public TextView guildEventCountdownLabel;
		/**
		 * Countdown of ticks until the next getRound re-fetch; updateRound decrements it and
		 * resets it to 60 once it reaches zero.
		 */
		public int refreshCounter = 60;

		/**
		 * Fetches the round's detail from the guild manager and, on success, swaps it in as this
		 * holder's round, so later ticks use the new dates and signedUp flag. Failures are ignored
		 * and the row keeps its current round until the next refresh.
		 */
		public void getRound() {
			core.guildManager.getIndividualRound(round.id, new RemoteClient.Callback<GuildWarRoundDetail>() {
				@Override
				public void onSuccess(GuildWarRoundDetail result) throws RemoteClient.FriendlyException {
					GuildEventViewHolder.this.round = result;
				}

				@Override
				public void onFailure(RemoteClient.Failure failure) {

				}
			});
		}

		/**
		 * Picks the round's phase from the current server time against the round's dates and the
		 * milliseconds left in that phase, then updates the countdown and avatar on every call.
		 * The status texts change only when the phase differs from the last call.
		 */
		public void updateRound() {
			long diffms = 0;
			GuildWarRound.State newState;

			// The checks run in date order, so the first date still in the future decides the
			// phase. Example: now 5000, signupEndDate 2000, startDate 9000 gives REST with 4000 ms
			// left; once now reaches endDate the phase is OVER and diffms stays 0.
			if(core.getCurrentServerTime() < round.signupEndDate) {
				diffms = round.signupEndDate - core.getCurrentServerTime();
				newState = GuildWarRound.State.SIGNUP;
			} else if (core.getCurrentServerTime() < round.startDate) {
				diffms = round.startDate - core.getCurrentServerTime();
				newState = GuildWarRound.State.REST;
			} else if (core.getCurrentServerTime() < round.endDate) {
				diffms = round.endDate - core.getCurrentServerTime();
				newState = GuildWarRound.State.ONGOING;
			} else {
				newState = GuildWarRound.State.OVER;
			}

			// Each branch reads the server time again after its comparison, so the subtraction is
			// clamped to keep a negative value from ever reaching formatHHMMSS.
			if (diffms < 0)
				diffms = 0;

			// With the timer firing every 1000 ms this re-fetches the round about once a minute.
			// The direct call made when a row is built also counts as a tick.
			if (--refreshCounter <= 0) {
				getRound();
				refreshCounter = 60;
			}

			// Updated on every tick, whatever the phase; in OVER it shows the zero duration.
			guildEventCountdown.setText(Utility.formatHHMMSS(diffms));

			// Set again on each tick from the current round, so a round replaced by getRound can
			// change the image without a phase change.
			guildEventAvatar.setImageResource(IndividualRoundSignupActivity.getWarRoundImageResource(round));

			// Status and label texts are rewritten only on a phase transition, so a tick inside
			// the same phase leaves them untouched.
			if (newState != oldState) {
				switch (newState) {
					case SIGNUP:
						if (round.signedUp) {
							guildEventStatus.setText(R.string.individual_event_participating);
							guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
						} else {
							guildEventStatus.setVisibility(View.VISIBLE);
							guildEventCountdown.setVisibility(View.VISIBLE);
							guildEventCountdownLabel.setVisibility(View.VISIBLE);

							guildEventStatus.setText(R.string.individual_event_not_signed_up);
							guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
						}
						break;

					// getRound is asynchronous, so round.signedUp here is still the value held
					// before that request returns; the new detail shows up on later ticks.
					case REST:
						getRound();
						if (round.signedUp)
							guildEventStatus.setText(R.string.individual_event_waiting_for_match);
						else
							guildEventStatus.setText(R.string.guild_event_signup_closed);
						guildEventCountdownLabel.setText(R.string.guild_event_starts_in);
						break;

					case ONGOING:
						getRound();
						if (round.signedUp)
							guildEventStatus.setText(R.string.guild_event_war_started);
						else
							guildEventStatus.setText(R.string.individual_event_started_not_participating);
						guildEventCountdownLabel.setText(R.string.guild_event_ends_in);
						break;

					case OVER:
						guildEventStatus.setText(R.string.guild_event_over);
						guildEventCountdownLabel.setText(R.string.guild_event_over);
						break;
				}
			}

			// Stored after the switch so that the next tick compares against this phase and skips
			// the text updates while the phase stays the same.
			oldState = newState;
		}
	}

    /**
     * Builds a round row when holder is null, binds it to round and starts a once-per-second
     * countdown on ownProfileTimer. Each call schedules a new task, so every call adds one more
     * ticking task until the rows are rebuilt or onStop cancels the timer.
     */
    private View getAndUpdateViewForRound(final GuildWarRound round, GuildEventViewHolder holder, final ViewGroup parent) {
		// A null holder means a fresh row. The layout is inflated against parent for its layout
		// params but not attached, because the caller adds the returned view itself.
		if (holder == null) {
			holder = new GuildEventViewHolder();
			holder.view = getLayoutInflater().inflate(R.layout.guild_profile_round_item, parent, false);

			holder.guildEventAvatar = (ImageView) holder.view.findViewById(R.id.guild_profile_round_avatar);
			holder.guildEventName = (TextView) holder.view.findViewById(R.id.guild_profile_event_name);
			holder.guildEventRoundName = (TextView) holder.view.findViewById(R.id.guild_profile_round_name);
			holder.guildEventStatus = (TextView) holder.view.findViewById(R.id.guild_profile_round_status);
			holder.guildEventCountdown = (TextView) holder.view.findViewById(R.id.guild_profile_round_countdown);
			holder.guildEventCountdownLabel = (TextView) holder.view.findViewById(R.id.guild_profile_round_countdown_label);
		}

		// Set before any binding so that the click handler, the timer task and updateRound all
		// read this round.
		holder.round = round;

		holder.guildEventName.setText(round.seasonName);
		holder.guildEventRoundName.setText(round.name);

		// Tapping the row fetches fresh round detail behind a progress indicator, then opens the
		// signup screen with that detail in the "round" extra, not the possibly stale round the
		// row holds.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				core.guildManager.getIndividualRound(round.id, new ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_profile_loading_round), true) {
					@Override
					protected void onResult(GuildWarRoundDetail guildWarRoundDetail) {
						Intent intent = new Intent(ViewOwnProfileActivity.this, IndividualRoundSignupActivity.class);
						intent.putExtra("round", guildWarRoundDetail);
						startActivity(intent);
					}
				});
			}
		});

		// Delay 0 and period 1000 ms: the first run is immediate, but it only posts updateRound to
		// the main thread, so it runs later than the direct call below.
		UpdateRoundCountDownTask updateRoundCountDownTask = new UpdateRoundCountDownTask(holder);
		ownProfileTimer.scheduleAtFixedRate(updateRoundCountDownTask, 0, 1000);

		// Called directly so the row already has its countdown and status texts when it is
		// returned and added, before the first posted tick runs.
		holder.updateRound();

		return holder.view;
	}

	/**
	 * Observer shared by both models observed in onLogin; every update, whichever model sent it,
	 * goes to onProfileChange.
	 */
	ObserverActivity.Observes<OwnProfile> profileChanged = new BaseObserves<OwnProfile>() {
		@Override
		public void onUpdate(OwnProfile profile, Object context) {
			onProfileChange(profile, context);
		}
	};

	/**
	 * Calls super first, then stores the shared OwnProfile in the profile field while observing
	 * it, and also observes the account store's player with the same observer. The final manual
	 * call with a null context draws whatever the models already hold, without waiting for the
	 * next change.
	 */
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();

		observe(profile = SharedModel.get(OwnProfile.class, ownUserId), profileChanged);
		observe(core.accountStore.getPlayer(), profileChanged);
		
		profileChanged.onUpdate(profile, null);
	}

	/**
	 * Renders the whole screen from the profile and the account store. It can run many times, and
	 * each call reassigns listeners, adapters and round rows instead of adding to them, apart from
	 * the round timer tasks noted at getAndUpdateViewForRound.
	 */
	@Override
	protected void onProfileChange(OwnProfile profile, Object context) {
		super.onProfileChange(profile, context);
		
		Player player;
		
		// Returns without touching anything when the loading view cannot be found, for example
		// when no content layout with that id is present.
		if (findViewById(R.id.view_own_profile_loading) == null)
			return;

		findViewById(R.id.view_own_profile_loading).setVisibility(profile.progressBarVisibility());

		// presentability() yields a visibility value, which is applied to both containers; the
		// loading view gets its own value from progressBarVisibility().
		int presentable = profile.presentability();

		mainView.setVisibility(presentable);
		scrollView.setVisibility(presentable);

		// A profile that is not presentable only gets the loading and container visibility set
		// above; no data field is filled.
		if (!profile.isPresentable())
			return;

		// Player data comes from the account store, not the profile. The listeners below capture
		// this local, so they use the player read on this update.
		player = core.accountStore.getPlayer();

		findTextViewById(R.id.view_own_profile_username).setText(player.username);

		updateGuildInfo(profile.guildUserInfo);

		// A null message leaves the status bar showing its previous text.
		String statusMessage = profile.statusMessage;
		if (statusMessage != null) {
			statusBar.setText(Emoji.convertImageEmojiIfNeeded(statusMessage.replace('\n', ' ')));
		}

		statusBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(ActivityUtils.appIntent(SetStatusMessageCommonActivity.class));
			}
		});

		final View viewMoreAchievements = findViewById(R.id.view_own_profile_view_more_achievements);
		// Posted so that it runs after layout, when achievementIcons.getWidth() returns the
		// measured width that the loop below uses to decide how many icons fit.
		achievementIcons.post(new Runnable() {
			@Override
			public void run() {
				ImmutableList<PlayerAchievement> achievements =
					core.accountStore.getAccolades()
						.getAchievements(ImmutableList.of(1, 2, 3, 4));
				achievementIcons.removeAllViews();
				boolean emptyAchievement = achievements.size() == 0;
				// Adds icons while more than one icon width is left after the ones already placed.
				// Example: width 200 and icon size 48 give 200, 152, 104 and 56 free for i = 0 to
				// 3, all above 48, so four icons are added; at i = 4 only 8 is left and the loop
				// stops.
				for (int i = 0; i < achievements.size() && achievementIcons.getWidth() - getAchievementIconSize() * i > getAchievementIconSize(); i++) {
					PlayerAchievement a = achievements.get(i);
					achievementIcons.addView(getAchievementIcon(a));
				}

				// With no achievements at all, a placeholder text replaces the icons and the
				// view-more link is hidden.
				if (emptyAchievement) {
					setUpNoneAchievements();
				}
			}
		});
		viewMoreAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class);
				intent.putExtra("user_id", player.userId);
				intent.putExtra("username", player.username);
				startActivity(intent);
			}
		});

		// With no owner, the placeholder string is shown and the view-owner control is hidden, so
		// viewOwner is reachable only when profile.owner is non-null.
		String ownerUsername = profile.owner != null ? profile.owner.username : getString(R.string.profile_no_owner);
		findTextViewById(R.id.view_own_profile_owner).setText(ownerUsername);
		findViewById(R.id.view_own_profile_view_owner).setVisibility(profile.owner != null ? View.VISIBLE : View.GONE);

		// Hire value goes through a formatted string resource; the counters below are plain
		// formatted numbers.
		findTextViewById(R.id.view_own_profile_hire_value).setText(ActivityUtils.tr(R.string.profile_hire_value, TunaUtility.formatDecimal(profile.value)));
		findTextViewById(R.id.view_own_profile_max_plunder).setText(TunaUtility.formatDecimal(profile.clanBonus.plunder));
		findTextViewById(R.id.view_own_profile_fight_offenses_won).setText(TunaUtility.formatDecimal(profile.fightsWonOffensive));
		findTextViewById(R.id.view_own_profile_fight_offenses_lost).setText(TunaUtility.formatDecimal(profile.fightsLostOffensive));
		findTextViewById(R.id.view_own_profile_fight_defenses_won).setText(TunaUtility.formatDecimal(profile.fightsWonDefensive));
		findTextViewById(R.id.view_own_profile_fight_defenses_lost).setText(TunaUtility.formatDecimal(profile.fightsLostDefensive));
		findTextViewById(R.id.view_own_profile_steal_offenses_won).setText(TunaUtility.formatDecimal(profile.stealsWonOffensive));
		findTextViewById(R.id.view_own_profile_steal_offenses_lost).setText(TunaUtility.formatDecimal(profile.stealsLostOffensive));
		findTextViewById(R.id.view_own_profile_steal_defenses_won).setText(TunaUtility.formatDecimal(profile.stealsWonDefensive));
		findTextViewById(R.id.view_own_profile_steal_defenses_lost).setText(TunaUtility.formatDecimal(profile.stealsLostDefensive));
		findTextViewById(R.id.view_own_profile_scout_offenses_won).setText(TunaUtility.formatDecimal(profile.scoutsWonOffensive));
		findTextViewById(R.id.view_own_profile_scout_offenses_lost).setText(TunaUtility.formatDecimal(profile.scoutsLostOffensive));
		findTextViewById(R.id.view_own_profile_scout_defenses_won).setText(TunaUtility.formatDecimal(profile.scoutsWonDefensive));
		findTextViewById(R.id.view_own_profile_scout_defenses_lost).setText(TunaUtility.formatDecimal(profile.scoutsLostDefensive));
		findTextViewById(R.id.view_own_profile_assassinate_offenses_won).setText(TunaUtility.formatDecimal(profile.assassinatesWonOffensive));
		findTextViewById(R.id.view_own_profile_assassinate_offenses_lost).setText(TunaUtility.formatDecimal(profile.assassinatesLostOffensive));
		findTextViewById(R.id.view_own_profile_assassinate_defenses_won).setText(TunaUtility.formatDecimal(profile.assassinatesWonDefensive));
		findTextViewById(R.id.view_own_profile_assassinate_defenses_lost).setText(TunaUtility.formatDecimal(profile.assassinatesLostDefensive));

		findTextViewById(R.id.view_own_profile_quests_completed).setText(TunaUtility.formatDecimal(profile.missionsCompleted));

		// An Android TextView scrolls its marquee only while it is selected, if its ellipsize mode
		// is marquee.
		statusBar.setSelected(true);

		// The reset control follows the core flag on every update.
		if (core.resetAccountEnabled)
			resetView.setVisibility(View.VISIBLE);
		else
			resetView.setVisibility(View.GONE);

		if (!profile.isPresentable())
			return;

		// Runs only for presentable profiles; everything from here on needs the account store's
		// stats to be loaded.
		core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, false, findImageViewById(R.id.view_own_profile_avatar));

		AccountStore accountStore = core.accountStore;

		// Each stat row below shows the current value next to its maximum, both from the account
		// store.
		findTextViewById(R.id.view_own_profile_class).setText(player.getClassDescription());

		findTextViewById(R.id.view_own_profile_attack_stats_current).setText(TunaUtility.formatDecimal(accountStore.getAttack()));
		findTextViewById(R.id.view_own_profile_attack_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxAttack()));
		findTextViewById(R.id.view_own_profile_defense_stats_current).setText(TunaUtility.formatDecimal(accountStore.getDefense()));
		findTextViewById(R.id.view_own_profile_defense_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxDefense()));
		findTextViewById(R.id.view_own_profile_total_soldiers_current).setText(TunaUtility.formatDecimal(accountStore.getUnits()));
		findTextViewById(R.id.view_own_profile_total_soldiers_max).setText(TunaUtility.formatDecimal(accountStore.getMaxUnits()));

		findTextViewById(R.id.view_own_profile_spy_attack_stats_current).setText(TunaUtility.formatDecimal(accountStore.getSpyAttack()));
		findTextViewById(R.id.view_own_profile_spy_attack_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxSpyAttack()));
		findTextViewById(R.id.view_own_profile_spy_defense_stats_current).setText(TunaUtility.formatDecimal(accountStore.getSpyDefense()));
		findTextViewById(R.id.view_own_profile_spy_defense_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxSpyDefense()));
		findTextViewById(R.id.view_own_profile_total_spies_current).setText(TunaUtility.formatDecimal(accountStore.getSpyUnits()));
		findTextViewById(R.id.view_own_profile_total_spies_max).setText(TunaUtility.formatDecimal(accountStore.getMaxSpyUnits()));

		// Bonuses this player gives to allies, from the profile's clanBonus.
		findTextViewById(R.id.view_own_profile_attack_bonus_to_allies).setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
		findTextViewById(R.id.view_own_profile_defense_bonus_to_allies).setText(TunaUtility.formatDecimal(profile.clanBonus.defense));
		findTextViewById(R.id.view_own_profile_spy_attack_bonus_to_allies).setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));
		findTextViewById(R.id.view_own_profile_spy_defense_bonus_to_allies).setText(TunaUtility.formatDecimal(profile.clanBonus.spyDefense));

		// Bonuses received from allies. They are read once here and used three times: in these
		// rows, in the misc-bonus maximums and in the lowland "from allies" rows.
		long attackBonus = accountStore.getClanStats().getAttackBonus();
		long defenseBonus = accountStore.getClanStats().getDefenseBonus();
		long spyAttackBonus = accountStore.getClanStats().getSpyAttackBonus();
		long spyDefenseBonus = accountStore.getClanStats().getSpyDefenseBonus();
		findTextViewById(R.id.view_own_profile_attack_bonus_from_allies).setText(TunaUtility.formatDecimal(attackBonus));
		findTextViewById(R.id.view_own_profile_defense_bonus_from_allies).setText(TunaUtility.formatDecimal(defenseBonus));
		findTextViewById(R.id.view_own_profile_spy_attack_bonus_from_allies).setText(TunaUtility.formatDecimal(spyAttackBonus));
		findTextViewById(R.id.view_own_profile_spy_defense_bonus_from_allies).setText(TunaUtility.formatDecimal(spyDefenseBonus));
		findTextViewById(R.id.view_own_profile_allies_value).setText(TunaUtility.formatDecimal(accountStore.getClanStats().getTotalCost()));

		// The rating row is made visible only for a non-zero rating; nothing here hides it again
		// if the rating later drops to zero.
		if (profile.individualWarRating != 0) {
			findViewById(R.id.view_own_profile_individual_war_rating_parent).setVisibility(View.VISIBLE);
			findTextViewById(R.id.view_own_profile_individual_war_rating).setText(Integer.toString(profile.individualWarRating));
		}

		// Items counted for the equipped and misc bonuses: no achievement, castle or stat items, and avatars only when equipped
		List<PlayerItem> items = core.accountStore.getInventory().getItems((Item.Type) null).values().asList();
		// Builds an immutable filtered copy of the whole inventory, which is passed to every
		// inventory bonus getter below so they all count the same items.
		ImmutableList.Builder<PlayerItem> itemsBldr = ImmutableList.builder();
		for (PlayerItem item : items) {
			Item techItem = core.techTree.getItem(item.id);
			if (techItem.getSortType() != Item.SortType.ACHIEVEMENT_BONUS && techItem.getSortType() != Item.SortType.CASTLE_ITEM && techItem.getType() != Item.Type.ATTACK && techItem.getType() != Item.Type.DEFENSE && techItem.getType() != Item.Type.SPY_ATTACK && techItem.getType() != Item.Type.SPY_DEFENSE && (techItem.getType() != Item.Type.AVATAR || item.getEquippedCount() > 0)) {
				itemsBldr.add(item);
			}
		}
		ImmutableList<PlayerItem> itemIDList = itemsBldr.build();

		// Each flat total is the accolades' achievement bonus plus the bonus from the filtered
		// equipped items. The percentage totals are summed as doubles, and the two plunder values
		// come from equipped items only.
		long achievementAttackBonus = core.accountStore.getAccolades().getAchievementAttackBonus() + core.accountStore.getInventory().getAttackBonusFromEquipped(itemIDList);
		double achievementAttackPercentageBonus = (double) core.accountStore.getAccolades().getAchievementAttackPercentageBonus() + core.accountStore.getInventory().getAttackPercentageBonusFromEquipped(itemIDList);
		long achievementDefenseBonus = core.accountStore.getAccolades().getAchievementDefenseBonus() + core.accountStore.getInventory().getDefenseBonusFromEquipped(itemIDList);
		double achievementDefensePercentageBonus = (double) core.accountStore.getAccolades().getAchievementDefensePercentageBonus() + core.accountStore.getInventory().getDefensePercentageBonusFromEquipped(itemIDList);
		long achievementSpyAttackBonus = core.accountStore.getAccolades().getAchievementSpyAttackBonus() + accountStore.getInventory().getSpyAttackBonusFromEquipped(itemIDList);
		double achievementSpyAttackPercentageBonus = (double) core.accountStore.getAccolades().getAchievementSpyAttackPercentageBonus() + accountStore.getInventory().getSpyAttackPercentageBonusFromEquipped(itemIDList);
		long achievementSpyDefenseBonus = core.accountStore.getAccolades().getAchievementSpyDefenseBonus() + accountStore.getInventory().getSpyDefenseBonusFromEquipped(itemIDList);
		double achievementSpyDefensePercentageBonus = (double) core.accountStore.getAccolades().getAchievementSpyDefensePercentageBonus() + accountStore.getInventory().getSpyDefensePercentageBonusFromEquipped(itemIDList);
		double achievementPlunderPveBonus = accountStore.getInventory().getPlunderPveBonusFromEquipped(itemIDList);
		double achievementPlunderPvpBonus = accountStore.getInventory().getPlunderPvpBonusFromEquipped(itemIDList);


		// Current misc bonus
		long miscAttackBonus = core.accountStore.getInventory().getAttackBonusFromMisc(itemIDList);
		// Misc bonuses are computed from the same filtered list as the equipped ones.
		long miscDefenseBonus = core.accountStore.getInventory().getDefenseBonusFromMisc(itemIDList);
		long miscSpyAttackBonus = core.accountStore.getInventory().getSpyAttackBonusFromMisc(itemIDList);
		long miscSpyDefenseBonus = core.accountStore.getInventory().getSpyDefenseBonusFromMisc(itemIDList);
		// The maximum bonus a player can gain
		// i.e. 50% percent of the player's own stats + 4 x committee bonuses
		long maxMiscAttackBonus = accountStore.getMaxAttack() / 2 + (4 * attackBonus);
		long maxMiscDefenseBonus = accountStore.getMaxDefense() / 2 + (4 * defenseBonus);
		long maxMiscSpyAttackBonus = accountStore.getMaxSpyAttack() / 2 + (4 * spyAttackBonus);
		long maxMiscSpyDefenseBonus = accountStore.getMaxSpyDefense() / 2 + (4 * spyDefenseBonus);

		// Flat totals use formatDecimal and percentage totals use formatFloatDecimal.
		findTextViewById(R.id.view_own_profile_achievement_attack_bonus).setText(TunaUtility.formatDecimal(achievementAttackBonus));
		findTextViewById(R.id.view_own_profile_achievement_attack_percentage_bonus).setText(TunaUtility.formatFloatDecimal(achievementAttackPercentageBonus));
		findTextViewById(R.id.view_own_profile_achievement_defense_bonus).setText(TunaUtility.formatDecimal(achievementDefenseBonus));
		findTextViewById(R.id.view_own_profile_achievement_defense_percentage_bonus).setText(TunaUtility.formatFloatDecimal(achievementDefensePercentageBonus));
		findTextViewById(R.id.view_own_profile_achievement_spy_attack_bonus).setText(TunaUtility.formatDecimal(achievementSpyAttackBonus));
		findTextViewById(R.id.view_own_profile_achievement_spy_attack_percentage_bonus).setText(TunaUtility.formatFloatDecimal(achievementSpyAttackPercentageBonus));
		findTextViewById(R.id.view_own_profile_achievement_spy_defense_bonus).setText(TunaUtility.formatDecimal(achievementSpyDefenseBonus));
		findTextViewById(R.id.view_own_profile_achievement_spy_defense_percentage_bonus).setText(TunaUtility.formatFloatDecimal(achievementSpyDefensePercentageBonus));
		findTextViewById(R.id.view_own_profile_achievement_plunder_pve_bonus).setText(TunaUtility.formatFloatDecimal(achievementPlunderPveBonus));
		findTextViewById(R.id.view_own_profile_achievement_plunder_pvp_bonus).setText(TunaUtility.formatFloatDecimal(achievementPlunderPvpBonus));
		// Shown as "+current / max", so with the example above and a misc bonus of 1200 the text
		// reads +1200 / 1500 in the float formatter's style.
		miscAttackBonusText.setText("+" + TunaUtility.formatFloatDecimal(miscAttackBonus) + " / " + TunaUtility.formatFloatDecimal(maxMiscAttackBonus));
		miscDefenseBonusText.setText("+" + TunaUtility.formatFloatDecimal(miscDefenseBonus) + " / " + TunaUtility.formatFloatDecimal(maxMiscDefenseBonus));
		miscSpyAttackBonusText.setText("+" + TunaUtility.formatFloatDecimal(miscSpyAttackBonus) + " / " + TunaUtility.formatFloatDecimal(maxMiscSpyAttackBonus));
		miscSpyDefenseBonusText.setText("+" + TunaUtility.formatFloatDecimal(miscSpyDefenseBonus) + " / " + TunaUtility.formatFloatDecimal(maxMiscSpyDefenseBonus));
		findTextViewById(R.id.view_own_profile_misc_attack_percentage_bonus).setText(TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getAttackPercentageBonusFromMisc(itemIDList)));
		findTextViewById(R.id.view_own_profile_misc_defense_percentage_bonus).setText(TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getDefensePercentageBonusFromMisc(itemIDList)));
		findTextViewById(R.id.view_own_profile_misc_spy_attack_percentage_bonus).setText(TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getSpyAttackPercentageBonusFromMisc(itemIDList)));
		findTextViewById(R.id.view_own_profile_misc_spy_defense_percentage_bonus).setText(TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getSpyDefensePercentageBonusFromMisc(itemIDList)));

		// Misc bonuses above the maximum are shown in red
		if (miscAttackBonus > maxMiscAttackBonus) {
			// The check is strictly greater-than, so a misc bonus exactly at its maximum stays
			// white.
			miscAttackBonusText.setTextColor(getResources().getColor(R.color.pure_red));
		} else {
			miscAttackBonusText.setTextColor(getResources().getColor(R.color.white));
		}
		if (miscDefenseBonus > maxMiscDefenseBonus) {
			miscDefenseBonusText.setTextColor(getResources().getColor(R.color.pure_red));
		} else {
			miscDefenseBonusText.setTextColor(getResources().getColor(R.color.white));
		}
		if (miscSpyAttackBonus > maxMiscSpyAttackBonus) {
			miscSpyAttackBonusText.setTextColor(getResources().getColor(R.color.pure_red));
		} else {
			miscSpyAttackBonusText.setTextColor(getResources().getColor(R.color.white));
		}
		if (miscSpyDefenseBonus > maxMiscSpyDefenseBonus) {
			miscSpyDefenseBonusText.setTextColor(getResources().getColor(R.color.pure_red));
		} else {
			miscSpyDefenseBonusText.setTextColor(getResources().getColor(R.color.white));
		}

		// Lowland current and maximum stats are always shown, whether or not the lowland bonus
		// panel below is active.
		findTextViewById(R.id.view_own_profile_lowland_war_attack_stats_current).setText(TunaUtility.formatDecimal(accountStore.getLowlandAttack()));
		findTextViewById(R.id.view_own_profile_lowland_war_attack_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxLowlandAttack()));
		findTextViewById(R.id.view_own_profile_lowland_war_defense_stats_current).setText(TunaUtility.formatDecimal(accountStore.getLowlandDefense()));
		findTextViewById(R.id.view_own_profile_lowland_war_defense_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxLowlandDefense()));
		findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_stats_current).setText(TunaUtility.formatDecimal(accountStore.getLowlandSpyAttack()));
		findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxLowlandSpyAttack()));
		findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_stats_current).setText(TunaUtility.formatDecimal(accountStore.getLowlandSpyDefense()));
		findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_stats_max).setText(TunaUtility.formatDecimal(accountStore.getMaxLowlandSpyDefense()));

		// The active panel needs bucket data in both the inventory and the clan stats; if either
		// has none, the inactive panel is shown instead and none of the lowland bonus rows are
		// filled.
		if (accountStore.getInventory().lowLandBucketsExist() && accountStore.getClanStats().lowLandBucketsExist()) {
			findViewById(R.id.lowland_war_bonuses_active).setVisibility(View.VISIBLE);
			findViewById(R.id.lowland_war_bonuses_inactive).setVisibility(View.GONE);

			// Set bonus values
			findTextViewById(R.id.view_own_profile_lowland_war_attack_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().toLowlandBonus(achievementAttackBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_attack_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(achievementAttackBonus));
			// If nextLowlandBonus or nextLowlandBonusBucket throws NoSuchElementException, the
			// whole next-step container for that stat is hidden. Nothing in this method makes it
			// visible again, and a next-bonus text set before the throw stays in the hidden
			// container.
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().nextLowlandBonus(achievementAttackBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(accountStore.getInventory().nextLowlandBonusBucket(achievementAttackBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_equipment_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_defense_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().toLowlandBonus(achievementDefenseBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_defense_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(achievementDefenseBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().nextLowlandBonus(achievementDefenseBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(accountStore.getInventory().nextLowlandBonusBucket(achievementDefenseBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_equipment_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().toLowlandBonus(achievementSpyAttackBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(achievementSpyAttackBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().nextLowlandBonus(achievementSpyAttackBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(accountStore.getInventory().nextLowlandBonusBucket(achievementSpyAttackBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_equipment_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().toLowlandBonus(achievementSpyDefenseBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(achievementSpyDefenseBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_equipment).setText(TunaUtility.formatFloatDecimal(accountStore.getInventory().nextLowlandBonus(achievementSpyDefenseBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_equipment_bucket).setText(TunaUtility.formatDecimal(accountStore.getInventory().nextLowlandBonusBucket(achievementSpyDefenseBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_equipment_container).setVisibility(View.GONE);
			}

			// The ally rows use the clan stats' bucket methods with the ally bonuses read earlier,
			// not the equipment totals.
			findTextViewById(R.id.view_own_profile_lowland_war_attack_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().toLowlandBonus(attackBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_attack_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(attackBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().nextLowlandBonus(attackBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(accountStore.getClanStats().nextLowlandBonusBucket(attackBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_attack_bonus_from_allies_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_defense_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().toLowlandBonus(defenseBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_defense_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(defenseBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().nextLowlandBonus(defenseBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(accountStore.getClanStats().nextLowlandBonusBucket(defenseBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_defense_bonus_from_allies_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().toLowlandBonus(spyAttackBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_spy_attack_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(spyAttackBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().nextLowlandBonus(spyAttackBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(accountStore.getClanStats().nextLowlandBonusBucket(spyAttackBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_spy_attack_bonus_from_allies_container).setVisibility(View.GONE);
			}
			findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().toLowlandBonus(spyDefenseBonus).doubleValue()));
			findTextViewById(R.id.view_own_profile_lowland_war_spy_defense_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(spyDefenseBonus));
			try {
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_allies).setText(TunaUtility.formatFloatDecimal(accountStore.getClanStats().nextLowlandBonus(spyDefenseBonus).doubleValue()));
				findTextViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_allies_bucket).setText(TunaUtility.formatDecimal(accountStore.getClanStats().nextLowlandBonusBucket(spyDefenseBonus).longValue()));
			}
			catch (NoSuchElementException e) {
				findViewById(R.id.view_own_profile_lowland_war_next_spy_defense_bonus_from_allies_container).setVisibility(View.GONE);
			}
		}
		else {
			// Only panel visibility changes here; the texts inside the active panel keep their
			// last values.
			findViewById(R.id.lowland_war_bonuses_active).setVisibility(View.GONE);
			findViewById(R.id.lowland_war_bonuses_inactive).setVisibility(View.VISIBLE);
		}

		// Each update gives every grid a new adapter built by makeItemGridAdapter, with an empty
		// view shown when the adapter has nothing.
		activeSpellsGrid.setAdapter(makeItemGridAdapter(Item.Type.ACTIVE_TRANSIENT));
		activeSpellsGrid.setEmptyView(findViewById(R.id.view_own_profile_active_spell_empty));

		attackItemGrid.setAdapter(makeItemGridAdapter(Item.Type.ATTACK));
		attackItemGrid.setEmptyView(findViewById(R.id.view_own_profile_attack_item_empty));

		defenseItemGrid.setAdapter(makeItemGridAdapter(Item.Type.DEFENSE));
		defenseItemGrid.setEmptyView(findViewById(R.id.view_own_profile_defense_item_empty));

		spyAttackItemGrid.setAdapter(makeItemGridAdapter(Item.Type.SPY_ATTACK));
		spyAttackItemGrid.setEmptyView(findViewById(R.id.view_own_profile_spy_attack_item_empty));

		spyDefenseItemGrid.setAdapter(makeItemGridAdapter(Item.Type.SPY_DEFENSE));
		spyDefenseItemGrid.setEmptyView(findViewById(R.id.view_own_profile_spy_defense_item_empty));

		// The permanent grid is narrowed to the three permanent sort types before it is attached.
		ItemGridAdapter permanentItemAdapter = makeItemGridAdapter(Item.Type.PERMANENT);
		permanentItemAdapter.filterToSortTypes(Item.SortType.PERMANENT, Item.SortType.PERMANENT_PAID, Item.SortType.PERMANENT_RESET);
		permanentItemGrid.setAdapter(permanentItemAdapter);
		permanentItemGrid.setEmptyView(findViewById(R.id.view_own_profile_permanent_item_empty));

		buildingTokenGrid.setAdapter(makeItemGridAdapter(Item.Type.BUILDING_TOKEN));
		buildingTokenGrid.setEmptyView(findViewById(R.id.view_own_profile_building_tokens_empty));

		// Events are taken ignoring their requirements. This grid has no empty view: the whole
		// layout is hidden instead when the list is empty.
		List<HuntEventInfo> activeEvents = core.accountStore.getEvents().getActiveEventsIgnoreRequirements();
		if (activeEvents.size() == 0) {
			eventItemsLayout.setVisibility(View.GONE);
		} else {
			eventItemsLayout.setVisibility(View.VISIBLE);
			EventItemGridKawAdapter eventAdapter = new EventItemGridKawAdapter(activeEvents);
			eventItemsGrid.setAdapter(eventAdapter);
		}

		// The "other items" grid shows only items of the SPEAKER type.
		ItemGridAdapter otherItemAdapter = makeItemGridAdapter(Item.Type.SPEAKER);
		otherItemGrid.setAdapter(otherItemAdapter);
		otherItemGrid.setEmptyView(findViewById(R.id.view_own_profile_other_item_empty));

		final View viewMoreEquipments = findViewById(R.id.view_own_profile_view_more_equipments);
		// Posted to run after layout, like the achievement icons. It clears the container and adds
		// icons from the inventory's sorted equipped items.
		equipmentIcons.post(new Runnable() {
			@Override
			public void run() {
				equipmentIcons.removeAllViews();

				int iconCount = 0;
				List<Item> items = core.accountStore.getInventory().getSortedEquippedItems();
				// The density factor turns 40 into pixels: with density 2.0 each icon is 80 by 80
				// pixels.
				float sp = getResources().getDisplayMetrics().density;
				for (Item i : items) {
					// Limit number of equipment shown on profile
					iconCount++;
					// The counter is incremented before the check, so items one to five are drawn
					// and the loop stops at the sixth.
					if (iconCount > 5) {
						break;
					}

					ImageView icon = new ImageView(ViewOwnProfileActivity.this);
					icon.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * sp), (int) (40 * sp)));
					core.mediaStore.fetchItemImage(i.id, true, icon);
					equipmentIcons.addView(icon);
				}

			}
		});
		// Opens the equipment screen for the captured player's user id.
		viewMoreEquipments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = ActivityUtils.appIntent(EquipmentsActivity.class);
				intent.putExtra("user_id", player.userId);
				startActivity(intent);
			}
		});

		final View viewMoreShowcase = findViewById(R.id.view_own_profile_view_more_showcase);
		// With no PERMANENT_PUBLIC items the view-more link is hidden and the showcase icons are
		// not filled; the click listener below is still attached.
		if (accountStore.getInventory().getItems(Item.Type.PERMANENT_PUBLIC).size() == 0) {
			viewMoreShowcase.setVisibility(View.GONE);
		} else {
			showcaseIcons.post(new ShowcaseRunnable(this, showcaseIcons, core, true, null, getSupportFragmentManager()));
		}
		viewMoreShowcase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = ActivityUtils.appIntent(ShowcaseActivity.class);
				intent.putExtra("user_id", player.userId);
				startActivity(intent);
			}
		});

		// Round rows and castle stats come last and, like the rest of this tail, only for
		// presentable profiles.
		showGuildRounds(profile);

		showCastleStats();
	}

	/**
	 * Fills the castle stats block with fight and spy numbers from CastleManager, formatting
	 * values and percentages with two decimals.
	 */
	private void showCastleStats() {
		// Must run before getCastleStats so that the stats read are for the own profile and not
		// for another profile set earlier on the shared CastleManager.
		CastleManager.getInstance().setActiveProfileToOwn();

		final CastleManager.Stats stats = CastleManager.getInstance().getCastleStats();

		View main = findViewById(R.id.castle_stats);

		// The fight and spy blocks reuse the same child ids, so every lookup is scoped to its
		// block rather than done on the activity.
		View fightStats = main.findViewById(R.id.stats);

		ImageView attackIcon = (ImageView) fightStats.findViewById(R.id.icon);
		attackIcon.setImageResource(R.drawable.icon_soldier);

		TextView attack = (TextView) fightStats.findViewById(R.id.attack);
		attack.setText(Utility.formatDecimal(stats.getAttack(), true, 2));

		TextView defense = (TextView) fightStats.findViewById(R.id.defense);
		defense.setText(Utility.formatDecimal(stats.getDefense(), true, 2));

		TextView attackBonus = (TextView) fightStats.findViewById(R.id.attack_bonus);
		// Percentages are wrapped as "+ value %".
		attackBonus.setText("+ " + Utility.formatDecimal(stats.getAttackPercent(), true, 2) + " %");

		TextView defenseBonus = (TextView) fightStats.findViewById(R.id.defense_bonus);
		defenseBonus.setText("+ " + Utility.formatDecimal(stats.getDefensePercent(), true, 2) + " %");

		View spyStats = main.findViewById(R.id.spy_stats);

		ImageView spyIcon = (ImageView) spyStats.findViewById(R.id.icon);
		spyIcon.setImageResource(R.drawable.icon_spy);

		TextView spyAttack = (TextView) spyStats.findViewById(R.id.attack);
		spyAttack.setText(Utility.formatDecimal(stats.getSpyAttack(), true, 2));

		TextView spyDefense = (TextView) spyStats.findViewById(R.id.defense);
		spyDefense.setText(Utility.formatDecimal(stats.getSpyDefense(), true, 2));

		TextView spyAttackBonus = (TextView) spyStats.findViewById(R.id.attack_bonus);
		spyAttackBonus.setText("+ " + Utility.formatDecimal(stats.getSpyAttackPercent(), true, 2) + " %");

		TextView spyDefenseBonus = (TextView) spyStats.findViewById(R.id.defense_bonus);
		spyDefenseBonus.setText("+ " + Utility.formatDecimal(stats.getSpyDefensePercent(), true, 2) + " %");

	}

	/**
	 * Rebuilds the round list only when the profile has at least one round. With a null or empty
	 * list, the layout, the old rows and the current timer's tasks are left as they are.
	 */
	private void showGuildRounds(OwnProfile profile) {
		if(profile.individualWarRounds!= null  && profile.individualWarRounds.size() > 0) {
			guildEventLayout.setVisibility(View.VISIBLE);
			guildEventList.removeAllViews();
			// Cancelling drops the tasks of the rows about to be removed; a new Timer is needed
			// because the cancelled one rejects new tasks.
			ownProfileTimer.cancel();
			ownProfileTimer = new Timer();

			for (GuildWarRound round : profile.individualWarRounds) {
				// A null holder makes getAndUpdateViewForRound inflate a new row and schedule one
				// new task for each round.
				guildEventList.addView(getAndUpdateViewForRound(round, null, guildEventList));
			}
		}
	}

	/**
	 * Called from the posted achievement runnable only when the list is empty, after the container
	 * has been cleared.
	 */
	private void setUpNoneAchievements() {
		// Hide the view-more link and show a placeholder text instead
		findViewById(R.id.view_own_profile_view_more_achievements).setVisibility(View.GONE);
		TextView emptyAchievement = new TextView(this);
		emptyAchievement.setText(R.string.profile_achievement_none);
		achievementIcons.addView(emptyAchievement);
	}

	/**
	 * Writes the guild achievement bonuses, computed by the accolades from
	 * this.profile.guildItems: flat values with formatDecimal, percentages with
	 * formatFloatDecimal.
	 */
	private void updateGuildBonusStats(BaseProfile.GuildUserInfo guildUserInfo) {
	    Accolades accolades = core.accountStore.getAccolades();

		guildAttackBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementAttackBonusFromItem(profile.guildItems)));
		guildAttackPercentageBonus.setText(TunaUtility.formatFloatDecimal(accolades.getGuildAchievementAttackPercentageBonusFromItem(profile.guildItems)));
		guildDefenseBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementDefenseBonusFromItem(profile.guildItems)));
		guildDefensePercentageBonus.setText(TunaUtility.formatFloatDecimal(accolades.getGuildAchievementDefensePercentageBonusFromItem(profile.guildItems)));
		guildSpyAttackBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyAttackBonusFromItem(profile.guildItems)));
		guildSpyAttackPercentageBonus.setText(TunaUtility.formatFloatDecimal(accolades.getGuildAchievementSpyAttackPercentageBonusFromItem(profile.guildItems)));
		guildSpyDefenseBonus.setText(TunaUtility.formatDecimal(accolades.getGuildAchievementSpyDefenseBonusFromItem(profile.guildItems)));
		guildSpyDefensePercentageBonus.setText(TunaUtility.formatFloatDecimal(accolades.getGuildAchievementSpyDefensePercentageBonusFromItem(profile.guildItems)));
	}

	/**
	 * Fills the clan name and title, using empty strings for a null info object or for null name
	 * or title, and converts emoji in the title.
	 */
	private void updateGuildInfo(BaseProfile.GuildUserInfo guildUserInfo) {
		String guildName = "";
		String guildTitle = "";
		if (guildUserInfo != null) {
			guildName = guildUserInfo.guildName != null ? guildUserInfo.guildName : "";
			guildTitle = guildUserInfo.title != null ? guildUserInfo.title : "";
		}
		findTextViewById(R.id.view_own_profile_clan_name).setText(guildName);
		findTextViewById(R.id.view_own_profile_clan_title).setText(Emoji.convertImageEmojiIfNeeded(guildTitle));

		// The view-clan control and the clan achievement layout are shown only with a non-null
		// guild name, which keeps viewClan from running without guild info.
		findViewById(R.id.view_own_profile_view_clan).setVisibility(guildUserInfo != null && guildUserInfo.guildName != null ? View.VISIBLE : View.GONE);
		findViewById(R.id.view_own_profile_clan_achievement_layout).setVisibility(guildUserInfo != null && guildUserInfo.guildName != null ? View.VISIBLE : View.GONE);

        // The bonus stats are refreshed under the same condition that makes their layout visible.
        if (guildUserInfo != null && guildUserInfo.guildName != null) {
            updateGuildBonusStats(guildUserInfo);
        }
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	/**
	 * Stops every countdown task when the activity stops, then installs a fresh Timer so that a
	 * later showGuildRounds or getAndUpdateViewForRound can schedule again.
	 */
	@Override
    public void onStop() {
		super.onStop();
		// purge removes the cancelled tasks from the timer's queue before the old timer is
		// dropped.
		ownProfileTimer.cancel();
		ownProfileTimer.purge();
		ownProfileTimer = new Timer();
	}

	/**
	 * Takes a View so it can serve as a click handler. It chooses the password dialog when the
	 * account store reports authorized channel 20 and the plain double confirmation otherwise.
	 */
	public void resetAccountButtonClicked(View v) {
		if (core.accountStore.hasAuthorizedChannel(20)) {
			resetAccountWithATA();
		} else {
			resetAccountPlain();
		}
	}

	/**
	 * The account is reset only after two confirmations in a row, the second nested in the first
	 * one's listener; dismissing either one does nothing.
	 */
	private void resetAccountPlain() {
		ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.view_own_profile_reset_confirm), R.string.view_own_profile_reset, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityUtils.showConfirmationDialog(ViewOwnProfileActivity.this, ActivityUtils.tr(R.string.view_own_profile_reset_insist), R.string.view_own_profile_reset, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// On success, the app's own launch intent is started with CLEAR_TOP after
						// core.restart(), so the app comes back up from its entry activity.
						core.loginManager.resetAccount(new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_own_profile_resetting)) {
							@Override
							protected void onResult(Void param) throws RemoteClient.FriendlyException {
								Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								core.restart();
								startActivity(mStartActivity);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Builds a dialog with a password field and a link to the password recovery page, and resets
	 * the account with the entered password when the positive button is pressed.
	 */
	private void resetAccountWithATA() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter your ATA password");
		builder.setMessage("Your account is associated with an ATA account. Provide a password to reset account.");
		View dialog = View.inflate(this, R.layout.reset_account_query, null);
		builder.setView(dialog);
		// Final so that the positive button's listener can read it when pressed.
		final EditText passwordBox = (EditText) dialog.findViewById(R.id.reset_account_query_password);
		// Opens the recovery URL from string resources with a generic VIEW intent.
		dialog.findViewById(R.id.reset_account_query_recovery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = getResources().getString(R.string.password_reset_url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
		builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The password is read before the dialog is dismissed; the reset request then runs
				// behind its own progress indicator.
				String password = passwordBox.getText().toString();
				dialog.dismiss();
				core.loginManager.resetAccount(password, new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_own_profile_resetting)) {
					@Override
					protected void onResult(Void param) throws RemoteClient.FriendlyException {
						// Same relaunch sequence as the plain path: launch intent with CLEAR_TOP,
						// core.restart(), then start.
						Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						core.restart();
						startActivity(mStartActivity);
					}
				});
			}
		});
		// Cancel only closes the dialog; no request is made.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void setContent() {
		setContentViewWithMiniShell(R.layout.view_own_profile, 0);
	}

	/**
	 * Click handler that needs profile.guildUserInfo to be non-null; updateGuildInfo hides the
	 * view-clan control otherwise. REORDER_TO_FRONT brings an existing guild screen forward
	 * instead of stacking another one.
	 */
	public void viewClan(View v) {
		Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("guild_id", profile.guildUserInfo.guildId);
		startActivity(intent);
	}

	/**
	 * Click handler that needs profile.owner to be non-null; onProfileChange hides the view-owner
	 * control when there is none.
	 */
	public void viewOwner(View v) {
		ViewProfileCommonActivity.startProfileActivity(this, profile.owner.userId);
	}

	public void showCastle(View view) {
		CastleActivity.start(this);
	}

    /**
     * Timer task for one row. It runs on the timer's background thread, so it only posts
     * updateRound to the main looper, where view changes must happen.
     */
    class UpdateRoundCountDownTask extends TimerTask {

        final GuildEventViewHolder holder;

        UpdateRoundCountDownTask(GuildEventViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // A new Handler on the main looper is made on each run; all it does is post the
            // runnable to the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                	holder.updateRound();
                }
            };

            handler.post(runnable);
        }
    }


	/**
	 * Event item grid adapter that, like ItemGridKaWAdapter, overwrites each cell's name label
	 * with the tech-tree name looked up by the item's id.
	 */
	protected class EventItemGridKawAdapter extends EventItemGridAdapter {
		public EventItemGridKawAdapter(List<HuntEventInfo> eventItems) {
			super(eventItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = super.getView(position, convertView, parent);
			// The base adapter's item here is an Item, not a PlayerItem; its id is used for the
			// tech-tree lookup.
			Item item = super.getItem(position);
			((TextView) vi.findViewById(R.id.item_select_item_name)).setText(core.techTree.getItem(item.id).name);
			return vi;
		}
	}
}
