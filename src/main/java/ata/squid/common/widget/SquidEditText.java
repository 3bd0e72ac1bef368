/*
 * An EditText that reads a font name from the MagicTextView styled attributes and applies the
 * matching typeface from the app's assets. Typefaces are cached in a static map shared by all
 * instances, so each font file is loaded once per process.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ata.squid.common.R;

import java.util.concurrent.ConcurrentHashMap;

/**
 * EditText that loads its font from the font attribute, caching each typeface.
 * 
 */
public class SquidEditText extends EditText {
    /**
     * Keyed by font name, shared by every instance; entries are never removed.
     */
    static ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();
    
    /**
     * This constructor does not call init, so no custom font is applied.
     */
    public SquidEditText(Context context) {
        super(context);
    }
    
    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView, 0, 0);
            try {
                // Index 15 of the MagicTextView styleable holds the font name; null when not set.
                String customTypefaceName = typedArray.getString(15);
                // isInEditMode is true in the layout editor, where asset fonts are skipped.
                if (customTypefaceName != null && !isInEditMode()) {
                    if (!typefaces.containsKey(customTypefaceName)) {
                        // The name maps to an asset path; a name of "bold" loads "fonts/bold.ttf".
                        typefaces.put(customTypefaceName, Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s.ttf", customTypefaceName)));
                    }
                    setTypeface(typefaces.get(customTypefaceName));
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if font loading throws.
                typedArray.recycle();
            }
        }
    }
    
    public SquidEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    
    public SquidEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
}
