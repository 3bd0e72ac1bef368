/*
 * Click handler for a rewards cell's box key item. It builds an app intent for
 * BoxKeyDetailsCommonActivity, puts the item's id under the "item_id" extra and starts the
 * activity from the holder's fragment. The holder and item are both fixed at construction.
 */
package ata.squid.kaw.competition;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.models.tech_tree.Item;

public final class RewardsCellBoxKeyClickListener implements View.OnClickListener {
  public final CompetitionInfoFragment.RewardsCellViewHolder holder;
  public final Item item;

  @Override
  public final void onClick(View v) {
    CompetitionInfoFragment.RewardsCellViewHolder holder = this.holder;
    Item item = this.item;
    Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
    intent.putExtra("item_id", item.id);
    holder.fragment.startActivity(intent);
  }

  public RewardsCellBoxKeyClickListener(CompetitionInfoFragment.RewardsCellViewHolder p1, Item p2) {
    holder = p1;
    item = p2;
  }
}
