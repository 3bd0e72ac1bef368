/*
 * Shows a paged list of guilds loaded through core.guildManager, with optional filters for a stat
 * requirement and a set of join policies. renderContentView attaches a NewestGuildAdapter to the
 * list and marks it as possibly having more pages. Each page request sends LIMIT and the current
 * list size as its offset. The callback appends the results and decides whether paging continues.
 * A subclass adapter adds search by name, and onSearch separately looks up a single guild by name
 * and opens its profile.
 */
package ata.squid.common.guild;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.common.Emoji;
import ata.common.FilterImageView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class GuildNewestCommonActivity extends BaseActivity {
  @Injector.InjectView(R.id.guild_newest_list_view) public AmazingListView logList;
  @Injector.InjectView(R.id.guild_newest_search) public EditText searchText;
    
  /**
   * Page size sent with every request; a result shorter than this is taken as the last page.
   */
  private final int LIMIT = 15;
  /**
   * With LIMIT 15 and MAX_PAGES 5, paging stops once the list holds 75 or more guilds.
   */
  private final int MAX_PAGES = 5;

  /**
   * Both filters are read on every page request, so changing them affects the next page fetched;
   * joinPolicies is copied into a fresh ArrayList each time.
   */
  protected boolean filterByStatRequirement = false;
  protected HashSet<Integer> joinPolicies = new HashSet<Integer>();
  
  /**
   * Created only when null in renderContentView, so guilds already loaded are kept when the view
   * is rendered again.
   */
  protected NewestGuildAdapter logAdapter = null;

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    renderContentView();
  }

  protected class NewestGuildWithSearchByNameAdapter extends NewestGuildAdapter {
    /**
     * Set by searchGuilds from whether the search box was non-empty; it chooses between the name
     * query and the newest-guilds query.
     */
    private boolean useSearchByName = false;
    /**
     * True between searchGuilds and the next result or failure; while set, the offset sent is 0
     * and the incoming result replaces the list instead of being appended.
     */
    private boolean processingNewSearch = false;

    public NewestGuildWithSearchByNameAdapter(List<Guild> contents) {
      super(GuildNewestCommonActivity.this, R.layout.guild_newest_item, ViewHolder.class, contents);
    }

    public NewestGuildWithSearchByNameAdapter(Context context, int layoutId, Class<ViewHolder> viewType, List<Guild> contents) {
      super(context, layoutId, viewType, contents);
    }

    protected class NewestGuildWithSearchByNameCallback extends ProgressCallback<ImmutableList<Guild>> {
      public NewestGuildWithSearchByNameCallback(CharSequence loadingText) {
        super(loadingText, true);
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        super.onFailure(failure);
        notifyNoMorePages();
        // Reset here as well, so a later page request uses the real list size again.
        processingNewSearch = false;
      }

      @Override
      protected void onResult(ImmutableList<Guild> result) {
        if (result == null) {
          notifyNoMorePages();
          return;
        }
        // A new search discards the previous rows before adding the first page of results.
        if (processingNewSearch)
          contentList.clear();
        contentList.addAll(result);
        notifyDataSetChanged();
        
        if (contentList.size() == 0) {
          onNoResults();
        }

        // Name searches return a single page; otherwise stop after a short page or MAX_PAGES pages.
        if (useSearchByName || result.size() < LIMIT || contentList.size() >= MAX_PAGES * LIMIT) {
          notifyNoMorePages();
        } else {
          notifyMayHaveMorePages();
        }
        processingNewSearch = false;
      }
    }

    @Override
    protected void onNextPageRequested(int page) {
      ArrayList<Integer> joinPolicyList = new ArrayList<Integer>(joinPolicies);
      if (useSearchByName) {
        core.guildManager.getGuildsByName(LIMIT, searchText.getText().toString(), filterByStatRequirement, joinPolicyList, new NewestGuildWithSearchByNameCallback("Loading..."));
      } else {
        // Offset is the number of guilds already shown, unless a new search is running. For
        // example, with 30 loaded the offset is 30, but right after searchGuilds it is 0 because
        // the list is about to be cleared.
        core.guildManager.getNewestGuilds(LIMIT, contentList != null && !processingNewSearch ? contentList.size() : 0, filterByStatRequirement, joinPolicyList, new NewestGuildWithSearchByNameCallback("Loading..."));
      } 
    }

    @Override
    public void searchGuilds() {
      String searchTerm = searchText.getText().toString();
      // An empty box switches back to the unfiltered newest query, so searching with a cleared box
      // restores the normal list from offset 0.
      useSearchByName = !searchTerm.isEmpty();
      processingNewSearch = true;
      // The page number is ignored by both onNextPageRequested versions; the position comes from
      // the list size.
      onNextPageRequested(0);
    }
  }
  
  protected class NewestGuildAdapter extends AmazingAdapter<ViewHolder, Guild> {
    protected class NewestGuildCallback extends ProgressCallback<ImmutableList<Guild>> {
      public NewestGuildCallback(CharSequence loadingText) {
        super(loadingText, true);
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        super.onFailure(failure);
        notifyNoMorePages();
      }

      @Override
      protected void onResult(ImmutableList<Guild> result) {
        if (result == null) {
          notifyNoMorePages();
          return;
        }
        contentList.addAll(result);
        notifyDataSetChanged();
        
        if (contentList.size() == 0) {
          onNoResults();
        }

        // Stop paging after a short page or once MAX_PAGES pages are loaded.
        if (result.size() < LIMIT || contentList.size() >= MAX_PAGES * LIMIT) {
          notifyNoMorePages();
        } else {
          notifyMayHaveMorePages();
        }
      }
    }

    public NewestGuildAdapter(List<Guild> contents) {
      super(GuildNewestCommonActivity.this, R.layout.guild_newest_item, ViewHolder.class, contents);
    }

    public NewestGuildAdapter(Context context, int layoutId, Class<ViewHolder> viewType, List<Guild> contents) {
      super(context, layoutId, viewType, contents);
    }

    @Override
    protected void onNextPageRequested(int page) {
      ArrayList<Integer> joinPolicyList = new ArrayList<Integer>(joinPolicies);
      // Null-guarded because renderContentView builds the adapter with null contents.
      core.guildManager.getNewestGuilds(LIMIT, contentList != null ? contentList.size() : 0, filterByStatRequirement, joinPolicyList, new NewestGuildCallback("Loading..."));
    }

    @Override
    protected void bindView(int position, final Guild guild, View view, ViewGroup parent, ViewHolder holder) {
      holder.username.setText(guild.name);
      holder.description.setText(Emoji.convertImageEmojiIfNeeded(guild.description));

      core.mediaStore.fetchGroupAvatarImage(guild.groupAvatarId, R.drawable.placeholder_clubavatar, holder.avatarView);
      // Guilds in the account's permanent-member set show the permanent role label and the VIP
      // header instead of their join policy.
      if(core.accountStore.getGuildInfo().permanentMemberGuildsSet.contains(guild.id)){
    	  holder.joinPolicyCS.setText(R.string.guild_profile_role_permanent);
          holder.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top_vip);
      } else {
    	  holder.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top);
    	  // A zero minimum omits the "Min … CS" wording.
    	  if (guild.minCombinedStats == 0) {
              holder.joinPolicyCS.setText(String.format("%s  -  %s", guild.joinPolicyText(), guild.minCombinedStatsText()));
            } else {
              holder.joinPolicyCS.setText(String.format("%s  -  Min %s CS", guild.joinPolicyText(), guild.minCombinedStatsText()));
            }
      }
      

      holder.viewButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // REORDER_TO_FRONT brings an existing profile activity forward instead of stacking a new
          // one.
          Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          intent.putExtra("guild_id", guild.id);
          startActivity(intent);
        }
      });
    }
    
    /**
     * Unlike the search subclass, this ignores the search box and requests from the current list
     * size, appending to the list.
     */
    public void searchGuilds() {
      onNextPageRequested(0);
    }
  }

  /**
   * Fetches one guild by the typed name and opens its profile on success, without touching the
   * list.
   */
  public void onSearch(View v) {
    String guildName = searchText.getText().toString();
    core.guildManager.getGuildByName(guildName, new ProgressCallback<GuildProfile>(ActivityUtils.tr(R.string.search_loading_guild), true) {
      @Override
      protected void onResult(GuildProfile profile) throws RemoteClient.FriendlyException {
        Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("guild_id", profile.guild.id);
        startActivity(intent);
      }
    });
  }

  protected void renderContentView() {
    setContentViewWithChatShell(R.layout.guild_newest);

    setTitle(R.string.new_guilds_title);
    
    if (logAdapter == null)
      logAdapter = new NewestGuildAdapter(null);
    AmazingListView logListView = (AmazingListView) findViewById(R.id.guild_newest_list_view);
    logListView.setAdapter(logAdapter);
    // Marks the list as possibly having more pages, so it can ask for the first page through
    // onNextPageRequested.
    logAdapter.notifyMayHaveMorePages();
  }
  
  /**
   * Hook for subclasses, called by both callbacks when the list is still empty after a result.
   */
  protected void onNoResults() {
    // DO NOTHING
  }

  /**
   * Holds the row views of guild_newest_item that are filled in by bindView.
   */
  public static class ViewHolder {
    @Injector.InjectView(R.id.guild_item_name) public TextView username;
    @Injector.InjectView(R.id.guild_item_description) public TextView description;
    @Injector.InjectView(R.id.guild_item_join_policy_cs) public MagicTextView joinPolicyCS;
    @Injector.InjectView(R.id.guild_groupmission_avatar) public FilterImageView avatarView;
    @Injector.InjectView(R.id.guild_item_view_button) public View viewButton;
    @Injector.InjectView(R.id.guild_item_header) public ViewGroup headerView;
  }
}
