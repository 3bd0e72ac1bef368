/*
 * A text field that hides the caret and always forces the selection back to the end of the text,
 * so typing can only append or delete at the end while the keyboard still works.
 */
package ata.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Disables the cursor, but not the keyboard.
 */
public class EditTextNoCursor extends EditText {

	public EditTextNoCursor(Context context) {
		super(context);
		this.setCursorVisible(false);
		this.setTextIsSelectable(false);
	}

	public EditTextNoCursor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setCursorVisible(false);
		this.setTextIsSelectable(false);
	}

	public EditTextNoCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setCursorVisible(false);
		this.setTextIsSelectable(false);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EditTextNoCursor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.setCursorVisible(false);
		this.setTextIsSelectable(false);
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Any selection not starting at the end is moved there. Example: with text "abc", a tap at
		// index 1 moves the selection to 3. The nested callback then sees start equal to length,
		// so the recursion stops.
		if(selStart != this.getText().length()) this.setSelection(this.getText().length());
	}
}
