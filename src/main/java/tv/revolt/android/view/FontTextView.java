/*
 * Applies its font once in the constructor through FontHelper. The setText override, which
 * TextView's other setText overloads end up calling, cuts every text to mTextLimit characters.
 */
package tv.revolt.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with the custom font of its XML attributes that can cut its text to a limit.
 */
public class FontTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    /**
     * Zero or less leaves the text whole.
     */
    private int mTextLimit;

    private boolean mShouldEllipsize;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setTypeface(context, attrs, this);
    }

    /**
     * Applies to text set from now on.
     */
    public void setTextLimit(int maxChars) {
        mTextLimit = maxChars;
    }

    /**
     * Whether text cut to the limit ends with an ellipsis.
     */
    public void setShouldEllipsize(boolean shouldEllipsize) {
        mShouldEllipsize = shouldEllipsize;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Cuts only text longer than the limit, and the ellipsis is added after the cut. For
        // example, a limit of 5 with ellipsis turns "Festival" into "Festi…", six characters.
        if (mTextLimit > 0 && text != null && text.length() > mTextLimit) {
            text = text.subSequence(0, mTextLimit) + (mShouldEllipsize ? ELLIPSIS : "");
        }
        super.setText(text, type);
    }
}
