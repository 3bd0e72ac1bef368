/*
 * An auto-complete field whose suggestion filter always receives an empty string instead of the
 * typed text, and which can draw a colored rectangular stroke inside its visible area.
 */
package ata.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

	private int borderColor = Color.GREEN;
	private Paint borderPaint;
	private boolean haveBorder = false;
	private Rect borderRect;
	public CustomAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAutoCompleteTextView(Context context) {
		super(context);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The typed text is replaced, so the adapter's filter always receives an empty string no
		// matter what the user enters.
		String filterText = "";
		super.performFiltering(filterText, keyCode);
	}

	/**
	 * Draws an optional border inside the visible text area.
	 */
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if(haveBorder) {
			// The rectangle is computed only on the first bordered draw and then cached, so later
			// size or padding changes do not move the border.
			if(borderRect == null) {
				borderRect = new Rect();
				getLocalVisibleRect(borderRect);
				// Insets the rectangle 2 pixels on each side. The top moves down by the gap
				// between total and extended top padding, and the bottom moves up by the matching
				// bottom gap plus 3 pixels.
				borderRect.set(borderRect.left+2, borderRect.top+getTotalPaddingTop() - getExtendedPaddingTop(), 
						borderRect.right-2, borderRect.bottom-(getTotalPaddingBottom() - getExtendedPaddingBottom() + 3));
			}
			if(borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(4.f);
			}
			// Color is applied on every draw, so setBorderColor shows on the next redraw without
			// rebuilding the paint.
			borderPaint.setColor(borderColor);
			c.drawRect(borderRect, borderPaint);
		}
	}
	
	public void setBorder(boolean b) {
		haveBorder = b;
		invalidate();
	}
	
	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}
}
