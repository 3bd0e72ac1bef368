/*
 * Click handler bound to one CompetitionInfoFragment: any click makes that fragment's collectBtn
 * visible, and nothing here ever hides it again.
 */
package ata.squid.kaw.competition;

import android.view.View;

public final class CollectButtonClickListener implements View.OnClickListener {
  public final CompetitionInfoFragment owner;

  @Override
  public final void onClick(View v) {
    owner.collectBtn.setVisibility(View.VISIBLE);
  }

  public CollectButtonClickListener(CompetitionInfoFragment p1) {
    owner = p1;
  }
}
