/*
 * On each global layout pass, sets the overlap between the title container, the image container
 * and the background from the title's measured height; if the title container is missing, nothing
 * changes.
 */
package ata.squid.kaw.castle;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ata.squid.kaw.R;

public final class UpgradeBreakdownLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   public final UpgradeBreakdownCastleItemActivity activity;

   public UpgradeBreakdownLayoutListener(UpgradeBreakdownCastleItemActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onGlobalLayout() {
      UpgradeBreakdownCastleItemActivity host = this.activity;
      View view = host.findViewById(R.id.title_container);
      if (view != null) {
         // let the image overlap half of the title bar and push the background down by the same amount
         int halfHeight = view.getHeight() / 2;
         // For example, a 120-pixel title gives 60, so the image gets a -60 bottom margin and the
         // background a 60 top margin; integer division drops an odd pixel.
         View imageContainer = host.findViewById(R.id.image_container);
         view = host.findViewById(R.id.bg);
         // Both image_container and bg must exist and use margin layout params, or this throws.
         ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)imageContainer.getLayoutParams();
         // setMargins replaces all four margins, so any left or right margin on these views
         // becomes 0.
         params.setMargins(0, 0, 0, -halfHeight);
         imageContainer.setLayoutParams(params);
         params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
         params.setMargins(0, halfHeight, 0, 0);
         view.setLayoutParams(params);
      }

   }
}
