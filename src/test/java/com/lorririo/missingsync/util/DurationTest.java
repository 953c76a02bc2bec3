/*
 * Checks that Duration.parse turns RFC 5545 durations and the model's seconds form into
 * milliseconds, and throws DateException on text that is not a duration.
 */
package com.lorririo.missingsync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The durations of events without an end time: RFC 5545 forms and the event model's own "P<n>S".
 */
public class DurationTest {
	private static long millis(String duration) throws DateException {
		Duration d = new Duration();
		d.parse(duration);
		return d.getMillis();
	}

	@Test
	public void readsTheCalendarFormsAndTheModelsSeconds() throws DateException {
		// One day plus two hours is 26 hours, so 93600000 ms.
		assertEquals((24 + 2) * 3600000L, millis("P1DT2H"));
		assertEquals(-15 * 60000L, millis("-PT15M"));
		assertEquals(14 * 24 * 3600000L, millis("P2W"));
		assertEquals(3600000L, millis("P3600S"));
		// 3600 + 120 + 3 = 3723 s, so 3723000 ms.
		assertEquals(3723000L, millis("+PT1H2M3S"));
	}

	@Test
	public void refusesWhatIsNoDuration() {
		for (String bad : new String[] { null, "", "1D", "PT5", "PTH", "P1X" }) {
			try {
				millis(bad);
				// Reached only if parsing did not throw; the message names the string that got
				// through.
				fail(bad);
			} catch (DateException e) {
				// expected
			}
		}
	}
}
