/*
 * Lets a guild leader pick a war type and roster lock and send a war request. updateProfileView
 * fetches the server's war options and, the first time, selects its default type. The three type
 * buttons map to indexes 0, 1 and 2 of warTypeButtons and of the options. renderContentView must
 * build that array before any option is applied, and updateWarOption resets the roster lock to the
 * chosen type's default.
 */
package ata.squid.common.guild;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity.ProgressCallback;
import ata.squid.common.R;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWarOptions;
import ata.squid.core.models.guild.GuildWarOptions.WarOption;

public abstract class GuildWarDeclareCommonActivity extends BaseGuildActivity {

	@InjectView(R.id.war_type_short)
	public View warTypeShort;
	@InjectView(R.id.war_type_medium)
	public View warTypeMedium;
	@InjectView(R.id.war_type_long)
	public View warTypeLong;

	@InjectView(R.id.war_current_type_description)
	public TextView currentTypeDescription;
	@InjectView(R.id.war_current_duration)
	public TextView currentDuration;
	@InjectView(R.id.war_current_startsin)
	public TextView currentStartsIn;

	@InjectView(R.id.war_roster_locked)
	public View rosterLocked;
	@InjectView(R.id.war_roster_unlocked)
	public View rosterUnlocked;

	private GuildWarOptions guildWarOptions = null;
	/**
	 * -1 until war options load, which marks that no type has been chosen yet.
	 */
	private int currentWarOption = -1;
	private boolean currentRosterLocked = false;
	private View[] warTypeButtons = null;

	public void onChooseWarType(View v) {
		// Any view other than the three type buttons falls back to type 0.
		int identifier = 0;
		if (v == warTypeShort) {
			identifier = 0;
		} else if (v == warTypeMedium) {
			identifier = 1;
		} else if (v == warTypeLong) {
			identifier = 2;
		}
		updateWarOption(identifier);
	}

	public void onDeclareWar(View v) {
		// Sends whichever type and lock are currently selected. On success, the screen closes and
		// the guild profile is reloaded.
		core.guildManager.requestWar(guildId, guildId, currentWarOption, currentRosterLocked, new ProgressCallback(ActivityUtils.tr(R.string.guild_war_requesting_war)) {
			@Override
			protected void onResult(Object result) throws FriendlyException {
				finish();
				guildProfile.loadFromServer();
			}
		});
	}

	public void onLockedRoster(View v) {
		if (v == rosterLocked) {
			currentRosterLocked = true;
		} else if (v == rosterUnlocked) {
			currentRosterLocked = false;
		}
		updateRosterLock();
	}

	@Override
	protected void renderContentView() {
		setContentView(R.layout.guild_war_declare);
		warTypeButtons = new View[]{warTypeShort, warTypeMedium, warTypeLong};
	}

	@Override
	protected void updateProfileView(GuildProfile profile) {
		core.guildManager.getWarOptions(new ProgressCallback<GuildWarOptions>(ActivityUtils.tr(R.string.guild_war_loading), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}) {
			@Override
			protected void onResult(GuildWarOptions result) throws FriendlyException {
				guildWarOptions = result;
				// Only the first load applies the server defaults, so a later refresh keeps the
				// user's chosen type.
				if (currentWarOption == -1) {
					currentWarOption = guildWarOptions.defaultWarType;
					currentRosterLocked = guildWarOptions.get(currentWarOption).defaultLockRoster;
				}
				updateWarOption(currentWarOption);
			}
		});
	}

	protected void updateRosterLock() {
		this.rosterLocked.setSelected(currentRosterLocked);
		this.rosterUnlocked.setSelected(!currentRosterLocked);
	}

	protected void updateWarOption(int warType) {
		// Deselects the previous button first, so only one type button is ever shown selected.
		warTypeButtons[currentWarOption].setSelected(false);
		warTypeButtons[warType].setSelected(true);
		currentWarOption = warType;
		WarOption warOption = guildWarOptions.get(currentWarOption);
		currentTypeDescription.setText(warOption.description);
		currentDuration.setText(Utility.formatDuration(warOption.duration));
		currentStartsIn.setText(Utility.formatDuration(warOption.startTime));
		// Picking a type discards any manual roster-lock choice in favour of that type's default.
		currentRosterLocked = warOption.defaultLockRoster;
		updateRosterLock();
	}
}
