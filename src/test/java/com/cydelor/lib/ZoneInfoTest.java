/*
 * Builds ZoneInfo for "EST5EDT" through its non-public String constructor, then checks its raw
 * offset, ID and daylight flag, and its offsets before any transition and around the 2024 spring
 * change.
 */
package com.cydelor.lib;

import static java.util.Calendar.*;
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZoneInfoTest {
	private static final int HOUR = 3600000;
	private static ZoneInfo zone;

	@BeforeClass
	public static void load() throws Exception {
		// The constructor is not accessible, so it is opened by reflection.
		Constructor<ZoneInfo> constructor = ZoneInfo.class.getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		zone = constructor.newInstance("EST5EDT");
	}

	@Test
	public void standardTypeAndOffsetsOutsideTransitions() {
		assertEquals(-5 * HOUR, zone.getRawOffset());
		// The ID is expected to be "EST", not the name passed in.
		assertEquals("EST", zone.getID());
		assertTrue(zone.useDaylightTime());
		// -2000000000000 ms falls in 1906, before daylight time, so standard time applies.
		assertFalse(zone.inDaylightTime(new Date(-2000000000000L)));
		// A BC-era date is expected to get the standard -5 h offset even in July.
		assertEquals(-5 * HOUR, zone.getOffset(GregorianCalendar.BC, 2024, JULY, 15, MONDAY, 0));
		assertEquals(-4 * HOUR, zone.getOffset(GregorianCalendar.AD, 1944, JULY, 1, SATURDAY, 0));
	}

	@Test
	public void offsetsSwitchAtSpringTransitionForOddAndEvenSeconds() {
		for (int second = -1; second <= 0; second++) {
			// 1710054000000 is 2024-03-10 07:00 UTC, which is 02:00 local standard time; second -1
			// is the last standard instant and second 0 the first daylight one.
			long instant = 1710054000000L + second * 1000L;
			int expected = second < 0 ? -5 * HOUR : -4 * HOUR;
			assertEquals(second == 0, zone.inDaylightTime(new Date(instant)));
			GregorianCalendar calendar = new GregorianCalendar(zone);
			calendar.setTimeInMillis(instant);
			assertEquals(expected, calendar.get(ZONE_OFFSET) + calendar.get(DST_OFFSET));
			// 7200000 ms into the day is 02:00, so the day-field form of getOffset must switch at
			// the same instant as the Date and calendar forms.
			assertEquals(expected, zone.getOffset(GregorianCalendar.AD, 2024, MARCH, 10, SUNDAY, 7200000 + second * 1000));
		}
	}
}
