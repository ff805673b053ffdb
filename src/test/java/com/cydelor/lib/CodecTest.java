/*
 * Checks Base64Codec against the JDK encoder, AesCipher against a fixed ciphertext and against bad
 * keys and input, and TimestampFormatter output under two default time zones.
 */
package com.cydelor.lib;

import static org.junit.Assert.*;

import com.cydelor.lib.crypto.AesCipher;
import java.util.Base64;
import java.util.Random;
import java.util.TimeZone;
import org.junit.Test;

public class CodecTest {
	@Test
	public void base64MatchesJdkForEveryPaddingAndLength() {
		Random random = new Random(7);
		// Lengths 0 to 69 cover every remainder of length mod 3, so encodings with no padding, "="
		// and "==" are all compared.
		for (int length = 0; length < 70; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			String expected = Base64.getEncoder().encodeToString(data);
			assertEquals(expected, Base64Codec.encode(data, false));
			assertArrayEquals(data, Base64Codec.decode(expected));
		}
		assertArrayEquals("abcdef".getBytes(), Base64Codec.decode("YWJj\r\nZGVm"));
		// Line breaks and characters outside the Base64 alphabet are expected to be skipped, while
		// a wrongly padded final group makes decode return null.
		assertArrayEquals("abcdef".getBytes(), Base64Codec.decode("YWJj\u2003ZGVm\u00e9"));
		assertNull(Base64Codec.decode("YWJj\nZA="));
	}

	@Test
	public void aesMatchesKnownCipherTextAndRejectsWrongInput() {
		AesCipher aes = new AesCipher();
		String key = "0123456789abcdef", text = "Grüße, 世界!";
		String sealed = aes.encrypt(text, key);
		// The same key and text must always give this exact ciphertext, so encryption has no
		// random component.
		assertEquals("fHEj8TdsH3HvXbOHIeFGRhQ2OS0Qa5ODPszjMDsO+nk=", sealed);
		assertEquals(text, aes.decrypt(sealed, key));
		assertNull(aes.decrypt(sealed, "fedcba9876543210"));
		assertNull(aes.decrypt("abc", key));
		assertEquals("", aes.decrypt(aes.encrypt("", key), key));
		// A key that is not the expected length must be rejected with IllegalArgumentException
		// instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> aes.encrypt(text, "short key"));
	}

	@Test
	public void timestampPadsFieldsInDefaultZone() {
		// The default zone is JVM-wide state, so it is restored in finally for later tests.
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			TimestampFormatter utc = new TimestampFormatter();
			// 1709251199999 is the last millisecond of 2024-02-29 in UTC; the expected text drops
			// the milliseconds.
			utc.setMillis(1709251199999L);
			assertEquals("2024-02-29 23:59:59", utc.format());
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			TimestampFormatter india = new TimestampFormatter();
			// 3723000 ms is 01:02:03 UTC, and Kolkata's +05:30 offset gives 06:32:03, with every
			// field zero-padded.
			india.setMillis(3723000L);
			assertEquals("1970-01-01 06:32:03", india.format());
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
