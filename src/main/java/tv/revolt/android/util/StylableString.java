/*
 * Each setter adds a span from 0 to length() and returns this, so calls chain.
 * SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either end, and every
 * call adds one more span.
 */
package tv.revolt.android.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * A SpannableString with fluent setters, each styling the whole text.
 */
public class StylableString extends SpannableString {

    public StylableString(String text) {
        super(text);
    }

    public StylableString setTypeFace(CustomTypefaceSpan span) {
        setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StylableString setForegroundColor(int color) {
        setSpan(new ForegroundColorSpan(color), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
