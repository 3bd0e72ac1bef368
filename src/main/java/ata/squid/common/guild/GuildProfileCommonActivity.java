/*
 * Shows a guild's profile, reached by guild id, by guild name or as the user's own guild, and
 * routes its buttons to the related guild screens. onLogin picks the loading path from the intent
 * extras, and each path ends in updateProfileView, which fills the panels and starts a one-second
 * Timer while a war or group mission is pending. Each tick posts updateWarStateButton to the main
 * thread, which redraws the countdown and asks the server for a reload once it hits zero. The
 * timer is cancelled and replaced on every profile update and in onStop.
 */
package ata.squid.common.guild;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity.ProgressCallback;
import ata.squid.common.R;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartyCommonActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildProfile.GuildWarState.WarState;
import ata.squid.core.models.player.PlayerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuildProfileCommonActivity extends BaseGuildActivity {

	@InjectView(R.id.guild_profile_member_panel)
	public ViewGroup memberPanel;
	@InjectView(R.id.guild_profile_non_member_panel)
	public ViewGroup nonMemberPanel;
	@InjectView(R.id.guild_profile_avatar)
	public ImageView guildAvatar;
	@InjectView(R.id.guild_profile_name)
	public TextView guildName;
	@InjectView(R.id.guild_profile_description)
	public TextView guildDescription;
	@InjectView(R.id.guild_profile_role)
	public TextView guildMemberRole;
	@InjectView(R.id.guild_profile_warstate)
	public Button warStateButton;

	@InjectView(R.id.guild_profile_members)
	public View membersButton;
	@InjectView(R.id.guild_profile_manage)
	public View manageButton;
	@InjectView(R.id.guild_profile_history)
	public View historyButton;
	@InjectView(R.id.guild_profile_groupmission)
	public View groupMissionButton;
	@InjectView(R.id.guild_profile_active_events)
	public View activeEventsButton;

	@InjectView(R.id.guild_profile_join)
	public View joinButton;
	@InjectView(R.id.guild_profile_create_guild)
	public View createGuildButton;

	@InjectView(R.id.guild_profile_newest_guilds)
	public View newestGuildsButton;

	/**
	 * Replaced, not reused, after each cancel, because a cancelled java.util.Timer cannot schedule
	 * new tasks.
	 */
	protected Timer guildProfileTimer = new Timer();
	/**
	 * Set only on the no-extras path of onLogin, so only there does a missing guild show the
	 * create panel instead of the not-found alert.
	 */
	protected boolean loadingOwnGuild = false;
	/**
	 * Stays 0 until one of the own-guild lookups succeeds.
	 */
	protected int ownGuildId = 0;

	protected String usersOwnGuildName = "";

	/**
	 * Starts at PEACE so nothing counts down before the first profile arrives.
	 */
	private GuildProfile.GuildWarState warState = new GuildProfile.GuildWarState(WarState.PEACE, 1);
	/**
	 * 0 is treated throughout as no group mission. 1 and 2 select the countdown branches in
	 * updateWarStateButton.
	 */
	protected int instanceState = 0;

	public static Intent viewProfile(Context context, int guildId) {
		// REORDER_TO_FRONT brings back an existing instance, which then receives the new intent
		// through onNewIntent.
		Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("guild_id", guildId);
		return intent;
	}

	public void getGuildByName(String guildName) {
		// Cancelling the dialog closes the whole screen, since nothing would be shown without a
		// guild.
		final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, getString(R.string.guild_event_loading_clan), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		GuildProfile.getGuildByName(guildName, new Callback<GuildProfile>() {
			@Override
			public void onFailure(Failure failure) {
				ActivityUtils.hideProgressDialog(dialog);
				loadGuildProfileFailed(failure);
			}

			@Override
			public void onSuccess(GuildProfile result) throws FriendlyException {
				ActivityUtils.hideProgressDialog(dialog);
				// The name lookup only resolves an id, and the full profile is then loaded a
				// second time by that id.
				loadGuildById(result.guild.id);
			}
		});
	}

	public void getOwnGuild() {
		final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, getString(R.string.guild_event_loading_clan), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		GuildProfile.getGuildForUser(new Callback<GuildProfile>() {
			@Override
			public void onFailure(Failure failure) {
				ActivityUtils.hideProgressDialog(dialog);
				loadGuildProfileFailed(failure);
			}

			@Override
			public void onSuccess(GuildProfile result) throws FriendlyException {
				ActivityUtils.hideProgressDialog(dialog);
				// A null result means the user belongs to no guild, and updateProfileView(null)
				// then shows the create-guild panel if loadingOwnGuild is set.
				if (result != null) {
					ownGuildId = result.guild.id;
					usersOwnGuildName = result.guild.name;
					loadGuildById(ownGuildId);
				} else {
					updateProfileView(null);
				}
			}
		});

	}

	/**
	 * Silent variant of getOwnGuild with no dialog and no view update. It only caches the own
	 * guild's id and name, and failures are ignored.
	 */
	public void getOwnGuildData() {
		GuildProfile.getGuildForUser(new Callback<GuildProfile>() {
			@Override
			public void onFailure(Failure failure) {

			}

			@Override
			public void onSuccess(GuildProfile result) throws FriendlyException {
				if (result != null) {
					ownGuildId = result.guild.id;
					usersOwnGuildName = result.guild.name;
				}
			}
		});
	}

	/**
	 * Single click handler shared by the layout's buttons, dispatching on view identity. Any
	 * intent built here gets guild_id added at the end, so join, which builds none, opens no
	 * screen.
	 */
	public void onButtonClick(View v) {
		Intent intent = null;
		if (v == membersButton) {
			intent = ActivityUtils.appIntent(GuildMembersCommonActivity.class);
			intent.putExtra("show_state", true);
		} else if (v == manageButton) {
			intent = ActivityUtils.appIntent(GuildManageCommonActivity.class);
		} else if (v == historyButton) {
			intent = ActivityUtils.appIntent(GuildHistoryCommonActivity.class);
		} else if (v == groupMissionButton) {
			intent = ActivityUtils.appIntent(PartySelectionCommonActivity.class);
			intent.putExtra("guild_id", guildId);
		} else if (v == activeEventsButton) {
			intent = ActivityUtils.appIntent(GuildEventsCommonActivity.class);
		} else if (v == warStateButton) {
			// A mission screen can open only once the instance has started. A pending instance
			// leaves intent null, so the click does nothing.
			if (guildProfile.guild.instance != null && guildProfile.guildInfo != null && guildProfile.guild.instance.startDate < core.getCurrentServerTime()) {
				// Non-members only get a toast. The code still goes on to open a party mission for
				// them.
				if (!GuildMemberRole.isGuildMember(guildProfile.role)) {
					ActivityUtils.makeToast(this, getString(R.string.group_mission_other_guild_click), Toast.LENGTH_LONG).show();
				}
				// Type 2 is treated as a party mission, which always opens. Any other type opens
				// the status screen only when the user's own ongoing mission is this same
				// instance.
				boolean isPartyMission = (guildProfile.guildInfo.instanceGroupMissionType == 2);
                final GroupMissionInstance groupMission = core.accountStore.getOngoingGroupMissionInstance();
                if (isPartyMission || (groupMission != null && groupMission.id == guildProfile.guild.instance.id)) {
				    intent = ActivityUtils.appIntent((isPartyMission ? PartyCommonActivity.class : GroupMissionStatusCommonActivity.class));
				    intent.putExtra("instance_id", guildProfile.guild.instance.id);
                }
			} else if (guildProfile.guild.instance == null) {
				// The war-state screen opens only when there is no group mission instance at all.
				intent = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
			}
		} else if (v == joinButton) {
			onJoinGuild();
		} else if (v == createGuildButton) {
			intent = ActivityUtils.appIntent(GuildCreateCommonActivity.class);
		} else if (v == newestGuildsButton) {
			// Subclass hook runs before the newest-guilds screen starts.
			clickNewestButton();
			intent = ActivityUtils.appIntent(GuildNewestCommonActivity.class);
		}
		if (null != intent) {
			intent.putExtra("guild_id", guildId);
			startActivity(intent);
		}
	}

	public void onJoinGuild() {
		final CharSequence applyAlert = ActivityUtils.tr(R.string.guild_profile_apply_alert);
		final CharSequence applying = ActivityUtils.tr(R.string.guild_profile_applying);
		final CharSequence applied = ActivityUtils.tr(R.string.guild_profile_applied_alert);

		// The join request is sent only after the user confirms.
		ActivityUtils.showConfirmationDialog(this, applyAlert, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.guildManager.requestJoin(guildProfile.guild.id, new ProgressCallback<GuildProfile>(applying) {
					@Override
					protected void onResult(GuildProfile result) {
						updateProfileView(result);
						ActivityUtils.makeToast(GuildProfileCommonActivity.this, applied, Toast.LENGTH_LONG).show();
						// Disabled after a successful request so the user cannot apply twice;
						// updateProfileView also disables it for applicants.
						joinButton.setEnabled(false);
					}
				});
			}
		});
	}

	@Override
	public void onLogin() throws FriendlyException {
		// No extras at all means the user's own guild is shown.
		if (null == getIntent().getExtras()) {
			renderContentView();
			loadingOwnGuild = true;
			getOwnGuild();
		} else if (0 == getIntent().getExtras().getInt("guild_id")) {
			renderContentView();

			String guildName = getIntent().getExtras().getString("guild_name");
			if (null == guildName) {
				getOwnGuild();
			} else {
				getGuildByName(guildName);
			}
		} else {
			// With a real id, the own-guild id and name are fetched in the background, and the
			// load is left to the base class with forceReload set.
			forceReload = true;
			getOwnGuildData();
			super.onLogin();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Closing and restarting with CLEAR_TOP runs onLogin again with the new extras instead of
		// keeping the old guild on screen.
		finish();
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the countdown while the screen is not visible. purge drops the cancelled tasks and
		// a fresh Timer is left ready for the next profile update.
		guildProfileTimer.cancel();
		guildProfileTimer.purge();
		guildProfileTimer = new Timer();
	}

	@Override
	protected void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_profile);
		setTitle(R.string.guild_profile_title);

		// Lets a long description scroll inside its TextView.
		guildDescription.setMovementMethod(new ScrollingMovementMethod());
		// Both panels stay hidden until a profile or a no-guild result decides which one to show.
		memberPanel.setVisibility(View.GONE);
		nonMemberPanel.setVisibility(View.GONE);
	}

	@Override
	protected void updateProfileView(GuildProfile profile) {
		if (null == profile) {
			// Only the own-guild path treats a null profile as having no guild: the non-member
			// panel is shown without join or group mission buttons. Any other null result shows an
			// alert that closes the screen.
			if (loadingOwnGuild) {
				nonMemberPanel.setVisibility(View.VISIBLE);
				joinButton.setVisibility(View.GONE);
				groupMissionButton.setVisibility(View.GONE);
				memberPanel.setVisibility(View.GONE);
			} else {
				ActivityUtils.showAlertDialog(this, getString(R.string.guild_error_guild_not_found), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		} else {
			warState = GuildProfile.GuildWarState.getWarStateOf(profile.guild);
			instanceState = GuildProfile.GroupMissionState.getGroupMissionStateOf(profile.guild);
			// updateWarStateButton reads the guildProfile field, not this argument.
			updateWarStateButton();
			// Cancelling before scheduling keeps the earlier task from running on after a refresh.
			guildProfileTimer.cancel();
			guildProfileTimer = new Timer();
			if (warState.warState != WarState.PEACE || instanceState != 0) {
				// Ticks every second to refresh the countdown. Each update call replaces the timer,
				// so only one task runs at a time.
				guildProfileTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 1000, 1000);
			}

			nonMemberPanel.setVisibility(View.GONE);
			memberPanel.setVisibility(View.VISIBLE);
			groupMissionButton.setVisibility(View.VISIBLE);

			this.guildId = profile.guild.id;
			guildName.setText(profile.guild.name);
			String description = profile.guild.description;
			// Carriage returns become newlines, and the result is written back into the profile so
			// later readers see the same text.
			description = description.replace("\r", "\n");
			profile.guild.description = description;
			guildDescription.setText(Emoji.convertImageEmojiIfNeeded(description));

			// Set Guild Icon media
			if (instanceState != 0) {
				guildAvatar.setImageResource(R.drawable.guild_avatar_instance);
			} else {
				guildAvatar.setImageDrawable(this.warState.getWarAvatar());
			}

			// Applicants see the join button greyed out; members see manage instead of join.
			joinButton.setEnabled(!GuildMemberRole.isGuildApplicant(profile.role));
			if (!GuildMemberRole.isGuildMember(profile.role)) {
				manageButton.setVisibility(View.GONE);
				joinButton.setVisibility(View.VISIBLE);
			} else {
				manageButton.setVisibility(View.VISIBLE);
				joinButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs both on profile updates and on every timer tick, recomputing the states from
	 * guildProfile each time.
	 */
	protected void updateWarStateButton() {
		if (null == guildProfile.guild) {
			return;
		}

		CharSequence displayText = "";
		long dateDiff = 0;
		long startDate = 0;

		long now = core.getCurrentServerTime();
		warState = GuildProfile.GuildWarState.getWarStateOf(guildProfile.guild);
		instanceState = GuildProfile.GroupMissionState.getGroupMissionStateOf(guildProfile.guild);

		// War states are checked before group mission states, so a pending war hides any instance
		// countdown. The peace text appears only when neither applies.
		if (warState.warState == WarState.CHALLENGE) {
			if (guildProfile.guild.warRequest != null) {
				startDate = guildProfile.guild.warRequest.expireDate;
				// Clamped at 0 so a passed deadline never shows a negative time. Example: with
				// expireDate 100 and now 130, dateDiff is 0. The challenge text itself shows no
				// time.
				dateDiff = Math.max(0, startDate - now);
				displayText = ActivityUtils.tr(R.string.guild_war_status_desc_challenge);
			}
		} else if (warState.warState == WarState.INCOMING) {
			if (guildProfile.guild.war != null) {
				startDate = guildProfile.guild.war.startDate;
				dateDiff = Math.max(0, startDate - now);
				displayText = ActivityUtils.tr(R.string.guild_war_status_desc_incoming, Utility.formatHHMMSS(dateDiff));
			}
		} else if (warState.warState == WarState.WAR) {
			if (guildProfile.guild.war != null) {
				startDate = guildProfile.guild.war.endDate;
				dateDiff = Math.max(0, startDate - now);
				displayText = ActivityUtils.tr(R.string.guild_war_status_desc_war, Utility.formatHHMMSS(dateDiff));
			}
		} else if (instanceState == 1) {
			if (guildProfile.guild.instance != null) {
				startDate = guildProfile.guild.instance.startDate;
				dateDiff = Math.max(0, startDate - now);
				displayText = ActivityUtils.tr(R.string.guild_instance_status_desc_incoming, Utility.formatHHMMSS(dateDiff));
			}
		} else if (instanceState == 2) {
			if (guildProfile.guild.instance != null) {
				// A state-2 instance counts down to its start first, then to its end. Past the
				// end, neither branch matches, so the text is empty and dateDiff stays 0.
				if (now < guildProfile.guild.instance.startDate) {
					startDate = guildProfile.guild.instance.startDate;
					dateDiff = Math.max(0, startDate - now);
					displayText = ActivityUtils.tr(R.string.guild_instance_status_desc_incoming, Utility.formatHHMMSS(dateDiff));
				} else if (now < guildProfile.guild.instance.endDate) {
					startDate = guildProfile.guild.instance.endDate;
					dateDiff = Math.max(0, startDate - now);
					displayText = ActivityUtils.tr(R.string.guild_instance_status_desc_active, Utility.formatHHMMSS(dateDiff));
				}
			}
		} else {
			if (GuildMemberRole.isGuildMember(guildProfile.role)) {
				displayText = ActivityUtils.tr(R.string.guild_war_status_desc_peace_own);
			} else {
				displayText = ActivityUtils.tr(R.string.guild_war_status_desc_peace_other);
			}
		}

		warStateButton.setText(displayText);

		// Any non-peace state with dateDiff 0 triggers a reload. This includes a missing war,
		// request or instance object, which leaves dateDiff at its initial 0. While the timer
		// runs, this repeats every second until the reloaded state changes.
		if (dateDiff == 0 && !(warState.warState == WarState.PEACE && instanceState == 0)) {
			// The countdown has run out, reload the guild state from the server
			guildProfile.loadFromServer();
		}
	}

	public void viewMoreAchievements(View view) {
		final Intent intent = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class);
		intent.putExtra("guildname", guildProfile.guild.name);
		intent.putExtra("guild_id", guildId);
		startActivity(intent);
	}

	/**
	 * Scheduled by updateProfileView only while a war or group mission is pending.
	 */
	class UpdateCountDownTask extends TimerTask {
		@Override
		public void run() {
			// Timer runs on a background thread, so post the UI update to the main thread
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					updateWarStateButton();
				}
			});
		}
	}

	/**
	 * Subclasses override this to act when the newest-guilds button is pressed.
	 */
	public void clickNewestButton() {
		// Does nothing by default
	}

	/**
	 * Grid adapter for a list of player items
	 */
	public class ItemGridAdapter extends BaseAdapter {
		/**
		 * A private copy of the caller's list, so later changes to that list do not reach the
		 * grid.
		 */
		private final List<PlayerItem> items;
		/**
		 * Controls only the count container. The "x" count label itself is made visible on every
		 * row.
		 */
		private final boolean showItemCount;

		public ItemGridAdapter(List<PlayerItem> items) {
			super();
			this.items = new ArrayList<PlayerItem>(items);
			this.showItemCount = false;
		}

		public ItemGridAdapter(List<PlayerItem> items, boolean showItemCount) {
			this.items = new ArrayList<PlayerItem>(items);
			this.showItemCount = showItemCount;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PlayerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given, so every field below is set again to
			// overwrite the previous item's values.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);

			final PlayerItem item = getItem(position);
			core.mediaStore.fetchItemImage(item.id, true, (ImageView) convertView.findViewById(R.id.item_select_item_img));
			convertView.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.item_select_item_count)).setText("x" + TunaUtility.formatDecimal(item.getCount()));
			((TextView) convertView.findViewById(R.id.item_select_item_name)).setText(core.techTree.getItem(item.id).name);
			convertView.findViewById(R.id.item_select_count_container).setVisibility(showItemCount ? View.VISIBLE : View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the item's details with this guild's id and the item's count.
					ItemDetailsCommonDialog.showItemDetails(item.id, 0, guildProfile.guild.id, item.getCount(), false, getSupportFragmentManager());
				}
			});

			return convertView;
		}
	}
}
