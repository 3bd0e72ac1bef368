/*
 * Supplies this app's large gold and nobility drawables as the balance and points icons for the
 * shared quest rewards adapter, which does all list binding itself.
 */
package ata.squid.kaw.legends;

import android.content.Context;

import ata.squid.common.quest.QuestRewardsCommonAdapter;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.kaw.R;

import java.util.List;

public class QuestRewardsAdapter extends QuestRewardsCommonAdapter {

    public QuestRewardsAdapter(Context context, List<ShowcaseItem> items) {
        super(context, items);
    }

    @Override
    protected int balanceIcon() {
        return R.drawable.gold_large;
    }

    @Override
    protected int pointsIcon() {
        return R.drawable.nobility_item_large;
    }
}
