package tv.revolt.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that applies the custom font given in its XML attributes.
 */
public class FontButton extends Button {
    
    /**
     * Only the XML constructor exists. The font index comes from the FontTextView styleable.
     */
    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setTypeface(context, attrs, this);
    }
}
