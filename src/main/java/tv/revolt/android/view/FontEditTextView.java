package tv.revolt.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that applies the custom font given in its XML attributes.
 */
public class FontEditTextView extends EditText {

    /**
     * Only the XML constructor exists. The font index comes from the FontTextView styleable.
     */
    public FontEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setTypeface(context, attrs, this);
    }
    
}
