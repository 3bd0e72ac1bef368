/*
 * Admin-only screen that lists players asking to join the guild and lets the admin accept or
 * reject each one. After login, updateProfileView closes the screen for non-admins and otherwise
 * calls loadGuildApplicants. That method fetches the join requests and hands them to the adapter
 * that the subclass supplies through getAdapter. Each row's buttons send an accept or reject
 * request. On success the row's player is removed from the adapter's list, the list is refreshed
 * and a toast names the player. Subclasses choose the ViewHolder type and build the adapter.
 */
package ata.squid.common.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class GuildApplicantsCommonActivity extends BaseGuildActivity {

  @Injector.InjectView(R.id.guild_applicants_list_view) public SquidListView applicantListView;

  @Injector.InjectView(R.id.guild_applicant_accept_all) public Button acceptAll;

  protected void loadGuildApplicants() {
    // The loading indicator stays up until the reply arrives; hideLoading runs only in onResult.
    applicantListView.showLoading();
    core.guildManager.getJoinRequests(guildId, new UICallback<ImmutableList<Player>>() {
      @Override
      protected void onResult(ImmutableList<Player> result) throws RemoteClient.FriendlyException {
        // A mutable ArrayList is handed to the adapter because the row handlers later call remove
        // on its content list, and an ImmutableList rejects removal.
        ArrayList<Player> applicants = new ArrayList<Player>();
        applicants.addAll(result);
        applicantListView.setAdapter(getAdapter(applicants));
        applicantListView.hideLoading();
        // acceptAll may be null when the layout has no such button. When it is present it is
        // enabled only with at least one applicant, so zero requests leave it disabled.
        if (acceptAll != null) {
          acceptAll.setEnabled(applicants.size() > 0);
        }
      }
    });

  }

  public abstract GuildApplicantsCommonActivity.GuildApplicantsAdapter<? extends ViewHolder> getAdapter(List<Player> members);

  @Override
  protected void renderContentView() {
    setContentViewWithChatShell(R.layout.guild_applicants);
    setTitle(R.string.guild_applicants_title);
  }

  @Override
  protected void updateProfileView(GuildProfile profile) {
    // Non-admins are sent away before any join-request fetch is made.
    if (!GuildMember.GuildMemberRole.isGuildAdmin(profile.role)) {
      finish();
      return;
    }

    loadGuildApplicants();
  }

  public static class ViewHolder {
    @Injector.InjectView(R.id.guild_applicant_avatar) public ImageView applicantAvatar;
    @Injector.InjectView(R.id.guild_applicant_accept) public View acceptButton;
    @Injector.InjectView(R.id.guild_applicant_reject) public View rejectButton;
  }
  
  /**
   * Binds each Player to a guild_applicants_item row using holder type V, so subclasses can add
   * views to their ViewHolder.
   */
  public class GuildApplicantsAdapter<V extends GuildApplicantsCommonActivity.ViewHolder> 
            extends Injector.InjectorAdapter<V, Player> {
    public GuildApplicantsAdapter(Class<V> viewHolderClass, List<Player> contentList) {
      super(GuildApplicantsCommonActivity.this, R.layout.guild_applicants_item, viewHolderClass, contentList);
    }

    @Override
    protected void bindView(final int index, final Player content, View view, ViewGroup parent, V holder) {
      core.mediaStore.fetchAvatarImage(
          content.avatarType, content.avatarId, content.superpowerExpireDate, true, holder.applicantAvatar);

      // The user id is captured when the row is bound, so each click acts on that row's player
      // even after the view is reused.
      final int userId = content.userId;
      holder.acceptButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          core.guildManager.acceptJoin(guildId, userId, new ProgressCallback<GuildMember>(
              ActivityUtils.tr(R.string.guild_manage_accepting_member)) {
            @Override
            protected void onResult(GuildMember result) throws RemoteClient.FriendlyException {
              // The bound index may be stale by the time the reply arrives, since earlier removals
              // shift rows, so the applicant itself is removed rather than the row at that index.
              contentList.remove(content);
              notifyDataSetChanged();
              String name = result.username;
              // If the server reply has no username, the name from the applicant row is shown
              // instead.
              if (name == null) name = content.username;
              ActivityUtils.makeToast(GuildApplicantsCommonActivity.this,
                  ActivityUtils.tr(R.string.guild_manage_accepted_member, name), Toast.LENGTH_SHORT).show();
            }
          });
        }
      });

      holder.rejectButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          core.guildManager.rejectJoin(guildId, userId, new ProgressCallback<Void>(
              ActivityUtils.tr(R.string.guild_manage_rejecting_member)) {
            @Override
            protected void onResult(Void result) throws RemoteClient.FriendlyException {
              // As with accept, the player object is removed rather than the row index, which may
              // have shifted.
              contentList.remove(content);
              notifyDataSetChanged();
              ActivityUtils.makeToast(GuildApplicantsCommonActivity.this,
                  ActivityUtils.tr(R.string.guild_manage_rejected_member, content.username), Toast.LENGTH_SHORT).show();
            }
          });
        }
      });
    }
  }
}
