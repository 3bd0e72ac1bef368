/*
 * Fills the achievement details screen after login from the achievement, level, bonus flag and
 * stat values inherited from the common superclass. It shows the current bonus section only when
 * hasBonus is set, and a next-level requirement only below max level. It also shows a section for
 * the first later level that grants a stat reward item or item rewards, with those items listed in
 * a grid through PlayerItemGridAdapter. Each section it does not fill is hidden, and the container
 * is scrolled back to the top at the end.
 */
package ata.squid.kaw.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.ExpandedGridView;
import ata.core.activity.Injector;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

public class ViewAchievementDetailsActivity extends ViewAchievementDetailsCommonActivity {
	@Injector.InjectView(R.id.view_achievement_details_container)
	public View container;
	
	@Injector.InjectView(R.id.view_achievement_current_container)
	public View currentContainer;
	
	@Injector.InjectView(R.id.view_achievement_current_level)
	public TextView currentLevel;
	@Injector.InjectView(R.id.view_achievement_current_requirements)
	public TextView currentRequirements;
	
	@Injector.InjectView(R.id.view_achievement_current_attack)
	public TextView currentAttack;
	@Injector.InjectView(R.id.view_achievement_current_defense)
	public TextView currentDefense;
	@Injector.InjectView(R.id.view_achievement_current_spyattack)
	public TextView currentSpyAttack;
	@Injector.InjectView(R.id.view_achievement_current_spydefense)
	public TextView currentSpyDefense;
	@Injector.InjectView(R.id.view_achievement_current_plunder_pve)
	public TextView currentPlunderPve;
	@Injector.InjectView(R.id.view_achievement_current_plunder_pvp)
	public TextView currentPlunderPvp;
	
	@Injector.InjectView(R.id.view_achievement_next_container)
	public View nextContainer;

	@Injector.InjectView(R.id.view_achievement_next_level_container)
	public View nextLevelContainer;

	@Injector.InjectView(R.id.view_achievement_next_level_requirements)
	TextView nextLevelRequirements;
	
	@Injector.InjectView(R.id.view_achievement_next_bonus_level)
	public TextView nextBonusLevel;
	@Injector.InjectView(R.id.view_achievement_next_requirements)
	public TextView nextRequirements;


	@Injector.InjectView(R.id.view_achievement_stats_container)
	public View statsContainer;
	
	@Injector.InjectView(R.id.view_achievement_next_attack)
	public TextView nextAttack;
	@Injector.InjectView(R.id.view_achievement_next_defense)
	public TextView nextDefense;
	@Injector.InjectView(R.id.view_achievement_next_spyattack)
	public TextView nextSpyAttack;
	@Injector.InjectView(R.id.view_achievement_next_spydefense)
	public TextView nextSpyDefense;
	@Injector.InjectView(R.id.view_achievement_next_plunder_pve)
	public TextView nextPlunderPve;
	@Injector.InjectView(R.id.view_achievement_next_plunder_pvp)
	public TextView nextPlunderPvp;
	
	@Injector.InjectView(R.id.view_achievement_item_container)
	public View itemContainer;

	@Injector.InjectView(R.id.view_achievement_item_grid)
	private ExpandedGridView itemGrid;
	
	@Override
	public void onLogin() {
		// The superclass login handling runs before the inherited fields are read below.
		super.onLogin();
		
		if(hasBonus) {
			currentContainer.setVisibility(View.VISIBLE);

			// Below max level the header gets the level and the levels left. For example, level 3
			// of 5 gives 3 and 2.
			if(level == achievement.maxLevel)
				currentLevel.setText(ActivityUtils.tr(R.string.view_achievement_max_level));
			else
				currentLevel.setText(ActivityUtils.tr(R.string.view_achievement_current_header, level, achievement.maxLevel - level));
			
			currentRequirements.setText(ActivityUtils.tr(R.string.view_achievement_requirements, requirement));
			
			currentAttack.setText(ActivityUtils.tr(R.string.view_achievement_attack, attack, percent));
			currentDefense.setText(ActivityUtils.tr(R.string.view_achievement_defense, defense, percent));
			currentSpyAttack.setText(ActivityUtils.tr(R.string.view_achievement_spyattack, spyAttack, percent));
			currentSpyDefense.setText(ActivityUtils.tr(R.string.view_achievement_spydefense, spyDefense, percent));
			// Both plunder lines here use the same string, while the next-bonus section uses
			// separate PvE and PvP strings.
			currentPlunderPve.setText(ActivityUtils.tr(R.string.view_achievement_plunder, pvePlunder, percent));
			currentPlunderPvp.setText(ActivityUtils.tr(R.string.view_achievement_plunder, pvpPlunder, percent));
		} else {
			currentContainer.setVisibility(View.GONE);
		}

		if(level != achievement.maxLevel) {
			nextLevelContainer.setVisibility(View.VISIBLE);

			// levelDescriptions is looked up by level number, so this shows the requirement text
			// for the level right after the current one.
			nextLevelRequirements.setText(ActivityUtils.tr(R.string.view_achievement_requirements, achievement.levelDescriptions.get(level + 1)));
		} else {
			nextLevelContainer.setVisibility(View.GONE);
		}

		
		// Show the first upcoming level that grants a stat bonus or item rewards
		boolean hasNextBonus = false;
		// Walks from the next level up to maxLevel inclusive and stops at the first level with a
		// reward. At max level the loop does not run. When levelRewards has no entry for i,
		// levelClientData must hold one for i, because its itemRewards is read directly.
		for(int i = level + 1; i <= achievement.maxLevel; ++i) {
			if(achievement.levelRewards.containsKey(i) || achievement.levelClientData.get(i).itemRewards != null) {
				hasNextBonus = true;

				nextBonusLevel.setText(ActivityUtils.tr(R.string.view_achievement_next_header, i));
				nextRequirements.setText(ActivityUtils.tr(R.string.view_achievement_requirements, achievement.levelDescriptions.get(i)));

				if (achievement.levelRewards.containsKey(i)) {
					// levelRewards maps a level to an item id, and that item's stats are shown.
					// The inherited percent is reassigned here, after the current section has
					// already used it.
					Item item = core.techTree.getItem(achievement.levelRewards.get(i));
					percent = item.isPercentage ? "%" : "";
					nextAttack.setText(ActivityUtils.tr(R.string.view_achievement_attack, item.attack, percent));
					nextDefense.setText(ActivityUtils.tr(R.string.view_achievement_defense, item.defense, percent));
					nextSpyAttack.setText(ActivityUtils.tr(R.string.view_achievement_spyattack, item.spyAttack, percent));
					nextSpyDefense.setText(ActivityUtils.tr(R.string.view_achievement_spydefense, item.spyDefense, percent));
					nextPlunderPve.setText(ActivityUtils.tr(R.string.view_achievement_plunder_pve, item.pvePlunder, percent));
					nextPlunderPvp.setText(ActivityUtils.tr(R.string.view_achievement_plunder_pvp, item.pvpPlunder, percent));

					statsContainer.setVisibility(View.VISIBLE);
				} else {
					statsContainer.setVisibility(View.GONE);
				}

				if(achievement.levelClientData.get(i).itemRewards != null) {
					// Reward ids and counts are strings parsed to ints, so a non-numeric value
					// throws NumberFormatException. Each reward becomes a new PlayerItem whose
					// count is set with the other two setCount arguments at zero.
					List<Achievement.LevelRewardItemInfo> levelRewardItemInfosCopy = new ArrayList<Achievement.LevelRewardItemInfo>(achievement.levelClientData.get(i).itemRewards);
					List<PlayerItem> items = new ArrayList<>();
					for(Achievement.LevelRewardItemInfo info: levelRewardItemInfosCopy) {
						PlayerItem item = new PlayerItem();
						item.id = Integer.parseInt(info.id);
						item.setCount(Integer.parseInt(info.count), 0, 0);
						items.add(item);
					}

					itemGrid.setAdapter(new PlayerItemGridAdapter(items));
					itemContainer.setVisibility(View.VISIBLE);
				} else {
					itemContainer.setVisibility(View.GONE);
				}

				break;
			}
		}

		// Hidden when no later level has a stat or item reward, which includes being at max level.
		if(hasNextBonus) {
			nextContainer.setVisibility(View.VISIBLE);
		} else {
			nextContainer.setVisibility(View.GONE);
		}

		// Posting defers the scroll until the queued layout work has run, so the view starts at
		// the top after its contents change.
		container.post(new Runnable() {
			@Override
			public void run() {
				container.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Uses the common grid cell and adds each item's name, looked up from the tech tree by id.
	 */
	protected class PlayerItemGridAdapter extends PlayerItemCommonGridAdapter {
		public PlayerItemGridAdapter(List<PlayerItem> items) {
			super(items);
			final List<PlayerItem> itemsCopy = new ArrayList<>(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position,convertView,parent);
			PlayerItem pi = getItem(position);
			TextView name = (TextView) view.findViewById(R.id.item_select_item_name);
			name.setText(core.techTree.getItem(pi.id).name);
			return view;
		}

	}
}
