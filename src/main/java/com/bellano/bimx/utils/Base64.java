/*
 * Wraps android.util.Base64 for encoding. Before decoding it checks the text against the alphabet
 * and the length, so malformed input gives null rather than partly decoded bytes.
 */
package com.bellano.bimx.utils;

import java.util.regex.Pattern;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) on top of android.util.Base64, with a decode
 * that refuses text that is not Base64 instead of skipping the bad characters.
 */
public final class Base64 {

	/**
	 * Letters, digits, '+' and '/', then at most two '=' at the very end; an '=' anywhere earlier
	 * fails the match.
	 */
	private static final Pattern BASE64_PATTERN = Pattern.compile ("[A-Za-z0-9+/]*={0,2}");

	/**
	 * lineSep breaks the text into lines of 76 characters; without it the text is one line.
	 */
	public static String encodeToString (byte[] data, boolean lineSep) {
		return android.util.Base64.encodeToString (data, lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and other white space are ignored. Returns null for null text and for text that
	 * is not Base64: a character outside the alphabet, misplaced padding, or a length (without
	 * white space) that is not a multiple of 4.
	 */
	public static byte[] decode (String text) {
		if (text == null) {
			return null;
		}

		// White space is stripped before the length check, so text wrapped in 76-character lines
		// still has a length divisible by 4.
		String base64 = text.replaceAll ("\\s", "");
		if (base64.length () % 4 != 0 || !BASE64_PATTERN.matcher (base64).matches ()) {
			return null;
		}

		try {
			return android.util.Base64.decode (base64, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
