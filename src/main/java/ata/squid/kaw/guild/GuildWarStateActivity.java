/*
 * Picks the panel controller for the guild's current war state, and shows the war avatar next to
 * the state label. A null state is handled as peace. Each controller subclass passes its own class
 * to the shared base constructor. The war panel also chooses its versus image from the guild's war
 * event type.
 */
package ata.squid.kaw.guild;

import android.view.ViewGroup;
import android.widget.ImageView;

import ata.core.activity.Injector;
import ata.squid.common.guild.GuildWarStateCommonActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildWarStateActivity extends GuildWarStateCommonActivity {
	@Injector.InjectView(R.id.war_state_avatar)
	public ImageView warStateAvatar;
	
	@Override
	protected GuildWarStateCommonActivity.WarStatePanelController createWarStateController(GuildProfile.GuildWarState state, ViewGroup container)
	{
		// A null warState falls back to PEACE, so a missing state shows the peace panel.
		switch (state.warState != null ? state.warState : GuildProfile.GuildWarState.WarState.PEACE) {
			case PEACE:
				// Every controller is built on warStateDetails from the base activity.
				return new WarPeacePanelController(warStateDetails);
			case CHALLENGE:
				return new WarChallengePanelController(warStateDetails);
			case INCOMING:
				return new WarIncomingPanelController(warStateDetails);
			case WAR:
				return new WarPanelController(warStateDetails);
		}
		// Reached only if the state matches no case; the activity closes and no controller is
		// returned.
		finish();
		return null;
	}
	
	@Override
	protected void updateWarStateLabel() {
		// The base label update runs first, then the avatar is set from the same warState.
		super.updateWarStateLabel();
		warStateAvatar.setImageDrawable(warState.getWarAvatar());
	}
	
	private class WarPeacePanelController extends GuildWarStateCommonActivity.WarPeacePanelController
	{
		public WarPeacePanelController(ViewGroup container) {
			super(container, GuildWarStateActivity.WarPeacePanelController.class);
		}
	}
	
	private class WarChallengePanelController extends GuildWarStateCommonActivity.WarChallengePanelController
	{
		public WarChallengePanelController(ViewGroup container) {
			super(container, GuildWarStateActivity.WarChallengePanelController.class);
		}
	}
	
	private class WarIncomingPanelController extends GuildWarStateCommonActivity.WarIncomingPanelController
	{
		public WarIncomingPanelController(ViewGroup container) {
			super(container, GuildWarStateActivity.WarIncomingPanelController.class);
		}
	}
	
	private class WarPanelController extends GuildWarStateCommonActivity.WarPanelController
	{
		@Injector.InjectView(R.id.war_vs_avatar)
		public ImageView vsImage;
		
		public WarPanelController(ViewGroup container) {
			super(container, GuildWarStateActivity.WarPanelController.class);
			
			// Reads the war event type from the activity's guild profile: 1 gives the plain versus
			// image, and any other value gives the event variant.
			if (GuildWarStateActivity.this.guildProfile.guild.war.eventType == 1)
			{
				vsImage.setImageResource(R.drawable.guild_war_vs);
			}
			else 
			{
				vsImage.setImageResource(R.drawable.guild_war_vs_event);
			}
		}
	}
}
