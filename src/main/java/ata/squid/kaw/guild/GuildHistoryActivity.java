/*
 * Guild history screen with two tabs, one for group missions and one for wars. Each tab is backed
 * by an adapter subclass that lets the shared binding run and then sets the avatar and a result
 * label. The group mission avatar is masked and framed through a draw hook. A war's result is
 * judged by comparing its winner with this guild's id. The tabs are built once and reopen at the
 * stored current tab.
 */
package ata.squid.kaw.guild;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import ata.common.FilterImageView;
import ata.core.activity.Injector;
import ata.squid.common.guild.GuildHistoryCommonActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.kaw.R;

import java.util.List;

public class GuildHistoryActivity extends GuildHistoryCommonActivity {
  /**
   * Binds group mission history rows: a masked, bordered mission image and a forfeited, victory or
   * defeated label.
   */
  private class GroupMissionAdapter extends GuildHistoryCommonActivity.GroupMissionAdapter<GroupMissionHistoryViewHolder> {
    /* Mask and border drawn over the group mission avatar */
    private final Bitmap groupMissionMaskImage = BitmapFactory.decodeResource(getResources(),
            R.drawable.gm_home_mask);
    /**
     * Decoded once per adapter and drawn over the masked avatar as a frame.
     */
    private final Bitmap groupMissionBorderImage = BitmapFactory.decodeResource(getResources(),
            R.drawable.gm_home_border);

    public GroupMissionAdapter(List<GroupMissionInstance> instances) {
      super(instances, GroupMissionHistoryViewHolder.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(final int position, final GroupMissionInstance instance, View view,
        ViewGroup container, final GroupMissionHistoryViewHolder holder) {
      super.bindView(position, instance, view, container, holder);
      // The rectangle and paints are built anew on each draw. The bounds come from the avatar's
      // own width and height, not from the canvas clip.
      holder.guildGroupMissionAvatar.setOnImageDraw(new FilterImageView.OnImageDraw() {
        @Override
        public void onImageDraw(Canvas canvas) {
          Rect bounds = new Rect(0, 0,
              holder.guildGroupMissionAvatar.getWidth(),
              holder.guildGroupMissionAvatar.getHeight());
          Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
                                  Paint.FILTER_BITMAP_FLAG |
                                  Paint.DITHER_FLAG);
          // DST_IN keeps the avatar's pixels only where the mask is opaque. The mask goes first so
          // that the border drawn next stays whole.
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
          canvas.drawBitmap(groupMissionMaskImage, null, bounds, paint);
          canvas.drawBitmap(groupMissionBorderImage, null, bounds,
              new Paint(Paint.ANTI_ALIAS_FLAG |
                        Paint.FILTER_BITMAP_FLAG |
                        Paint.DITHER_FLAG));
        }
      });
      // Fetches the mission image into the avatar; each time it is drawn, it passes through the
      // hook above.
      core.mediaStore.fetchGroupMissionImage(instance.groupMissionId, true,
          holder.guildGroupMissionAvatar);

      // Forfeit is checked first, so a forfeited mission reads as forfeited even if it is also
      // marked completed. A mission that is neither forfeited nor completed reads as defeated.
      if (instance.forfeit) {
        holder.guildGroupMissionResult.setImageResource(R.drawable.forfeited_label);
      }
      else if (instance.completed) {
        holder.guildGroupMissionResult.setImageResource(R.drawable.victory_label);
      }
      else {
        holder.guildGroupMissionResult.setImageResource(R.drawable.defeated_label);
      }
    }
  }

  /**
   * Adds the hook-capable avatar and the result image to the shared holder.
   */
  private static class GroupMissionHistoryViewHolder
      extends GuildHistoryCommonActivity.GroupMissionHistoryViewHolder {
    @Injector.InjectView(R.id.guild_groupmission_avatar)
    public FilterImageView guildGroupMissionAvatar;
    @Injector.InjectView(R.id.guild_groupmission_result)
    public ImageView guildGroupMissionResult;
  }

  /**
   * Binds war history rows: a versus image chosen by event type and a result label judged against
   * this guild.
   */
  private class WarHistoryAdapter
      extends GuildHistoryCommonActivity.WarHistoryAdapter<WarHistoryViewHolder> {
    public WarHistoryAdapter(List<GuildWar> wars) {
      super(wars, WarHistoryViewHolder.class);
    }

    @Override
    protected void bindView(final int position, final GuildWar war, View view, ViewGroup container,
        WarHistoryViewHolder holder) {
      super.bindView(position, war, view, container, holder);

      // Only event type 1 gets the plain versus image; every other value gets the event variant.
      if (war.eventType == 1) {
        holder.guildWarAvatar.setImageResource(R.drawable.guild_war_vs);
      } else {
        holder.guildWarAvatar.setImageResource(R.drawable.guild_war_vs_event);

      }
      // Example with guildId 42: a winner of 42 shows victory, a winner of 7 shows defeated, and 0
      // hides the label. VISIBLE is set again in the first two cases because a recycled row may
      // have been hidden.
      if (war.winningGuildId == guildId) {
        holder.guildWarResult.setVisibility(View.VISIBLE);
        holder.guildWarResult.setImageResource(R.drawable.victory_label);
      }
      else if (war.winningGuildId != 0) {
        holder.guildWarResult.setVisibility(View.VISIBLE);
        holder.guildWarResult.setImageResource(R.drawable.defeated_label);
      }
      else {
        /* No winner: hide the result label */
        holder.guildWarResult.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Adds the war avatar and result views to the shared holder.
   */
  private static class WarHistoryViewHolder
      extends GuildHistoryCommonActivity.WarHistoryViewHolder {
    @Injector.InjectView(R.id.guild_war_avatar)
    public ImageView guildWarAvatar;
    @Injector.InjectView(R.id.guild_war_result)
    public ImageView guildWarResult;
  }

  @Override
  protected void setupTab() {
    if (tabHost.getTabContentView() != null) {
      return;  // We're already set up.
    }
    // setup() must run before the tabs are added.
    tabHost.setup();

    // Tab order is group missions on the left, then wars on the right, each with the matching
    // header background.
    SquidTabHeader headerGroupMissionHistory = new SquidTabHeader(this);
    headerGroupMissionHistory.setHeaderBackground(R.drawable.tab_header_left_selector);
    headerGroupMissionHistory.setHeader(null, R.drawable.guild_history_header_groupmission_selector);
    TabHost.TabSpec specGroupMissionHistory = tabHost.newTabSpec("group_mission").setIndicator(headerGroupMissionHistory.getHeader());
    specGroupMissionHistory.setContent(R.id.guild_groupmission_list);
    tabHost.addTab(specGroupMissionHistory);

    SquidTabHeader headerWarHistory = new SquidTabHeader(this);
    headerWarHistory.setHeaderBackground(R.drawable.tab_header_right_selector);
    headerWarHistory.setHeader(null, R.drawable.guild_history_header_war_selector);
    TabHost.TabSpec specWarHistory = tabHost.newTabSpec("war").setIndicator(headerWarHistory.getHeader());
    specWarHistory.setContent(R.id.guild_war_list);
    tabHost.addTab(specWarHistory);

    // Switching tabs refreshes the tabs with false.
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        updateTabs(false);
      }
    });
    // Opens the tab stored in currentTab, which is set up once the tabs exist.
    tabHost.setCurrentTab(currentTab);
  }

  /**
   * Supplies the local adapter subclasses so that the shared list code binds rows with these
   * overrides.
   */
  @Override
  protected GroupMissionAdapter createGroupMissionAdapter(List<GroupMissionInstance> instances) {
    return new GroupMissionAdapter(instances);
  }

  @Override
  protected WarHistoryAdapter createWarHistoryAdapter(List<GuildWar> wars) {
    return new WarHistoryAdapter(wars);
  }
}
