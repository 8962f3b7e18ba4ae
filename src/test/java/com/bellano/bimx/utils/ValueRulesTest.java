/*
 * Checks value rules of BXGuid, BXDateTime and Base64 with plain assertions on literal inputs. The
 * date test changes the JVM-wide default time zone, so it restores the old one whatever the
 * outcome.
 */
package com.bellano.bimx.utils;

import com.bellano.bxengine.utility.BXDateTime;
import com.bellano.bxengine.utility.BXGuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of BXGuid, BXDateTime and Base64 that their callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValueRulesTest {

	@Test
	public void guidParsesEitherCaseWithBracesAndIsEqualByValue() {
		// Upper case without braces here, and lower case with braces on the next line, so that
		// parsing has to ignore both case and braces.
		BXGuid guid = BXGuid.fromString("0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0");
		BXGuid same = BXGuid.fromString("{0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0}");
		assertTrue(guid.IsValid());
		assertTrue(same.isEqual(guid));
		// contains goes through equals, so this checks that equals agrees with isEqual, and the
		// next line checks that hashCode agrees with both.
		assertTrue(Collections.singletonList(same).contains(guid));
		assertEquals(guid.hashCode(), same.hashCode());
		// Whatever the input's case or braces, the text form is upper case with no braces.
		assertEquals("0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0", same.ToString());
		// Only the last hex digit differs, so the comparison has to cover every digit.
		assertFalse(guid.isEqual(BXGuid.fromString("0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F1")));

		// A file name that is no GUID, and the all-zero GUID, are empty and not valid.
		assertTrue(BXGuid.fromString("Tower").IsEmpty());
		assertFalse(BXGuid.fromString("Tower").IsValid());
		assertTrue(BXGuid.fromString("00000000-0000-0000-0000-000000000000").IsEmpty());
		// A null string gives null, not an empty GUID, so callers have to check for null
		// separately.
		assertNull(BXGuid.fromString(null));
	}

	@Test
	public void dateTimeTextSortsByDateAndShowsInLocalTime() {
		TimeZone zone = TimeZone.getDefault();
		// A fixed offset with no daylight saving, so 00:15 UTC is always shown as 02:15.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			BXDateTime earlier = new BXDateTime("2019-12-31 23:30:00");
			BXDateTime later = new BXDateTime("2020-01-01 00:15:00");
			// A plain string comparison puts the earlier time first, so the engine's text sorts by
			// date even across a year boundary.
			assertTrue(earlier.getString().compareTo(later.getString()) < 0);
			// The engine's text is UTC: 00:15 UTC is 02:15 here.
			assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(1577837700000L)),
					later.getLocalizedString());
			assertEquals("--", new BXDateTime("--").getLocalizedString());
		} finally {
			// The default zone is static and shared by every test in the JVM, so it is put back
			// even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void base64RoundTripsAndRefusesTextThatIsNotBase64() {
		// All 256 byte values, so every 6-bit group and both padding lengths are covered: 256
		// bytes make 86 groups, or 344 characters on one line.
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		String oneLine = Base64.encodeToString(data, false);
		String lines = Base64.encodeToString(data, true);
		assertFalse(oneLine.contains("\n"));
		// trim drops any trailing newline, so this only passes if there is a break inside the
		// text.
		assertTrue(lines.trim().contains("\n"));
		assertArrayEquals(data, Base64.decode(oneLine));
		assertArrayEquals(data, Base64.decode(lines));

		// A character outside the alphabet, a length of 5 that is not a multiple of 4, and padding
		// in the middle all give null instead of partly decoded bytes.
		assertNull(Base64.decode("Zm9v!A=="));
		assertNull(Base64.decode("Zm9vY"));
		assertNull(Base64.decode("Zm=9"));
		assertNull(Base64.decode(null));
	}
}
