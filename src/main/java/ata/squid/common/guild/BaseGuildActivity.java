/*
 * Base screen for guild pages that finds a GuildProfile, keeps it current and hands it to
 * subclasses for drawing. On each login it first renders the layout. It then either fetches the
 * profile by the intent's "guild_id" extra or reuses the one already held, and reloads it from the
 * server when forceReload is set or it is not presentable. It then observes the profile so that
 * later updates and failures reach guildProfileChanged. Presentable updates go to the subclass's
 * updateProfileView, and failures open an alert.
 */
package ata.squid.common.guild;

import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.tech_tree.GuildRole;

import java.util.Iterator;

public abstract class BaseGuildActivity extends BaseIABActivity {
  protected boolean content_rendered = false;
  protected GuildProfile guildProfile = null;
  protected int guildId = 0;
  // When set, the next login reloads the GuildProfile from the server
  protected boolean forceReload = false;
  
  protected String getTag() {
    return this.getClass().getSimpleName();
  }
    
  /**
   * guildProfileChanged.onUpdate reads the field, not its argument, so the field is assigned
   * first. The immediate call draws a profile that is already presentable without waiting for a
   * change notice.
   */
  public void loadGuildById(int guildId) {
    try {
    this.guildProfile = SharedModel.get(GuildProfile.class, guildId);
    this.guildProfileChanged.onUpdate(this.guildProfile, null);
    } catch (ModelException e) { }
  }
  
  /**
   * A null argument means the profile loaded without a guild, so the generic load-failure text is
   * shown instead of a server message.
   */
  public void loadGuildProfileFailed(Object arg) {
    final RemoteClient.Failure failure = (RemoteClient.Failure) arg;
    ActivityUtils.showAlertDialog(BaseGuildActivity.this,
        (failure == null ? getString(R.string.guild_load_fail) : failure.friendlyMessage),
        new View.OnClickListener() {
      public void onClick(View v) {
      };
    });
  }
  
  protected abstract void renderContentView();
	
  ObserverActivity.Observes<GuildProfile> guildProfileChanged = new BaseObserves<GuildProfile>() {
    public void onUpdate(final GuildProfile profile, Object hint) {
      // Updates for a profile that is not yet presentable are ignored. A presentable profile whose
      // guild is null is treated as a failed load.
      if(BaseGuildActivity.this.guildProfile.isPresentable()) {
        if(BaseGuildActivity.this.guildProfile.guild == null) {
          BaseGuildActivity.this.loadGuildProfileFailed(null);
        } else {
          updateGuildActivity();
        }
      }
    }
    
    public void onFailure(RemoteClient.Failure failure) {
      loadGuildProfileFailed(failure);
    }
  };

  protected abstract void updateProfileView(GuildProfile profile);

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    this.renderContentView();
    
    // First login: with a guild_id of 0 nothing is loaded, so the profile stays null and nothing
    // is observed below.
    if (this.guildProfile == null) {
      this.guildId = this.getIntent().getExtras().getInt("guild_id");
      if (this.guildId != 0) {
        this.loadGuildById(this.guildId);
      }
    } else {
      // Later logins reuse the held profile and draw it at once unless a reload is forced or it is
      // not presentable; a reload reports back through the observer.
      if (forceReload || !this.guildProfile.isPresentable()) {
        this.guildProfile.loadFromServer();
      } else  {
        this.updateProfileView(this.guildProfile);
      }
    }
    
    if(this.guildProfile != null) {
        observe(this.guildProfile, guildProfileChanged);
    }
  }
  
  @Override
  public boolean onSearchRequested() {
    startActivity(ActivityUtils.appIntent(SearchCommonActivity.class));
    return false;
  }
  
  @Override
  public void onStop() {
      super.onStop();
  }
  
  /**
   * Returns true only if the role, after mapping, exists in the tech tree and its powers list
   * contains powerId; an unknown role gives false.
   */
  protected boolean pimdRoleHasPower(int role, int powerId) {
    GuildRole pimdRole = core.techTree.getGuildRoles().get(mapPIMDRoleToClient(role));
    if (pimdRole == null) return false;
    for (int power : pimdRole.powers) {
      if (power == powerId) {
        return true;
      }
    }
    return false;
  }
  
  protected void updateGuildActivity() {
    if (this.guildProfile.isPresentable()) {
      this.updateProfileView(this.guildProfile);
    }
  }
  
  /**
   * Example: role 3 looks up GuildRole 160, while role 5 is passed through and looks up 5.
   */
  protected int mapPIMDRoleToClient(int role) {
    switch (role) {
      case 3: // server role 3 is role 160 on the client
        return 160;
      default:
        return role;
    }
  }
}
