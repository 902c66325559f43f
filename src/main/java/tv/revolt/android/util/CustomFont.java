/*
 * Span that draws and measures text in a typeface loaded from the app's assets. Setting the
 * typeface in both measure and draw state keeps the laid-out width in step with the glyphs
 * actually drawn.
 */
package tv.revolt.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomFont extends MetricAffectingSpan {

    private Typeface mFont;

    /**
     * The typeface is read from assets on each construction. The application context is used so
     * the span holds no reference to a shorter-lived context.
     */
    public CustomFont(Context ctx) {
        mFont = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "fonts/Gibson-Regular.otf");
    }

    @Override
    public MetricAffectingSpan getUnderlying() {
        return super.getUnderlying();
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mFont);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mFont);
    }
}
