// Stand-in for the better_text SupportMagicTextView: the same text view as MagicTextView, for support-library layouts.
package com.qwerjk.better_text;

import android.content.Context;
import android.util.AttributeSet;

public class SupportMagicTextView extends MagicTextView {
    public SupportMagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
