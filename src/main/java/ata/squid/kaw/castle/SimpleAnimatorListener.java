/*
 * Adapts Animator callbacks to two optional actions, running the start action when the animation
 * starts and the end action when it ends; a null action is skipped, and cancel and repeat events
 * do nothing.
 */
package ata.squid.kaw.castle;

import android.animation.Animator;

class SimpleAnimatorListener implements Animator.AnimatorListener {
  private final Action onStart, onEnd;

  SimpleAnimatorListener(Action start, Action end ) {
    onStart = start;
    onEnd = end;
  }

  private void fire(Action action) {
    if (action != null) {
      action.fire();
    }
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    fire(onEnd);
  }

  @Override
  public void onAnimationStart(Animator animation) {
    fire(onStart);
  }

  @Override
  public void onAnimationCancel(Animator animation) {}

  @Override
  public void onAnimationRepeat(Animator animation) {}

  interface Action {
    void fire();
  }

}
