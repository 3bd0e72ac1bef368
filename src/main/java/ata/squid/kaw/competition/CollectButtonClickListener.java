package ata.squid.kaw.competition;

import android.view.View;

/**
 * Makes the owning fragment's collect button visible when the view is clicked.
 */
public final class CollectButtonClickListener implements View.OnClickListener {
  public final CompetitionInfoFragment$1 owner;

  @Override
  public final void onClick(View v) {
    owner.fragment.collectBtn.setVisibility(View.VISIBLE);
  }

  public CollectButtonClickListener(CompetitionInfoFragment$1 p1) {
    owner = p1;
  }
}
