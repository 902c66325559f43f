/*
 * Gives all four Animator.AnimatorListener callbacks no-op bodies, so an anonymous subclass can
 * react to one event, such as onAnimationEnd, and ignore the others.
 */
package tv.revolt.android.util;

import android.animation.Animator;

/**
 * An AnimatorListener with empty bodies, so subclasses override only what they need.
 */
public class SimpleAnimationListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
