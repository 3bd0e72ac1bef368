/*
 * MultiAutoCompleteTextView tokenizer for words that start after a trigger character ('@' by
 * default) and end at whitespace. findTokenStart returns cursor + 1 when there is no such token.
 */
package ata.squid.util;

import android.widget.MultiAutoCompleteTextView;

public class AutoCompleteTokenizer implements MultiAutoCompleteTextView.Tokenizer {
	private char token;

	public AutoCompleteTokenizer() {
		this('@');
	}

	public AutoCompleteTokenizer(char token) {
		this.token = token;
	}
	
	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		while (i < len) {
			if (Character.isWhitespace(text.charAt(i)))
				return i;
			i++;
		}
		return len;
	}

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		if (cursor < text.length() && !Character.isWhitespace(text.charAt(cursor)))
			return cursor + 1;

		int i = cursor;
		while (i > 0 && text.charAt(i - 1) != token) {
			if (Character.isWhitespace(text.charAt(i - 1)))
				return cursor + 1;

			i--;
		}
		// Skips repeated triggers. For example, in "hi @bob" with the cursor at 7, the walk stops
		// at 4 and the token starts there.
		while (i < cursor && text.charAt(i) == token)
			i++;

		if (i == 0)
			return cursor + 1;

		// The trigger must begin the text or follow whitespace, so "a@b" yields no token.
		if (i > 1 && token != ' ' && !Character.isWhitespace(text.charAt(i - 2)))
			return cursor + 1;

		return i;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		return text + " ";
	}

}
