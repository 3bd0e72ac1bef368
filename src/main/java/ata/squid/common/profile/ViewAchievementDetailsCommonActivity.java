/*
 * On login, reads one level of an achievement from core.techTree and leaves it in fields for the
 * subclass. These are the requirement text, whether that level grants an item, and that item's six
 * stat bonuses, with a % suffix for percentage items. The nested adapter fills a grid of player
 * items, each with its image and an x-count.
 */
package ata.squid.common.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;

/**
 * One achievement and its level (extras achievement_id, level): the requirement of that level
 * and the stat bonus its reward item gives, which the app's subclass shows.
 */
public abstract class ViewAchievementDetailsCommonActivity extends BaseActivity {
    protected Achievement achievement;
    protected int level;
    protected boolean hasBonus;
    protected String requirement;
    /**
     * Left at 0 when the level has no reward item.
     */
    protected double attack, defense, spyAttack, spyDefense, pvePlunder, pvpPlunder;
    /**
     * Empty unless the reward item is a percentage item.
     */
    protected String percent = "";

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.view_achievement_details);
        achievement = core.techTree.getAchievement(getIntent().getIntExtra("achievement_id", 0));
        level = getIntent().getIntExtra("level", 0);
        setTitle(achievement.name);
        // levelDescriptions is looked up by the level itself, so the level extra must be valid
        // there. Without the extra, level 0 is used.
        requirement = achievement.levelDescriptions.get(level);
        // No rewards map, or no entry for this level, leaves hasBonus false and every bonus at 0.
        hasBonus = achievement.levelRewards != null && achievement.levelRewards.containsKey(level);
        if (hasBonus) {
            Item item = core.techTree.getItem(achievement.levelRewards.get(level));
            attack = item.attack;
            defense = item.defense;
            spyAttack = item.spyAttack;
            spyDefense = item.spyDefense;
            pvePlunder = item.pvePlunder;
            pvpPlunder = item.pvpPlunder;
            percent = item.isPercentage ? "%" : "";
        }
    }

    /**
     * Reward items with their counts.
     */
    public class PlayerItemCommonGridAdapter extends BaseAdapter {
        private final List<PlayerItem> items;

        public PlayerItemCommonGridAdapter(List<PlayerItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PlayerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the player item's id as the row id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered. It rebinds the image and count every
            // time, so a reused row shows the current item.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            PlayerItem item = getItem(position);
            core.mediaStore.fetchItemImage(item.id, true, (ImageView) convertView.findViewById(R.id.item_select_item_img));
            ((TextView) convertView.findViewById(R.id.item_select_item_count)).setText("x" + item.getCount());
            return convertView;
        }
    }
}
