/*
 * Fills a grid with a quest's showcase rewards. The reward type decides which image each cell
 * shows and how its label reads. Subclasses only supply the two icon resources.
 */
package ata.squid.common.quest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.ShowcaseItem;

import java.util.List;

/**
 * Grid of a quest's rewards: the item image (or the game's balance and points icons) and its count, or an achievement's picture and level.
 */
public abstract class QuestRewardsCommonAdapter extends BaseAdapter {
    private final Context context;
    private final List<ShowcaseItem> items;

    public QuestRewardsCommonAdapter(Context context, List<ShowcaseItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Both return drawable resource ids, used for the balance and points rewards.
     */
    protected abstract int balanceIcon();

    protected abstract int pointsIcon();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShowcaseItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, so every bind must set both the image and the text.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.quest_reward_items, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.quest_item_image);
        TextView text = (TextView) view.findViewById(R.id.quest_item_text);
        ShowcaseItem item = getItem(position);
        // Balance and points get fixed icons. Achievements load their picture by id and level.
        // Every other type is loaded as an item image by its item id.
        switch (item.getRewardType()) {
            case BALANCE:
                image.setImageResource(balanceIcon());
                break;
            case POINTS:
                image.setImageResource(pointsIcon());
                break;
            case ACHIEVEMENT:
                SquidApplication.sharedApplication.mediaStore.fetchAchievementImage(
                        SquidApplication.sharedApplication.techTree.getAchievement(item.getItemId()), item.getLevel(), true, image);
                break;
            default:
                SquidApplication.sharedApplication.mediaStore.fetchItemImage(item.getItemId(), true, image);
        }
        // An achievement's label shows its level, such as "Level 2". Everything else shows the
        // formatted count, such as "x" followed by the formatted 1500.
        text.setText(item.getRewardType() == ShowcaseItem.RewardType.ACHIEVEMENT
                ? "Level " + item.getLevel() : "x" + TunaUtility.formatDecimal(item.getCount()));
        return view;
    }
}
