/*
 * Scales the captured view down as a hold progresses, applying the same factor to X and Y.
 */
package ata.squid.kaw.castle;

import android.view.View;

public final class ItemsAdapterViewHolderScaleListener implements HoldForProgressTouchListener.OnProgressChangeListener {
   public final View view;

   public ItemsAdapterViewHolderScaleListener(View view) {
      this.view = view;
   }

   @Override
   public final void onProgressChange(float progress, boolean finished) {
      View target = this.view;
      double progressValue = (double)progress;
      Double.isNaN(progressValue);
      Double.isNaN(progressValue);
      // shrink the view by up to 30% as the hold progresses
      progress = (float)(1.0D - progressValue * 0.3D);
      // For example, progress 0.5 gives 1 - 0.15 = 0.85 and progress 1 gives 0.7; the finished
      // flag is not read, and values outside 0 to 1 are not clamped.
      target.setScaleX(progress);
      target.setScaleY(progress);
   }
}
