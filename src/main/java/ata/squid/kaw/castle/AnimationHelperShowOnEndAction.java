/*
 * When fired, and only when visible is true, runs AnimationHelperShowViewConsumer over every view
 * in the held set; when visible is false, firing does nothing.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.Stream;

import java.util.Set;

public final class AnimationHelperShowOnEndAction implements SimpleAnimatorListener.Action {
   public final boolean visible;
   public final Set views;

   @Override
   public final void fire() {
      if (this.visible) {
         Stream.of(this.views).forEach(AnimationHelperShowViewConsumer.INSTANCE);
      }
   }

   public AnimationHelperShowOnEndAction(boolean visible, Set views) {
      this.visible = visible;
      this.views = views;
   }
}
