package ata.squid.util;

import android.widget.MultiAutoCompleteTextView;

import java.util.List;

public class AutoCompleteMultiTokenizer implements MultiAutoCompleteTextView.Tokenizer {
	protected List<Character> tokens;
	protected List<String> prefixes;

	public AutoCompleteMultiTokenizer(List<Character> tokens) {
		this.tokens = tokens;
	}
	
	public AutoCompleteMultiTokenizer(List<Character> tokens, List<String> prefixes) {
		this(tokens);		
		this.prefixes = prefixes;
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
		
		if (prefixes != null){
			for (String prefix : prefixes) {
				if (text.toString().startsWith(prefix))
					return 0;
			}
		}
				
		
		// Returning cursor + 1 means no token was found at the cursor.
		if ( this.tokens == null )				
			return cursor + 1;

		int i = cursor;

		// A non-space character at the cursor means the cursor is inside a word, not at its end.
		if (i < text.length() && !Character.isWhitespace(text.charAt(i)) ){
			return cursor + 1;
		}

		// Walks back until the character just before i is one of the trigger characters or whitespace.
		while( i > 0 && this.tokens.contains(text.charAt(i-1)) == false && !Character.isWhitespace(text.charAt(i-1))	){									
			i--;			
		}

		
		if ( i == 0 || this.tokens.contains(text.charAt(i-1)) == false )  {
			return cursor + 1;
		}
		
		i--;
		
		//A token only counts when it starts the text or follows whitespace, so "##" is not a valid hashtag.
		if ( i > 0 && !Character.isWhitespace(text.charAt(i)) && 
						!Character.isWhitespace(text.charAt(i - 1))){							
			return cursor + 1;
		}

		

		// Returns the index of the trigger character itself, so the trigger is included in the
		// token.
		return i;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		return text + " ";
	}

}
