/*
 * Wraps an engine date text and turns it, on request, into a string in the device's locale by
 * reading the text as UTC.
 */
package com.bellano.bxengine.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date and time from the native library, held as UTC text in the engine's form
 * "yyyy-MM-dd HH:mm:ss" (the form BXHelper hands to the native side), so comparing the texts
 * orders the dates.
 */
public class BXDateTime
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String mDateString;

	public BXDateTime(String dateString)
	{
		mDateString = dateString;
	}

	public String getString()
	{
		return mDateString;
	}

	/**
	 * The date and time in the device's locale and time zone; the engine text itself when it
	 * cannot be read as a date.
	 */
	public String getLocalizedString()
	{
		SimpleDateFormat parser = new SimpleDateFormat(FORMAT);
		// The zone must be set before parsing; without it the text would be read in the device's
		// zone and shown shifted by its offset.
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			Date date = parser.parse(mDateString);
			// Medium date and short time in the default zone; for example, a UTC time of 12:00 is
			// shown as 14:00 on a device two hours ahead.
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
		} catch (ParseException e)
		{
			return mDateString;
		}
	}
}
