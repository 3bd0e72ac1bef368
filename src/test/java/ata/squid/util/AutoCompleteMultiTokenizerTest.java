/*
 * Checks where AutoCompleteMultiTokenizer puts token starts and ends for '@' and '#' triggers and
 * for a whole-text prefix.
 */
package ata.squid.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoCompleteMultiTokenizerTest {
	private final AutoCompleteMultiTokenizer tokenizer = new AutoCompleteMultiTokenizer(Arrays.asList('@', '#'));

	@Test
	public void mentionAfterSpaceStartsAtTrigger() {
		String text = "hello @bob";
		// In "hello @bob" the '@' is at index 6, so the token starts there and ends at the text's
		// end, 10.
		assertEquals(6, tokenizer.findTokenStart(text, text.length()));
		assertEquals(text.length(), tokenizer.findTokenEnd(text, 7));
	}

	@Test
	public void doubledTriggerOrWordCursorIsNoToken() {
		// With no token the start comes back one past the cursor: 4 gives 5, 1 gives 2, 3 gives 4.
		assertEquals(5, tokenizer.findTokenStart("a ##b", 4));
		assertEquals(2, tokenizer.findTokenStart("@bob", 1));
		assertEquals(4, tokenizer.findTokenStart("bob ", 3));
	}

	@Test
	public void prefixMakesWholeTextOneToken() {
		AutoCompleteMultiTokenizer prefixed = new AutoCompleteMultiTokenizer(Arrays.asList('@'), Arrays.asList("/w "));
		// Text beginning with the "/w " prefix makes the whole text one token starting at 0.
		assertEquals(0, prefixed.findTokenStart("/w bob", 6));
	}
}
