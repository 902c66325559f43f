/*
 * Callers get the one implementation from getInstance, call setup once to hear of changes the
 * system makes, then call hide, show or toggle. The base class keeps the last reported state in
 * mVisible and passes each real change to the listener. The subclass turns the FLAG_ bits into
 * View system UI flags and mirrors them on the window's fullscreen flag. hide and show report
 * their new state at once, and the system callback reports again when the bars change on their
 * own.
 */
package tv.revolt.android.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system UI (status bar, navigation bar) for a full-screen view, and reports
 * each change to an {@link OnVisibilityChangeListener}.
 */
public abstract class SystemUiHider {

    /**
     * Hides the status bar too.
     */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Hides the navigation bar too; implies {@link #FLAG_FULLSCREEN}.
     */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    protected final Activity mActivity;
    protected final View mAnchorView;
    protected final int mFlags;

    private OnVisibilityChangeListener mOnVisibilityChangeListener;
    /**
     * Starts true, so the first hide() reports a change and a first show() reports nothing.
     */
    private boolean mVisible = true;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiVisibilityHider(activity, anchorView, flags);
    }

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public abstract void setup();

    public abstract void hide();

    public abstract void show();

    /**
     * Decides by the last reported state, not by the flags now set on the view.
     */
    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * A null listener stops the reports.
     */
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    /**
     * Reports a change once, whether it comes from hide()/show() or from the system.
     */
    protected void onVisibilityChanged(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;
            if (mOnVisibilityChangeListener != null) {
                mOnVisibilityChangeListener.onVisibilityChange(visible);
            }
        }
    }

    public interface OnVisibilityChangeListener {
        public void onVisibilityChange(boolean visible);
    }

    /**
     * Works through View.setSystemUiVisibility; the window's fullscreen flag covers the status bar.
     */
    private static class SystemUiVisibilityHider extends SystemUiHider {

        private final int mHideFlags;

        /**
         * The flag whose clearing by the system means the bars came back.
         */
        private final int mTestFlag;

        SystemUiVisibilityHider(Activity activity, View anchorView, int flags) {
            super(activity, anchorView, flags);
            // LOW_PROFILE is always set, and it is the test flag when neither FLAG_ bit is given.
            int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            int testFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if ((flags & FLAG_FULLSCREEN) != 0) {
                hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                testFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            // Requires both bits, because FLAG_HIDE_NAVIGATION contains FLAG_FULLSCREEN. When both
            // are set, the test flag becomes HIDE_NAVIGATION, which the system clears on user
            // interaction.
            if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
                hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                testFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            mHideFlags = hideFlags;
            mTestFlag = testFlag;
        }

        @Override
        public void setup() {
            mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Counts as visible once the system has cleared the test flag, whatever other
                    // bits are still set.
                    boolean visible = (visibility & mTestFlag) == 0;
                    // Keeps the window flag in step with changes the system makes, before the
                    // listener hears of them.
                    setWindowFullscreen(!visible);
                    onVisibilityChanged(visible);
                }
            });
        }

        @Override
        public void hide() {
            mAnchorView.setSystemUiVisibility(mHideFlags);
            setWindowFullscreen(true);
            // Reported without waiting for the system callback. When that callback later brings
            // the same state, onVisibilityChanged drops it.
            onVisibilityChanged(false);
        }

        @Override
        public void show() {
            mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            setWindowFullscreen(false);
            onVisibilityChanged(true);
        }

        private void setWindowFullscreen(boolean fullscreen) {
            // Touches the window only when FLAG_FULLSCREEN was asked for. The mask limits setFlags
            // to that one bit.
            if ((mFlags & FLAG_FULLSCREEN) != 0) {
                mActivity.getWindow().setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
