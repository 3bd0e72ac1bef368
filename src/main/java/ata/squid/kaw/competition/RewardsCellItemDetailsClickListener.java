/*
 * Click handler for a rewards cell's item. It shows the details dialog for the item's id, with the
 * item fixed at construction, through the child fragment manager of the holder's fragment, so the
 * dialog belongs to that fragment.
 */
package ata.squid.kaw.competition;

import android.view.View;

import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.tech_tree.Item;

public final class RewardsCellItemDetailsClickListener
    implements View.OnClickListener {
  public final CompetitionInfoFragment.RewardsCellViewHolder holder;
  public final Item item;

  @Override
  public final void onClick(View v) {
    CompetitionInfoFragment.RewardsCellViewHolder holder = this.holder;
    Item item = this.item;
    ItemDetailsCommonDialog.showItemDetails(
        item.id, true, false, holder.fragment.getChildFragmentManager());
  }

  public RewardsCellItemDetailsClickListener(CompetitionInfoFragment.RewardsCellViewHolder p1, Item p2) {
    holder = p1;
    item = p2;
  }
}
