/*
 * Null-tolerant string helpers: emptiness and blankness tests, UTF-8 decoding of byte collections
 * or arrays that returns null for null, empty or failing input, and a case-insensitive suffix
 * test.
 */
package com.bellano.bimx.utils;

import java.util.Collection;

public final class Strings {
	
	public static boolean isNullOrEmpty (String value) {
		return value == null || value.length () <= 0;
	}
	
	/**
	 * trim removes leading and trailing chars up to U+0020, so " \t" counts as whitespace.
	 */
	public static boolean isNullOrWhitespace (String value) {
		return value == null || value.trim ().length () <= 0;
	}
	
	/**
	 * Each Byte is unboxed into an array sized by size(). A null element throws, which is caught,
	 * logged through XLog.e and returned as null.
	 */
	public static String fromUTF8 (Collection<? extends Byte> collection) {
		if (collection == null) {
			return null;
		}
		
		try {
			int count = collection.size ();
			if (count <= 0) {
				return null;
			}

			byte[] bytes = new byte [count];
			int i = 0;
			for (Byte bb : collection) {
				bytes [i++] = bb.byteValue ();
			}

			return new String (bytes, "UTF-8");
		} catch (Exception e) {
			XLog.e ("Strings.convertUTF8ToString(Collection<? extends Byte> data)", "exception: " + e.toString ());
			return null;
		}
	}

	public static String fromUTF8 (byte[] data) {
		if (data == null) {
			return null;
		}
		
		try {
			if (data.length <= 0) {
				return null;
			}

			return new String (data, "UTF-8");
		} catch (Exception e) {
			XLog.e ("Strings.convertUTF8ToString(byte[] data)", "exception: " + e.toString ());
			return null;
		}
	}

	/**
	 * Both null or both blank counts as a match, while a blank value or match on its own never
	 * matches, so ("abc", " ") is false.
	 */
	public static boolean endsWithIgnoreCase (String value, String match) {
		if (value == null || match == null) {
			return value == null && match == null;
		} else if (isNullOrWhitespace (value) || isNullOrWhitespace (match)) {
			return isNullOrWhitespace (value) && isNullOrWhitespace (match);
		} else if ( match.length () > value.length () ) {
			return false;
		} else {
			// Compares the tail case-insensitively. Example: ("Plan.PDF", ".pdf") checks from
			// offset 8 - 4 = 4 and returns true.
			return value.regionMatches ( true, value.length () - match.length (), match, 0, match.length () );
		}
	}
}
