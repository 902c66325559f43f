/*
 * Applies one of the bundled typefaces to text views. The typeface is chosen either by the
 * customFont XML attribute, which is an index into FONTS, or by matching an asset path.
 */
package tv.revolt.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.revolt.android.R;

public class FontHelper {

    /**
     * Maps the font attribute value to the font asset path.
     */
    public static final String[] FONTS = { "fonts/Gibson-Regular.otf",
            "fonts/Gibson-BoldItalic.otf", "fonts/Gibson-Light.otf",
            "fonts/Gibson-SemiBold.otf" };
    
    public static void setTypeface(Context context, AttributeSet attrs, TextView view) {
        
        // Skipped in the layout editor preview.
        if (!view.isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
            // A missing attribute defaults to 0, the first face; values outside 0–3 throw
            // ArrayIndexOutOfBoundsException in setTypeface().
            int intToFont = a.getInt(R.styleable.FontTextView_customFont, 0);
            
            setTypeface(context, intToFont, view);
            
            a.recycle();
        }
    }

    public static void setTypeface(Context context, int font, TextView view) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), FONTS[font]);
        view.setTypeface(tf);
    }
    
    public static Typeface getTypeFaceForFont(Context context, String font) {
        
        Typeface tf = Typeface.createFromAsset(context.getAssets(), FONTS[getTypeFaceIntForFont(context, font)]);
        
        return tf;
    }

    /**
     * Matches the full asset path, so FONTS[2]'s path gives 2; anything unmatched falls back to 0.
     */
    public static int getTypeFaceIntForFont(Context context, String font) {
        
        for (int i = 0; i < FontHelper.FONTS.length; i++) {
            
            if (FontHelper.FONTS[i].equals(font)) {
                return i;
            }
        }
        
        return 0;
    }
}
