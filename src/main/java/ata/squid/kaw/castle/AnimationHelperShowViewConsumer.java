/*
 * Sets a View to VISIBLE and leaves its alpha untouched; the hide consumer resets alpha to 1 when
 * it hides a view.
 */
package ata.squid.kaw.castle;

import android.view.View;

import com.annimon.stream.function.Consumer;

/**
 * Shared consumer that makes a view visible.
 */
public final class AnimationHelperShowViewConsumer implements Consumer {
   /**
    * The consumer holds no state, so this one instance serves every call.
    */
   public static final AnimationHelperShowViewConsumer INSTANCE = new AnimationHelperShowViewConsumer();

   @Override
   public final void accept(Object view) {
      ((View)view).setVisibility(View.VISIBLE);
   }

   private AnimationHelperShowViewConsumer() {
   }
}
