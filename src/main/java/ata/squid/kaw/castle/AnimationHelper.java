/*
 * Builds alpha animations that fade a group of views together and set their visibility to match.
 * fadeIn and fadeOut only choose the direction for fade. fade merges any extra views that are
 * already VISIBLE into the caller's set and plays one alpha animator per view, 0 to 1 or 1 to 0,
 * inside a single AnimatorSet with no ordering between them. It then attaches two visibility
 * actions: for a fade-in the first one marks every view VISIBLE, and for a fade-out the second one
 * marks every view GONE.
 */
package ata.squid.kaw.castle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.annimon.stream.Stream;

import java.util.Set;

class AnimationHelper {
  private AnimationHelper() {
  }

  private static Animator fade(boolean in, Set<View> viewsToFade, View... visibleByDefaultViews) {
    if (visibleByDefaultViews.length > 0) {
      // Adds into viewsToFade itself, so the caller's set is changed; extra views that are not
      // VISIBLE are skipped.
      Stream.of(visibleByDefaultViews).filter(view -> view.getVisibility() == View.VISIBLE).collect(() -> viewsToFade, Set::add);
    }
    final Animator animator = Stream.of(viewsToFade)
        .map(view -> in ? ObjectAnimator.ofFloat(view, "alpha", 0, 1) : ObjectAnimator.ofFloat(view, "alpha", 1, 0))
        .collect(AnimatorSet::new, AnimatorSet::play);
    animator.addListener(new SimpleAnimatorListener(
        () -> {
          if (in) {
            for (View view : viewsToFade) {
              view.setVisibility(View.VISIBLE);
            }
          }
        },
        () -> {
          if (!in) {
            for (View view : viewsToFade) {
              view.setVisibility(View.GONE);
            }
          }
        }
    ));
    return animator;
  }

  static Animator fadeIn(Set<View> viewsToFade, View... visibleByDefaultViews) {
    return fade(true, viewsToFade, visibleByDefaultViews);
  }

  static Animator fadeOut(Set<View> viewsToFade, View... visibleByDefaultViews) {
    return fade(false, viewsToFade, visibleByDefaultViews);
  }
}
