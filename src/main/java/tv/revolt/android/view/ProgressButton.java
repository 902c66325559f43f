/*
 * A RelativeLayout used as a button that cross-fades between a centred text label and an
 * indeterminate spinner. startProgress disables it, fades the label out and then fades the spinner
 * in. stopProgress re-enables it, fades the spinner out and fades the label back in with new text.
 * If stopProgress arrives before the spinner has finished fading in, the text is stored and the
 * fade back runs from the spinner animation's end listener. The three fields mInProgressAnimating,
 * mShouldStartSuccessAnimation and mPendingSuccessfulText carry that handoff.
 */
package tv.revolt.android.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.revolt.android.R;

public class ProgressButton extends RelativeLayout {

    private TextView mTextViewLabel;
    private ProgressBar mProgressBar;
    /**
     * True from startProgress until the spinner fade-in ends; while it is set, stopProgress defers
     * instead of animating.
     */
    private boolean mInProgressAnimating;
    private boolean mShouldStartSuccessAnimation;
    private String mPendingSuccessfulText;
    /**
     * Value of the progressText attribute, which may be null; the label then falls back to the
     * signup_hint_save string, here and in stopProgress.
     */
    private String mButtonTextInitial;

    private static final String TAG = "ProgressButton";

    public ProgressButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
        // Falls back to the btn_sign_up drawable when no progressBackground attribute is given.
        final int buttonBackgroundResource = ta.getResourceId(R.styleable.ProgressButton_progressBackground, R.drawable.btn_sign_up);
        mButtonTextInitial = ta.getString(R.styleable.ProgressButton_progressText);
        ta.recycle();

        this.setBackgroundResource(buttonBackgroundResource);

        // The label and spinner are built with this layout's own attrs, so attributes set in XML
        // reach them too.
        mTextViewLabel = new TextView(context, attrs);
        mTextViewLabel.setText(TextUtils.isEmpty(mButtonTextInitial) ? context.getString(R.string.signup_hint_save) : mButtonTextInitial);

        if (!this.isInEditMode()) {
            FontHelper.setTypeface(this.getContext(), FontHelper.getTypeFaceIntForFont(context, "fonts/Gibson-SemiBold.otf"), mTextViewLabel);
            // The text appearance can carry its own colour, so white is applied after it.
            mTextViewLabel.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            mTextViewLabel.setTextColor(Color.WHITE);
        }

        mTextViewLabel.setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(context, attrs);
        mProgressBar.setId(12312312);
        mProgressBar.setIndeterminate(true);
        // The spinner starts fully transparent, so only the label shows until startProgress runs.
        mProgressBar.setAlpha(0.0f);
        LayoutParams layoutParamsTextView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParamsTextView.addRule(RelativeLayout.CENTER_IN_PARENT);

        LayoutParams layoutParamsProgressBar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The label is added after the spinner, so it is drawn on top.
        this.addView(mProgressBar, layoutParamsProgressBar);
        this.addView(mTextViewLabel, layoutParamsTextView);
    }

    //region Public API

    public void startProgress() {
        this.setEnabled(false);
        mInProgressAnimating = true;
        // ViewPropertyAnimator keeps a view's last start delay, and startSuccessAnimation leaves
        // the label at 500 ms, so the delay is reset to 0 here. The spinner waits 500 ms, and its
        // end listener fires about 1000 ms after this call.
        mTextViewLabel.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setStartDelay(0)
                .start();
        mProgressBar.animate()
                .alpha(1.0f)
                .setDuration(500)
                .setStartDelay(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mInProgressAnimating = false;
                        if (mShouldStartSuccessAnimation) {
                            mShouldStartSuccessAnimation = false;
                            startSuccessAnimation(mPendingSuccessfulText);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Shows successfulText and ends the progress state. If the spinner fade-in is still running,
     * the text is kept for the end listener.
     */
    public void stopProgress(String successfulText) {
        if (TextUtils.isEmpty(successfulText)) {
            // An empty text restores the initial label, or the default hint when there is none.
            successfulText = TextUtils.isEmpty(mButtonTextInitial) ? getContext().getString(R.string.signup_hint_save) : mButtonTextInitial;
        }
        this.setEnabled(true);
        if (!mInProgressAnimating) {
            startSuccessAnimation(successfulText);
        } else {
            mShouldStartSuccessAnimation = true;
            mPendingSuccessfulText = successfulText;
        }
    }

    /**
     * Also overwrites the pending text, so a deferred stopProgress will show this text instead of
     * its own.
     */
    public void setText(String text) {
        mPendingSuccessfulText = text;
        mTextViewLabel.setText(mPendingSuccessfulText);
    }

    //endregion

    //region Private Methods

    private void startSuccessAnimation(String successfulText) {
        // The text is changed while the label is still transparent, before it fades back in 500 ms
        // later.
        mTextViewLabel.setText(successfulText);
        mProgressBar.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setStartDelay(0)
                .start();
        mTextViewLabel.animate()
                .alpha(1.0f)
                .setDuration(500)
                .setStartDelay(500)
                .start();
    }

    //endregion
}
