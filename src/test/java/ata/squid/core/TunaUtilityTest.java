/*
 * Checks TunaUtility's text and JSON helpers on fixed inputs: thousands grouping, trimmed
 * decimals, countdown and duration text, and a JSON array turned into a map keyed by one field of
 * each element.
 */
package ata.squid.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class TunaUtilityTest {

	@Test
	public void numbersAreGroupedAndDecimalsCutToThreeDigits() {
		assertEquals("1,234,567", TunaUtility.formatDecimal(1234567));
		// 12.389 comes back as 12.3, so the extra digits are dropped rather than rounded up to
		// 12.4; 0.5 gains no trailing zeros.
		assertEquals("12.3", TunaUtility.formatFloatDecimal(12.389));
		assertEquals("0.5", TunaUtility.formatFloatDecimal(0.5));
	}

	@Test
	public void timerShowsClockUntilItRunsOut() {
		// 90061 seconds is 86400 plus 3661, which gives 1 day, 1 hour, 1 minute and 1 second; at 0
		// the second argument is returned in place of a clock.
		assertEquals("1d 01:01:01", TunaUtility.getTimerRemainingString(90061, ""));
		assertEquals("Done", TunaUtility.getTimerRemainingString(0, "Done"));
		// The same 90061 seconds is spelled out with only its two largest units.
		assertEquals("1 day, 1 hour", TunaUtility.getDurationTimeString(90061));
	}

	@Test
	public void arrayIsKeyedByField() throws Exception {
		JSONArray array = new JSONArray("[{\"name_id\":\"a\",\"max_points\":1},{\"name_id\":\"b\",\"max_points\":2}]");
		assertEquals(2, TunaUtility.JSONArrayToMap(array, "name_id").get("b").getInt("max_points"));
	}
}
