/*
 * Displays another player's profile and runs the actions a viewer can take on it: hiring,
 * following, chatting, blocking, reporting, attacking and moderator tools. onLogin either
 * redirects to the own-profile screen or loads the shared Profile for the requested id, observes
 * it and renders it at once. Every later change reaches onProfileChange, which refills all views
 * from the profile field. Action handlers call managers with progress callbacks, then reload the
 * profile or edit it locally and pass it to update. The clearedStatus flag carries a moderator
 * result from onActivityResult into the next render.
 */
package ata.squid.kaw.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ExpandedGridView;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.Config;
import ata.squid.common.ModeratorDialog;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.ModeratorCommentCommonActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;
import ata.squid.kaw.castle.CastleActivity;
import ata.squid.kaw.castle.CastleManager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import static ata.common.ActivityUtils.appIntent;
import static ata.common.ActivityUtils.makePrettyToast;
import static ata.common.ActivityUtils.makeToast;
import static ata.common.ActivityUtils.tr;
import static ata.common.ActivityUtils.trPlain;

public class ViewProfileActivity extends ViewProfileCommonActivity {
    /**
     * Request code for the moderator comment screen, matched in onActivityResult; it differs from
     * the literal 1 that onActivityResult treats as a fight item selection.
     */
    private static int MODERATOR_ACTION_REQUEST = 3;

    /**
     * onProfileChange keeps this container invisible while the profile is not presentable, so no
     * half-filled fields show.
     */
    @InjectView(saveState=true, value=R.id.view_profile_main)
    public View mainContainer;

	@InjectView(R.id.view_profile_clan_info_container)
	public View clanContainerView;
	
	@InjectView(R.id.view_profile_avatar)
	public ImageView profileAvatar;
	
	@InjectView(R.id.view_profile_username)
	public TextView profileUsername;
	
	@InjectView(R.id.view_profile_status_message)
	public TextView statusMessage;
	
	@InjectView(R.id.view_profile_owner)
    public TextView profileOwner;
	
	@InjectView(R.id.view_profile_view_owner)
    public View viewOwnerButton;
	
	@InjectView(R.id.view_profile_hire_cost)
    public TextView profileHireCost;
	
	@InjectView(R.id.view_profile_hire)
    public View hireButton;

    @InjectView(R.id.view_profile_wall)
    protected View wallButton;
	
	@InjectView(R.id.view_profile_view_clan)
    public View viewClanButton;
	
	@InjectView(R.id.view_profile_clan_name)
    public TextView profileClanName;
	
	@InjectView(R.id.view_profile_clan_title)
    public TextView profileClanTitle;
	
	@InjectView(R.id.view_profile_class)
    public TextView profileClass;
	
	@InjectView(R.id.view_profile_individual_war_rating)
	public TextView profileIndividualWarRating;
	/**
	 * Starts hidden and is made visible by onProfileChange only when the war rating is non-zero.
	 */
	@InjectView(R.id.view_profile_individual_war_rating_parent)
	public View profileIndividualWarRatingParent;
	
	@InjectView(R.id.view_profile_attack_bonus)
    public TextView profileAttackBonus;
	
	@InjectView(R.id.view_profile_defense_bonus)
    public TextView profileDefenseBonus;

	@InjectView(R.id.view_profile_spy_attack_bonus)
    public TextView profileSpyAttackBonus;
	
	@InjectView(R.id.view_profile_spy_defense_bonus)
    public TextView profileSpyDefenseBonus;
	
	@InjectView(R.id.view_profile_max_plunder_bonus)
    public TextView profileMaxPlunderBonus;
	
	@InjectView(R.id.view_profile_quests_completed)
    public TextView profileQuestsCompleted;
	
	@InjectView(R.id.view_profile_battles_won)
    public TextView profileBattlesWon;
	
	@InjectView(R.id.view_profile_battles_lost)
    public TextView profileBattlesLost;
	
	
	@InjectView(R.id.view_profile_achievements_icons)
	public ViewGroup achievementIconLayout;
	
	@InjectView(R.id.view_profile_achievements_none)
    public TextView profileNoAchievements;
	
	@InjectView(R.id.view_profile_view_more_achievements)
    public View viewAchievementButton;

    /**
     * onProfileChange casts this to ImageButton, so the layout must supply one; it toggles between
     * follow and unfollow through followOrUnfollow.
     */
    @InjectView(R.id.view_profile_social_follow)
    protected View socialFollowButton;

    /**
     * onProfileChange also casts this to ImageButton; once the viewer follows the player, it
     * becomes a chat button for friends and a disabled follow button otherwise.
     */
    @InjectView(R.id.view_profile_top_follow)
    protected View topFollowButton;

    /**
     * onProfileChange casts this to ImageButton and swaps its image between block and unblock from
     * commentsBlocked.
     */
    @InjectView(R.id.view_profile_social_block)
    protected View blockButton;

    @InjectView(R.id.view_profile_social_report)
    protected View reportButton;

    @InjectView(R.id.view_profile_social_report_text)
    protected View reportHint;

    @InjectView(R.id.view_profile_social_block_text)
    protected TextView blockHint;

    @InjectView(R.id.view_profile_social_follow_text)
    protected TextView followHint;
	
	@InjectView(R.id.view_profile_showcase_icons)
    private ViewGroup showcaseIcons;
	
	@InjectView(R.id.view_profile_equipments_icons)
	public ViewGroup equipmentIconLayout;
	
	@InjectView(R.id.view_profile_view_more_equipments)
    public ImageButton viewEquipmentButton;
	
	@InjectView(R.id.view_profile_allies_hidden)
    public TextView alliesHidden;

	@InjectView(R.id.view_profile_allies)
    public ViewGroup alliesLayout;

    @InjectView(R.id.view_profile_active_spell_grid)
    public ExpandedGridView activeSpellGrid;

    @InjectView(R.id.view_profile_moderator_panel)
    private ViewGroup moderatorPanel;
	
	/**
	 * Called from onLogin, only after the own-profile redirect is ruled out, and before the
	 * profile is loaded or drawn.
	 */
	@Override
	protected void setProfileContent() {
		setContentViewWithMiniShell(R.layout.view_profile, 0);
	} 
	
	@InjectView(R.id.view_profile_scroll)
	public ScrollView scrollView;

    /**
     * Null until onLogin assigns it, so every click handler below assumes login has already run.
     */
    protected Profile profile = null;
    /**
     * Runs the attack flow and receives the item ids chosen for a fight through onActivityResult.
     */
    private final FightDelegate fightDelegate = new FightDelegate(this);
    /**
     * Set when a moderator clears this player's status, so the next render shows the no-status
     * text even if the model still holds the old message. That render then resets it.
     */
    private boolean clearedStatus = false;

	/**
	 * Registered in onLogin; forwards each model update to onProfileChange.
	 */
	ObserverActivity.Observes<Profile> profileChanged = new BaseActivity.BaseObserves<Profile>() {
		@Override
		public void onUpdate(final Profile result, Object data) {
            ViewProfileActivity.this.onProfileChange(result, data);
		}
	};


	@Override
	public void onLogin() throws FriendlyException {
        // The launching intent must carry extras with user_id. getInt falls back to 0 when the key
        // is absent.
        int userId = getIntent().getExtras().getInt("user_id");
        // Viewing yourself goes to the own-profile screen. finish keeps this activity off the back
        // stack.
        if (userId == ownUserId) {
            // Called into profile view for yourself
            Intent intent = appIntent(ViewOwnProfileCommonActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        
        setProfileContent();
        setTitle(R.string.profile_title);
        
        // Reads the id from the extras a second time and takes the shared Profile model for it.
        profile = SharedModel.get(Profile.class, getIntent().getExtras().getInt("user_id"));
        observe(profile, profileChanged);
        // A server load starts only when the cached data is stale. The observer registered above
        // receives the result.
        if (profile.isStale())
            profile.loadFromServer();
        // Renders at once with whatever data the model already holds, so a cached profile shows
        // without waiting for the network.
        profileChanged.onUpdate(profile, null);
	}


	@Override
	protected void onProfileChange(Profile result, Object data) {
        // A null update is ignored and the current views stay as they are.
        if (result==null) return;
        profile = result;
        // The loading indicator is optional in the layout; its visibility comes from the profile's
        // own load state.
        if (findViewById(R.id.view_profile_loading) != null)
            findViewById(R.id.view_profile_loading).setVisibility(profile.progressBarVisibility());
        if (!profile.isPresentable()) {
            mainContainer.setVisibility(View.INVISIBLE);
            return;
        }
        mainContainer.setVisibility(View.VISIBLE);

        updateGuildInfo(profile.guildUserInfo);

        profileUsername.setText(profile.username);

        // The clear-status moderator result takes priority over the model's message for exactly
        // one render.
        if (clearedStatus) {
            statusMessage.setText(tr(R.string.view_profile_status_no_status_msg));
            clearedStatus = false;
        } else {
            // Newlines become spaces so the status stays on the single marquee line; a null
            // message falls back to the no-status text.
            statusMessage.setText((profile.statusMessage != null) ? Emoji.convertImageEmojiIfNeeded(profile.statusMessage.replace('\n', ' ')) : tr(R.string.view_profile_status_no_status_msg));
        }
        profileQuestsCompleted.setText(TunaUtility.formatDecimal(profile.missionsCompleted));

        // Posted so it runs after layout, when getWidth returns the real width. Before layout the
        // width is 0 and the loop below would add no icons.
        achievementIconLayout.post(new Runnable() {

            @Override
            public void run() {
                achievementIconLayout.removeAllViews();

                int size = getAchievementIconSize();

                // Adds icons while the width left after i icons is still more than one icon. For
                // example, with a width of 300 px and size 80, i = 0, 1 and 2 pass (300, 220, 140
                // > 80), and i = 3 stops because 60 is not more than 80. That gives 3 icons.
                for (int i=0; i<profile.achievements.size() && achievementIconLayout.getWidth() - i*size > size; i++) {
                    PlayerAchievement pAch = profile.achievements.get(i);
                    ImageView icon = new ImageView(ViewProfileActivity.this);
                    icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(pAch.id), pAch.level, true, icon);
                    achievementIconLayout.addView(icon);
                }
                // Visibility follows the total achievement count, not how many icons fit, so the
                // more button shows even when the row is full.
                if (profile.achievements.size() == 0) {
                    achievementIconLayout.setVisibility(View.GONE);
                    viewAchievementButton.setVisibility(View.GONE);
                    profileNoAchievements.setVisibility(View.VISIBLE);
                } else {
                    achievementIconLayout.setVisibility(View.VISIBLE);
                    viewAchievementButton.setVisibility(View.VISIBLE);
                    profileNoAchievements.setVisibility(View.GONE);
                }
            }
        });
        statusMessage.setSelected(true); // Trigger marquee
        Player owner = profile.owner;
        // With no owner, the text tells apart a visible empty owner slot from an owner the player
        // hides.
        CharSequence visibleOwner = owner != null ? owner.username : tr(profile.ownerVisible ? R.string.profile_no_owner : R.string.allies_hidden);
        profileOwner.setText(visibleOwner);
        // Hidden when there is no owner, because viewOwner dereferences profile.owner.
        this.viewOwnerButton.setVisibility(profile.owner != null ? View.VISIBLE : View.GONE);
        profileHireCost.setText(tr(R.string.profile_hire_value, TunaUtility.formatDecimal(profile.value)));

        blockHint.setText((this.profile.commentsBlocked) ? tr(R.string.view_profile_unblock_hint) : tr(R.string.view_profile_block_hint));

        // The moderator panel depends on the account store's level for the moderator achievement,
        // not on the profile being viewed.
        int achieveLevel = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID);
        if (achieveLevel > 0)
            moderatorPanel.setVisibility(View.VISIBLE);
        else
            moderatorPanel.setVisibility(View.GONE);

        if(!profile.isPresentable()) { return; }

        core.mediaStore.fetchAvatarImage(profile.avatarType, profile.avatarId, profile.superpowerExpireDate,false, profileAvatar);
        profileClass.setText(profile.getClassDescription());
        // A rating of 0 leaves the parent row in its layout state.
        if (profile.individualWarRating!=0) {
            profileIndividualWarRatingParent.setVisibility(View.VISIBLE);
            profileIndividualWarRating.setText(Integer.toString(profile.individualWarRating));
        }

        profileAttackBonus.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
        profileDefenseBonus.setText(TunaUtility.formatDecimal(profile.clanBonus.defense));
        profileSpyAttackBonus.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));
        profileSpyDefenseBonus.setText(TunaUtility.formatDecimal(profile.clanBonus.spyDefense));
        profileMaxPlunderBonus.setText(TunaUtility.formatDecimal(profile.clanBonus.plunder));
        profileBattlesWon.setText(TunaUtility.formatDecimal(profile.fightsWon));
        profileBattlesLost.setText(TunaUtility.formatDecimal(profile.fightsLost));

        // Follow state picks the button images. Followed friends get a chat button, followed
        // non-friends get a disabled follow button, and others get an enabled follow button. The
        // lower social button shows unfollow whenever the viewer follows.
        if (profile.isFollowedByMe()) {
            if (profile.isFriend()) {
                ((ImageButton)topFollowButton).setImageResource(R.drawable.chat_label);
                ((ImageButton)topFollowButton).setEnabled(true);
            } else {
                ((ImageButton)topFollowButton).setImageResource(R.drawable.title_follow);
                ((ImageButton)topFollowButton).setEnabled(false);
            }
            ((ImageButton)socialFollowButton).setImageResource(R.drawable.title_unfollow);
            followHint.setText(tr(R.string.view_profile_unfollow_hint));
        } else {
            ((ImageButton)topFollowButton).setImageResource(R.drawable.title_follow);
            ((ImageButton)topFollowButton).setEnabled(true);
            ((ImageButton)socialFollowButton).setImageResource(R.drawable.title_follow);
            followHint.setText(R.string.view_profile_follow_hint);
        }

        ((ImageButton)blockButton).setImageResource(profile.commentsBlocked ? R.drawable.unblock_label : R.drawable.block_label);
        
        // Posted for the same reason as the achievement row: the width check needs a laid-out
        // view.
        equipmentIconLayout.post(new Runnable() {
			@Override
			public void run() {
				equipmentIconLayout.removeAllViews();
				
				int size;
				
				float density = getResources().getDisplayMetrics().density;
				// Icons are 40 dp converted to pixels and truncated, unlike
				// getAchievementIconSize, which rounds.
				int iconSize = (int) (40 * density);
				int equipmentCount = 0;
			
				// Stops after 5 shown icons or once the width check fails. The width check uses a
				// fixed 60 px step per index, not iconSize. Skipped castle items still advance i,
				// so they use up width in this check. With a width of 250, indexes 0 to 3 pass
				// (250, 190, 130, 70 > 60) and index 4 fails (10).
				for (int i=0; i<profile.equippedItems.size() && equipmentCount < 5 && equipmentIconLayout.getWidth() - i*60 > 60; i++) {
                    PlayerItem playerItem = profile.equippedItems.get(i);
                    Item item = core.techTree.getItem(playerItem.id);
                    // Castle items are left out of this row and do not count toward the limit of
                    // five.
                    if(item.getSortType() == Item.SortType.CASTLE_ITEM){
                        continue;
                    }
					ImageView icon = new ImageView(ViewProfileActivity.this);
					icon.setLayoutParams(new LinearLayout.LayoutParams(size = iconSize, size));
					core.mediaStore.fetchItemImage(playerItem.id, true, icon);
					equipmentIconLayout.addView(icon);
					equipmentCount++;
				}	
			}
		});
		
		View viewMoreShowcaseButton = findViewById(R.id.view_profile_view_more_showcase);
		// An empty showcase hides the more button. Otherwise ShowcaseRunnable fills the icons
		// after layout.
		if (profile.showcase.size() == 0) {
			viewMoreShowcaseButton.setVisibility(View.GONE); 
		} else {
			showcaseIcons.post(new ShowcaseRunnable(this, showcaseIcons, core, false, profile, getSupportFragmentManager()));
		}
		
		// The listener is attached even when the button is hidden; it opens the full showcase for
		// this user id.
		viewMoreShowcaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = appIntent(ShowcaseActivity.class);
                intent.putExtra("user_id", profile.userId);
                startActivity(intent);
            }
        });

        // The allies layout is cleared only when there are members to add. With no members, the
        // hint text says whether allies are hidden or there are none.
        if (profile.clanMembers.size() > 0) {
            alliesLayout.removeAllViews();
        } else if (!profile.clanMembersVisible){
            alliesHidden.setText(R.string.allies_hidden);
        } else{
            alliesHidden.setText(R.string.allies_none);
        }
			
		// Inflates one row per ally without attaching it (false), then adds it explicitly at the
		// end of the iteration.
		for (final Player ally : profile.clanMembers) {
            View allyView = getLayoutInflater().inflate(R.layout.view_profile_allies, alliesLayout, false);
			core.mediaStore.fetchAvatarImage(ally.avatarType, ally.avatarId, ally.superpowerExpireDate, true, (ImageView) allyView.findViewById(R.id.view_profile_allies_avatar));
			((TextView) allyView.findViewById(R.id.view_profile_allies_name)).setText(ally.username);
			((TextView) allyView.findViewById(R.id.view_profile_allies_class)).setText(ally.getClassDescription());
            // Each row opens that ally's profile through a captured final reference.
            allyView.findViewById(R.id.view_profile_allies_view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProfileActivity(ViewProfileActivity.this, ally.userId);
                }
            });
            alliesLayout.addView(allyView);
        }

        // makeItemGridAdapter is overridden below, so this grid uses ItemGridKaWAdapter with
        // counts hidden.
        ItemGridAdapter activeSpellAdapter = makeItemGridAdapter(profile.superpowerItemIdList);
        activeSpellAdapter.showCount(false);
        activeSpellGrid.setAdapter(activeSpellAdapter);
        // The empty view appears when the profile has no active superpower items.
        activeSpellGrid.setEmptyView(findViewById(R.id.view_profile_active_spells_empty));

        showCastleStats();
    }

    /**
     * Sets this profile as the CastleManager singleton's active profile, then reads its stats. The
     * same castle_stats layout is filled twice, soldiers under stats and spies under spy_stats,
     * through shared child ids. Values use two decimals and bonuses are shown as "+ x %".
     */
    private void showCastleStats() {
        CastleManager.getInstance().setActiveProfile(profile);
        CastleManager.Stats stats = CastleManager.getInstance().getCastleStats();

        View castleStats = findViewById(R.id.castle_stats);
        View statsView = castleStats.findViewById(R.id.stats);
        ((ImageView) statsView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_soldier);

        ((TextView) statsView.findViewById(R.id.attack)).setText(Utility.formatDecimal(stats.getAttack(), true, 2));
        ((TextView) statsView.findViewById(R.id.defense)).setText(Utility.formatDecimal(stats.getDefense(), true, 2));
        ((TextView) statsView.findViewById(R.id.attack_bonus)).setText("+ " + Utility.formatDecimal(stats.getAttackPercent(), true, 2) + " %");
        ((TextView) statsView.findViewById(R.id.defense_bonus)).setText("+ " + Utility.formatDecimal(stats.getDefensePercent(), true, 2) + " %");

        View spyStatsView = castleStats.findViewById(R.id.spy_stats);
        ((ImageView) spyStatsView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_spy);

        ((TextView) spyStatsView.findViewById(R.id.attack)).setText(Utility.formatDecimal(stats.getSpyAttack(), true, 2));
        ((TextView) spyStatsView.findViewById(R.id.defense)).setText(Utility.formatDecimal(stats.getSpyDefense(), true, 2));
        ((TextView) spyStatsView.findViewById(R.id.attack_bonus)).setText("+ " + Utility.formatDecimal(stats.getSpyAttackPercent(), true, 2) + " %");
        ((TextView) spyStatsView.findViewById(R.id.defense_bonus)).setText("+ " + Utility.formatDecimal(stats.getSpyDefensePercent(), true, 2) + " %");
    }

    /**
     * 40 dp rounded to the nearest pixel: at density 1.5, 40 × 1.5 + 0.5 = 60.5, which truncates
     * to 60.
     */
    protected int getAchievementIconSize() {
		float density = getResources().getDisplayMetrics().density;
		return (int) (40 * density + 0.5f);
	}

    /**
     * Null guild info or a null name hides the whole clan block. A null title becomes an empty
     * string before emoji conversion.
     */
    protected void updateGuildInfo(BaseProfile.GuildUserInfo guildUserInfo) {
        String guildName = "";
        String userTitle = "";
        if (guildUserInfo != null) {
            guildName = guildUserInfo.guildName != null ? guildUserInfo.guildName : "";
            userTitle = guildUserInfo.title != null ? guildUserInfo.title : "";
        }
        profileClanName.setText(guildName);
        profileClanTitle.setText(Emoji.convertImageEmojiIfNeeded(userTitle));
        clanContainerView.setVisibility(guildUserInfo != null && guildUserInfo.guildName != null ? View.VISIBLE : View.GONE);
    }

	public void hire(View v) {
		// After a successful purchase, the profile reloads from the server so owner and hire cost
		// refresh through the observer.
		core.purchaseManager.buyClanMember(profile.userId, new ProgressCallbackPointsStoreFailure<Void>(tr(R.string.allies_hiring)) {
			@Override
			protected void onResult(Void result) throws FriendlyException {
				profile.loadFromServer();
                makePrettyToast(ViewProfileActivity.this, tr(R.string.allies_hired_success), Toast.LENGTH_LONG).show();
			}
		});
	}
	
    public void viewClan(View v) {
        // REORDER_TO_FRONT brings an existing guild screen forward instead of stacking a new one.
        // guild_id is added only when the player has guild info.
        Intent intent = appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (profile.guildUserInfo != null) {
            intent.putExtra("guild_id", profile.guildUserInfo.guildId);
        }
        startActivity(intent);
    }
	
	/**
	 * Passes both id and username so the achievements screen can label the list.
	 */
	public void viewMoreAchievements(View v) {
		Intent intent = appIntent(ViewAchievementsCommonActivity.class);
		intent.putExtra("user_id", profile.userId);
		intent.putExtra("username", profile.username);
		startActivity(intent);
	}

    /**
     * Grid adapter for item ids. It reuses convertView, and it reads the inherited counts,
     * showCount and clickable fields to decide the count label and the click behavior.
     */
    protected class ItemGridKaWAdapter extends ItemGridAdapter {

        public ItemGridKaWAdapter(ImmutableList<Integer> items) {
            super(items);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            }

            final Item item = getItem(pos);

            // Items with no entry in counts, or with no counts map at all, get an empty count
            // label.
            if (counts != null && counts.containsKey(item.id))
                ((TextView)v.findViewById(R.id.item_select_item_count)).setText("x" + counts.get(item.id));
            else
                ((TextView)v.findViewById(R.id.item_select_item_count)).setText("");

            if (!showCount) {
                v.findViewById(R.id.item_select_count_container).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.item_select_count_container).setVisibility(View.VISIBLE);
            }

            if (clickable) {
                // Keys and boxes open their own details screen
                final Intent viewItem = (item.isKey() || item.isBox()) ? appIntent(BoxKeyDetailsCommonActivity.class) : null;
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("item_id", item.id);
                        bundle.putInt("user_id", profile.userId);
                        bundle.putString("owner_username", profile.username);
                        // Item ids the player holds pass their count to the details screen or
                        // dialog; the rest go through the overload without a count.
                        boolean hasItem = counts != null && counts.containsKey(item.id);
                        if (hasItem)
                            bundle.putInt("item_count", counts.get(item.id));

                        if (item.isKey() || item.isBox()) {
                            viewItem.putExtras(bundle);
                            startActivity(viewItem);
                        } else if (hasItem) {
                            ItemDetailsCommonDialog.showItemDetails(item.id, getOuterActivity().profile.userId, counts.get(item.id), false, getSupportFragmentManager());
                        } else {
                            ItemDetailsCommonDialog.showItemDetails(item.id, profile.userId, false, getSupportFragmentManager());
                        }
                    }

                });
            }

            core.mediaStore.fetchItemImage(item.id, true, (ImageView)v.findViewById(R.id.item_select_item_img));
            ((TextView)v.findViewById(R.id.item_select_item_name)).setText(core.techTree.getItem(item.id).name);

            return v;
        }

        /**
         * Gives the inner class a typed handle on the enclosing activity.
         */
        final ViewProfileActivity getOuterActivity() {
            return ViewProfileActivity.this;
        }

    }

    /**
     * Used by onProfileChange for the active spell grid, so all item grids on this screen get this
     * adapter.
     */
    @Override
    protected ItemGridAdapter makeItemGridAdapter(ImmutableList<Integer> items) {
        return new ItemGridKaWAdapter(items);
    }

	/**
	 * When the wall counter's increment returns true, the count is reset and the home activity
	 * started, and the counter is incremented once for this visit. The wall for this profile then
	 * opens in every case.
	 */
	public void viewWall(View v) {
        SquidApplication appl = (SquidApplication) getApplication();

        if (appl.incrementActivityCount("WallPost")) {
            appl.resetActivityCount();
            startHomeActivity();
            appl.incrementActivityCount("WallPost");
        }

        startActivity(WallCommonActivity.viewWall(profile.userId, profile.username, false));
    }
	
	/**
	 * Only reachable when the button is visible, which onProfileChange allows only with a non-null
	 * owner.
	 */
	public void viewOwner(View v) {
		startProfileActivity(this, profile.owner.userId);
	}

    public void viewMoreEquipments(View v) {
        Intent intent = appIntent(EquipmentsActivity.class);
        intent.putExtra("user_id", profile.userId);
        startActivity(intent);
    }

    /**
     * Needs confirmation first; then a ModeratorDialog lists the report reasons, each with the
     * same key and value, for ModeratorManager.ACTION_REPORT_USER.
     */
    public void report(View v) {
        ActivityUtils.showConfirmationDialog(this, tr(R.string.view_profile_report_confirmation), R.string.view_profile_report, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> items = new HashMap<String, String>();
                items.put("Harassing Users", "Harassing Users");
                items.put("Indecent Conduct", "Indecent Conduct");
                items.put("Posting of Personal Info", "Posting of Personal Info");
                items.put("Spam", "Spam");

                new ModeratorDialog(
                        ImmutableMap.copyOf(items),
                        ModeratorManager.ACTION_REPORT_USER,
                        profile.userId,
                        ViewProfileActivity.this).show(getSupportFragmentManager(), "ModeratorDialog");
            }
        });
    }

    /**
     * Moderator results only show a toast and, for a cleared status, set clearedStatus for the
     * next render. Request 1 with RESULT_OK and data hands the chosen items to fightDelegate;
     * missing ids default to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == MODERATOR_ACTION_REQUEST) {
            if (responseCode == ModeratorCommentCommonActivity.RESULT_CLEAR_STATUS) {
                clearedStatus = true;
                makeToast(this, trPlain(R.string.moderator_status_cleared), Toast.LENGTH_LONG).show();
            } else if (responseCode == ModeratorCommentCommonActivity.RESULT_DISABLE_MESSAGING) {
                makeToast(this, trPlain(R.string.moderator_messaging_disabled), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1 && responseCode == RESULT_OK && intent != null) {
            fightDelegate.onItemSelected(intent.getIntExtra("user_id", 0), intent.getIntExtra("action_id", 0),
                    intent.getIntArrayExtra("item_ids"));
        }
    }

    /**
     * Starts the fight flow against the viewed player through the delegate.
     */
    public void attack(View view) {
        fightDelegate.fightUser(profile.userId);
    }

    /**
     * willBlock is fixed when the button is pressed and captured for both the dialog text and the
     * server call. On success only the local flag changes, and the labels follow on the next
     * render.
     */
    public void block(View view) {
        final boolean willBlock = !profile.commentsBlocked;
        int hintId = willBlock ? R.string.view_profile_block : R.string.view_profile_unblock;

        ActivityUtils.showConfirmationDialog(this,
                tr(willBlock ? R.string.view_profile_block_confirmation : R.string.view_profile_unblock_confirmation),
                hintId,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int actionId = willBlock ? R.string.view_profile_blocking : R.string.view_profile_unblocking;
                        core.privacyManager.commentsSetBlockedUser(profile.userId,
                                willBlock,
                                new ProgressCallback<Void>(tr(actionId)) {
                                    @Override
                                    protected void onResult(Void unused) throws FriendlyException {
                                        profile.setCommentsBlocked(willBlock);
                                    }
                                });
                    }
                });
    }

    /**
     * Used by the top button: friends get a chat, everyone else a follow.
     */
    public void followOrChat(View view) {
        if (profile.isFriend())
            chat();
        else
            follow();
    }

    /**
     * Used by the lower social button: the current follow state decides the action.
     */
    public void followOrUnfollow(View view) {
        if (profile.isFollowedByMe())
            unfollow();
        else
            follow();
    }

    /**
     * Opens a private chat with the player's id, name and avatar; the last argument is passed as
     * null.
     */
    private void chat() {
        this.startActivity(
                PrivateChatCommonActivity.chat(
                        profile.userId,
                        profile.username,
                        profile.getPlayerAvatar(),
                        null));
    }

    /**
     * On success the lowest relationship bit is set locally instead of reloading, for example 2
     * becomes 3. The friend list is then marked for a full refresh and the profile passed to
     * update.
     */
    private void follow() {
        core.relationshipManager.addRelationship(profile.userId,
                new ProgressCallback<Relationship>(tr(R.string.view_profile_following)) {
                    @Override
                    protected void onResult(Relationship result) {
                        ViewProfileActivity.this.profile.relationship |= 1;

                        // Update relationships
                        FriendList.setForceUpdateAll();
                        update(ViewProfileActivity.this.profile, null);

                        makeToast(ViewProfileActivity.this,
                                tr(R.string.view_profile_follow_confirmation, profile.username),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Friend status picks the unfriend or unfollow wording for the dialog, the progress text and
     * the final toast. Whether the break is two-way comes from a boolean resource.
     */
    private void unfollow() {
        boolean isFriend = profile.isFriend();
        int hintId = isFriend ?  R.string.view_profile_unfriend : R.string.view_profile_unfollow;
        int workingId = isFriend ? R.string.view_profile_unfriending :R.string.view_profile_unfollowing;
        int confirmId = isFriend ?
                R.string.view_profile_unfriend_confirmation :
                R.string.view_profile_unfollow_confirmation;

        ActivityUtils.showConfirmationDialog(this,
                tr(isFriend ?
                        R.string.view_profile_unfriend_confirm :
                        R.string.view_profile_unfollow_confirm),
                hintId,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.relationshipManager.breakRelationship(
                                profile.userId,
                                getResources().getBoolean(R.bool.social_break_relationship_bidirectional),
                                new ProgressCallback<Relationship>(tr(workingId)) {
                            @Override
                            protected void onResult(Relationship result) {
                                // A reply with positive strength that is not bidirectional keeps
                                // the other bits and clears only the lowest, so 3 becomes 2. Any
                                // other reply resets relationship to 0.
                                if(!(result.strength > 0 && !result.bidirectional))
                                    ViewProfileActivity.this.profile.relationship = 0;
                                else
                                    ViewProfileActivity.this.profile.relationship &= ~1;

                                // Update relationships
                                FriendList.setForceUpdateAll();
                                update(ViewProfileActivity.this.profile, null);

                                makeToast(ViewProfileActivity.this,
                                          tr(confirmId, profile.username),
                                          Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Opens the moderator screen for a result, targeting the id from the launch extras, the same
     * id the profile was loaded with. A server reload also starts right away, without waiting for
     * that screen to return.
     */
    public void clearPlayerStatus(View view) {
        Intent intent = appIntent(ModeratorCommentCommonActivity.class);
        intent.putExtra("action", ModeratorManager.ACTION_CLEAR_STATUS);
        intent.putExtra("target_user_id", getIntent().getExtras().getInt("user_id"));
        intent.putExtra("offender_username", profile.username);

        startActivityForResult(intent, MODERATOR_ACTION_REQUEST);

        profile.loadFromServer();
    }

    /**
     * Same launch as clearPlayerStatus but for disabling messaging. It also tags the origin as
     * profile and does not reload.
     */
    public void mutePlayer(View view) {
        Intent intent = appIntent(ModeratorCommentCommonActivity.class);
        intent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
        intent.putExtra("target_user_id", getIntent().getExtras().getInt("user_id"));
        intent.putExtra("offender_username", profile.username);
        intent.putExtra("original_location_type", "profile");
        startActivityForResult(intent, MODERATOR_ACTION_REQUEST);
    }

    /**
     * Opens the castle screen.
     */
    public void showCastle(View view) {
        CastleActivity.start(this);
    }
}
