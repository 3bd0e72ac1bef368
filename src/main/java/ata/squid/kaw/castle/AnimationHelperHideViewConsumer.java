/*
 * Hides a View by setting it to GONE and resets its alpha to fully opaque.
 */
package ata.squid.kaw.castle;

import android.view.View;

import com.annimon.stream.function.Consumer;

public final class AnimationHelperHideViewConsumer implements Consumer {
   public static final AnimationHelperHideViewConsumer INSTANCE = new AnimationHelperHideViewConsumer();

   @Override
   public final void accept(Object value) {
      View view = (View)value;
      // GONE, so the hidden view stops taking layout space.
      view.setVisibility(View.GONE);
      // Restores alpha after a fade to 0, because the show consumer only sets VISIBLE and would
      // otherwise reveal a view that is still transparent.
      view.setAlpha(1.0F);
   }

   private AnimationHelperHideViewConsumer() {
   }
}
