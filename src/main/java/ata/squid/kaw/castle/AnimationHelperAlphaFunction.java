/*
 * Maps each View to an ObjectAnimator on its alpha, ending at 1 when visible is true and at 0
 * otherwise; with a single value, the animation starts from the view's current alpha.
 */
package ata.squid.kaw.castle;

import android.animation.ObjectAnimator;
import android.view.View;

import com.annimon.stream.function.Function;

public final class AnimationHelperAlphaFunction implements Function {
   public final boolean visible;

   @Override
   public final Object apply(Object view) {
      return ObjectAnimator.ofFloat((View)view, "alpha", new float[]{this.visible ? 1.0F : 0.0F});
   }

   public AnimationHelperAlphaFunction(boolean visible) {
      this.visible = visible;
   }
}
