/*
 * Gives the sign-in and sign-up fragments a shared fade. Subclasses call startEnterAnimation on
 * their root view and supply configureActionbar, which onResume runs each time. startExitAnimation
 * fades the fragment's view out over the same duration, and only then hides the action bar and
 * pops the back stack.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import tv.revolt.android.util.SimpleAnimationListener;

/**
 * Base of the sign-in and sign-up screens, which are added on the back stack over the login pager.
 * They fade in, set up the action bar on each resume, and fade out again, popping themselves off
 * the back stack.
 */
public abstract class AnimatedAuthFragment extends Fragment {

    private static final long ANIMATION_DURATION = 300;

    protected abstract void configureActionbar();

    @Override
    public void onResume() {
        super.onResume();
        configureActionbar();
    }

    protected void startEnterAnimation(ViewGroup root) {
        // Alpha is set to 0 first, so the fade starts from invisible even if the view was already
        // showing.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * LoginActivity's Back relies on this to leave the screen. The action bar that
     * configureActionbar showed is hidden again for the login pager.
     */
    public void startExitAnimation() {
        // getView must not be null here, so this may only be called while the fragment's view
        // exists.
        getView().animate().alpha(0f).setDuration(ANIMATION_DURATION).setListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment can be detached during the 300 ms fade; then nothing is done, since
                // getActivity would be null.
                if (isAdded()) {
                    getActivity().getActionBar().hide();
                    getFragmentManager().popBackStack();
                }
            }
        }).start();
    }
}
