/*
 * A token auto-complete text view that reads a font name from the MagicTextView styled attributes
 * and applies a typeface loaded from the app's assets. Typefaces sit in a static map of this
 * class, so each font loads once per process for all its instances.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ata.common.TokenAutoCompleteTextView;
import ata.squid.common.R;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Token auto-complete text view that can load its font from the font attribute, caching each typeface.
 * 
 */
public class SquidTokenAutoCompleteTextView extends TokenAutoCompleteTextView {
    /**
     * Separate from the SquidEditText cache, so the same font may be loaded once for each class.
     */
    static ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();

    /**
     * Skips init, so views built with this constructor keep the default font.
     */
    public SquidTokenAutoCompleteTextView(Context context) {
        super(context);
    }
    
    /**
     * The constructors that take attributes call this, so the font is applied on inflation.
     */
    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView, 0, 0);
            try {
                // Index 15 of the MagicTextView styleable holds the font name.
                String customTypefaceName = typedArray.getString(15);
                if (customTypefaceName != null && !isInEditMode()) {
                    if (!typefaces.containsKey(customTypefaceName)) {
                        // A name such as "regular" becomes the asset path "fonts/regular.ttf".
                        typefaces.put(customTypefaceName, Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s.ttf", customTypefaceName)));
                    }
                    setTypeface(typefaces.get(customTypefaceName));
                }
            } finally {
                // Runs even if loading the font throws.
                typedArray.recycle();
            }
        }
    }

    public SquidTokenAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SquidTokenAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

}
