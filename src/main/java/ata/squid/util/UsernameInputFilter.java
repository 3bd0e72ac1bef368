/*
 * Input filter that strips every character other than ASCII letters, digits and underscore from
 * inserted text, returning null when nothing was removed so the editor keeps the original.
 */
package ata.squid.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the characters a username may hold: ASCII letters, digits and underscores.
 */
public class UsernameInputFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		// Only the inserted range is scanned and dest is never read; typing "a-b" keeps "ab",
		// which then replaces the insert.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				kept.append(c);
			}
		}
		// null keeps the input as it is
		return kept.length() == end - start ? null : kept;
	}
}
