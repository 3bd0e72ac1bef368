/*
 * Click handler for a rewards cell's points entry. It shows the points details dialog through the
 * child fragment manager of the holder's fragment.
 */
package ata.squid.kaw.competition;

import android.view.View;

import ata.squid.common.widget.ItemDetailsCommonDialog;

public final class RewardsCellPointsDetailsClickListener
    implements View.OnClickListener {
  public final CompetitionInfoFragment.RewardsCellViewHolder holder;

  @Override
  public final void onClick(View v) {
    ItemDetailsCommonDialog.showPointsItemDetails(holder.fragment.getChildFragmentManager());
  }

  public RewardsCellPointsDetailsClickListener(CompetitionInfoFragment.RewardsCellViewHolder p1) {
    holder = p1;
  }
}
