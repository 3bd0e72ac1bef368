/*
 * Robolectric tests that call ActivityUtils.tr with a string resource and arguments. They then
 * check both the plain text and the spans on the returned Spanned. The checks show that tags in
 * the resource become spans and that formatted arguments stay inside them.
 */
package ata.common;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

/** Strings through ActivityUtils.tr: MessageFormat arguments and [colour]/[b] tags from the resources. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTrTest {
	@Test
	public void argumentInColourTagRendersInThatColour() {
		// The cast holds only because tr returns a Spanned for tagged strings; the test depends on
		// that.
		Spanned text = (Spanned) ActivityUtils.tr(R.string.attack_war_tax, 120);
		assertEquals("War tax: 120", text.toString());
		ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, colours.length);
		// The expected colour is read from the app's own red resource, so a change to that colour
		// keeps the test passing.
		assertEquals(SquidApplication.sharedApplication.getResources().getColor(R.color.red, null), colours[0].getForegroundColor());
		// The span covers exactly the formatted argument "120" and none of the surrounding text.
		assertEquals("120", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
	}

	@Test
	public void boldArgumentAndColouredWordInOneString() {
		// A single string yields both a bold span and a colour span, so tags of different kinds
		// can appear in one resource.
		Spanned text = (Spanned) ActivityUtils.tr(R.string.notice_attacked_fail, "Brienne");
		assertEquals("Brienne attacked you and lost.", text.toString());
		assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
		assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
	}
}
