/*
 * Guild events screen with three tabs: group missions, active wars and incoming wars. Each tab
 * gets its own adapter subclass, which lets the shared binding run and then sets the avatar. Group
 * mission avatars are masked into a shape and framed with a border through a draw hook on the
 * image view. A button opens the war schedule.
 */
package ata.squid.kaw.guild;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;

import ata.common.ActivityUtils;
import ata.common.FilterImageView;
import ata.core.activity.Injector;
import ata.squid.common.guild.GuildEventsCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.kaw.R;

import java.util.List;

public class GuildEventsActivity extends GuildEventsCommonActivity {

  /**
   * Compared by identity in onButtonClick to recognise which view sent the click.
   */
  @Injector.InjectView(R.id.view_war_schedule_button)
  public ImageButton viewWarScheduleButton;

  @Override
  protected GuildActiveWarEventAdapter getActiveWarAdapter(List<GuildWar> activeWars) {
    return new KaWGuildActiveWarEventAdapter(activeWars);
  }

  @Override
  protected GuildIncomingWarEventAdapter getIncomingWarAdapter(List<GuildWar> guildWars) {
    return new KaWGuildIncomingWarEventAdapter(guildWars);
  }

  @Override
  protected GuildGroupMissionEventAdapter getGroupMissionAdapter(List<GroupMissionInstance> instances) {
    return new KaWGuildGroupMissionEventAdapter(instances);
  }

  /**
   * Clicks from any other view that shares this handler are ignored.
   */
  public void onButtonClick(View view) {
    if (view == this.viewWarScheduleButton) {
      this.startActivity(ActivityUtils.appIntent(GuildWarScheduleActivity.class));
    }
  }

  @Override
  protected void setupTab() {
    // A non-null tab content view is treated as already set up, so repeated calls do not add the
    // three tabs a second time.
    if (tabHost.getTabContentView() != null) {
      return;
    }

    // setup() has to run before any addTab call on this TabHost.
    tabHost.setup();

    // Tabs are added left to right, and each gets the matching left, middle or right header
    // background.
    SquidTabHeader headerGroupMissionEvents = new SquidTabHeader(this);
    headerGroupMissionEvents.setHeaderBackground(R.drawable.tab_header_left_selector);
    headerGroupMissionEvents.setHeader(null, R.drawable.guild_event_header_groupmission_selector);
    // These tags are the ids passed to the tab-change listener.
    TabHost.TabSpec specGroupMissionEvents = tabHost.newTabSpec("groupwar").setIndicator(headerGroupMissionEvents.getHeader());
    specGroupMissionEvents.setContent(R.id.guild_event_epic_battles);
    tabHost.addTab(specGroupMissionEvents);

    SquidTabHeader headerActiveWar = new SquidTabHeader(this);
    headerActiveWar.setHeaderBackground(R.drawable.tab_header_mid_selector);
    headerActiveWar.setHeader(null, R.drawable.guild_event_header_activewar_selector);
    TabHost.TabSpec specActiveWar = tabHost.newTabSpec("activewar").setIndicator(headerActiveWar.getHeader());
    specActiveWar.setContent(R.id.guild_event_active_war);
    tabHost.addTab(specActiveWar);

    SquidTabHeader headerIncommingWar = new SquidTabHeader(this);
    headerIncommingWar.setHeaderBackground(R.drawable.tab_header_right_selector);
    headerIncommingWar.setHeader(null, R.drawable.guild_event_header_upcomimgwar_selector);
    TabHost.TabSpec specIncommingWar = tabHost.newTabSpec("upcomimgwar").setIndicator(headerIncommingWar.getHeader());
    specIncommingWar.setContent(R.id.guild_event_upcomming_wars);
    tabHost.addTab(specIncommingWar);

    // The initial refresh passes true; later refreshes from tab switches pass false.
    updateTabs(true);

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

      @Override
      public void onTabChanged(String tabId) {
        updateTabs(false);
      }
    });
  }

  /**
   * Lets the shared binding run, then sets the avatar from the war's computed state.
   */
  private class KaWGuildActiveWarEventAdapter extends GuildActiveWarEventAdapter {
    public KaWGuildActiveWarEventAdapter(List<GuildWar> items) {
      super(items);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, final GuildWar war, View view, ViewGroup viewGroup,
        final ActiveWarViewHolder holder) {
      super.bindView(position, war, view, viewGroup, holder);

      // The state is derived from the war itself, so every bind picks up the current state.
      GuildProfile.GuildWarState state = GuildProfile.GuildWarState.getWarStateOf(war);

      holder.warOngoingAvatar.setImageDrawable(state.getWarAvatar());
    }
  }

  /**
   * Same as the active-war adapter, but sets the incoming-war avatar view.
   */
  private class KaWGuildIncomingWarEventAdapter extends GuildIncomingWarEventAdapter {
    public KaWGuildIncomingWarEventAdapter(List<GuildWar> items) {
      super(items);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, final GuildWar war, View view, ViewGroup viewGroup,
        final IncommingWarViewHolder holder) {
      super.bindView(position, war, view, viewGroup, holder);

      GuildProfile.GuildWarState state = GuildProfile.GuildWarState.getWarStateOf(war);

      holder.warIncommingAvatar.setImageDrawable(state.getWarAvatar());

    }
  }

  /**
   * Mask and border bitmaps are decoded once per adapter and shared by every row it binds.
   */
  private class KaWGuildGroupMissionEventAdapter extends GuildGroupMissionEventAdapter {
    protected final Bitmap groupMissionMaskImage = BitmapFactory.decodeResource(getResources(),
            R.drawable.gm_home_mask);
    protected final Bitmap groupMissionBorderImage = BitmapFactory.decodeResource(getResources(),
            R.drawable.gm_home_border);
    /**
     * Paint with DST_IN: drawing the mask keeps the avatar pixels only where the mask is opaque.
     */
    protected final Paint xferPaint;
    /**
     * Plain paint used for the border, which is drawn normally over the masked avatar.
     */
    protected final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
                                                Paint.FILTER_BITMAP_FLAG |
                                                Paint.DITHER_FLAG);

    public KaWGuildGroupMissionEventAdapter(List<GroupMissionInstance> missions) {
      super(missions);
      this.xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
                                 Paint.FILTER_BITMAP_FLAG |
                                 Paint.DITHER_FLAG);
      this.xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, final GroupMissionInstance mission, View view,
                            ViewGroup container, final GroupMissionViewHolder holder) {
      ((FilterImageView)holder.guildGroupMissionAvatar).setOnImageDraw(new FilterImageView.OnImageDraw() {
        @Override
        public void onImageDraw(Canvas canvas) {
          // Both bitmaps are scaled to the canvas clip bounds. The mask must be drawn first so
          // that the border is not cut away by it.
          canvas.drawBitmap(groupMissionMaskImage, null, canvas.getClipBounds(), xferPaint);
          canvas.drawBitmap(groupMissionBorderImage, null, canvas.getClipBounds(), maskPaint);
        }
      });

      super.bindView(position, mission, view, container, holder);

      // The guild name view is found in the row by id rather than through the holder. It gets both
      // the name and the guild id it links to.
      GuildNameTextView guildNameView = (GuildNameTextView) view.findViewById(R.id.guild_item_name);
      guildNameView.setText(mission.groupName);
      guildNameView.setGuildId(mission.groupId);

      // The listener is replaced on every bind, so a recycled row always opens the profile of the
      // guild of the mission it currently shows.
      holder.guildViewButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
          // Passes the mission's group id as the guild_id extra the profile screen receives.
          intent.putExtra("guild_id", mission.groupId);
          startActivity(intent);
        }
      });
    }
  }
}
