/*
 * A search screen with separate fields for a guild name and a player username; the context extra
 * can hide one of the two sections. A guild search fetches the guild by name and opens its profile
 * after starting the home activity. A player search opens the logged-in player's own profile
 * directly when the name matches, and otherwise looks the name up first. Both remote lookups run
 * through a progress callback with a loading message.
 */
package ata.squid.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.Profile;

public class SearchCommonActivity extends BaseActivity {
	
	/**
	 * Values of the context extra. General, or a missing extra, shows both sections.
	 */
	public static final int fromGeneralContext = -1;
	public static final int fromPlayerContext = 0;
	public static final int fromGuildContext = 1;

  @Injector.InjectView(R.id.search_guild_key) public TextView searchGuildText;
  @Injector.InjectView(R.id.search_player_key) public TextView searchPlayerText;
  @Injector.InjectView(R.id.search_guild_layout) public ViewGroup searchGuildLayout;
  @Injector.InjectView(R.id.search_player_layout) public ViewGroup searchPlayerLayout;

  @Override
  public void onLogin() {
	setContentViewWithActionBarShell(R.layout.search);
	setTitle(R.string.search_title);
	Bundle extras = this.getIntent().getExtras();
	int searchContext;
	
	if (extras != null) {
	  // Any value other than 0 or 1 leaves both sections visible.
	  searchContext = extras.getInt("context", fromGeneralContext);
	  if (searchContext == fromPlayerContext)
		searchGuildLayout.setVisibility(View.GONE);
	  else if (searchContext == fromGuildContext)
		searchPlayerLayout.setVisibility(View.GONE);
	}
  }
	  
  public void onSearchGuild(View view) {
	String guildName = searchGuildText.getText().toString();
    // The name is sent exactly as typed, without trimming.
    core.guildManager.getGuildByName(guildName, new ProgressCallback<GuildProfile>(ActivityUtils.tr(R.string.search_loading_guild), true) {
      @Override
      protected void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
        Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
        intent.putExtra("guild_id", result.guild.id);
        // Home is started before the guild profile, so the profile is launched last.
        startHomeActivity();
        startActivity(intent);
      }
    });
  }
	  
  public void onSearchPlayer(View view) {
	String userName = searchPlayerText.getText().toString();
	// An exact, case-sensitive match with the stored username skips the remote lookup.
	if (userName.equals(core.accountStore.getPlayer().username))
	  ViewProfileCommonActivity.startProfileActivity(this, core.accountStore.getPlayer().userId);
	else
	  Profile.getByUsername(userName, new ProgressCallback<Profile>(ActivityUtils.tr(R.string.search_loading_player), true) {
		@Override
		protected void onResult(Profile result) {
		  ViewProfileCommonActivity.startProfileActivity(SearchCommonActivity.this, result.userId);
		}
	  });
  }

  /**
   * Reports the search request as handled without opening any search UI.
   */
  @Override
  public boolean onSearchRequested() {
	return true;
  }
}
