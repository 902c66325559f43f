/*
 * A TextView whose typeface FontHelper sets from the attributes it was inflated with.
 */
package tv.revolt.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SimpleFontTextView extends TextView {

    public SimpleFontTextView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        FontHelper.setTypeface(context, attrs, this);
    }
}
