/*
 * Passes every constructor through to MultiAutoCompleteTextView; how the text is cut into tokens
 * is decided by the tokenizer the caller sets with setTokenizer.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * A text entry that completes each token of its text (such as an @-mention) separately.
 */
public class TokenAutoCompleteTextView extends MultiAutoCompleteTextView {
    public TokenAutoCompleteTextView(Context context) {
        super(context);
    }

    public TokenAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
