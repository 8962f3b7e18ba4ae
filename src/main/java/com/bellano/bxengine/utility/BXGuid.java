/*
 * Normalises GUID text into one upper-case form, so that equality, hashing and the validity checks
 * are plain string operations. Text that fails the pattern is kept as an empty string rather than
 * rejected.
 */
package com.bellano.bxengine.utility;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Globally unique ID of an engine object, held as its text in upper case, e.g.
 * "0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0". The native library creates and reads it through
 * mGuidString. Serializable, so it can travel in bundles; equal by value.
 */
public class BXGuid implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only upper-case hex in groups of 8-4-4-4-12 matches; fromString upper-cases first, so
	 * lower-case input still passes.
	 */
	private static final Pattern GUID_PATTERN = Pattern.compile("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");
	private static final String NULL_GUID = "00000000-0000-0000-0000-000000000000";

	private String mGuidString;

	private BXGuid(String guidString)
	{
		mGuidString = guidString;
	}

	/**
	 * Parses a GUID in either case, with or without braces. Returns null only for null text; any
	 * other text that is no GUID gives an empty GUID, which is neither valid nor equal to a real
	 * one, so callers can still report it as invalid.
	 */
	public static BXGuid fromString(String text)
	{
		if (text == null)
			return null;

		// Locale.US keeps the case mapping independent of the device's locale.
		String guidString = text.trim().toUpperCase(Locale.US);
		// Braces are stripped only as a pair; a text with just one brace keeps it and fails the
		// pattern.
		if (guidString.startsWith("{") && guidString.endsWith("}"))
			guidString = guidString.substring(1, guidString.length() - 1);

		if (!GUID_PATTERN.matcher(guidString).matches())
			guidString = "";

		return new BXGuid(guidString);
	}

	/**
	 * True for a well-formed GUID other than the all-zero one.
	 */
	public boolean IsValid()
	{
		// Both checks are needed: the empty string from a failed parse fails the pattern, while
		// the all-zero GUID passes the pattern but counts as empty.
		return GUID_PATTERN.matcher(mGuidString).matches() && !IsEmpty();
	}

	/**
	 * True when no GUID was parsed or the GUID is all zeros.
	 */
	public boolean IsEmpty()
	{
		return mGuidString.length() == 0 || mGuidString.equals(NULL_GUID);
	}

	public String ToString()
	{
		return mGuidString;
	}

	public boolean isEqual(BXGuid other)
	{
		return equals(other);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof BXGuid))
			return false;
		// Compares the normalised text, so the same GUID parsed with braces or in lower case is
		// equal; two failed parses are also equal to each other.
		return mGuidString.equals(((BXGuid) o).mGuidString);
	}

	@Override
	public int hashCode()
	{
		return mGuidString.hashCode();
	}
}
