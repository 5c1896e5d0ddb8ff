package com.solvilia.dpstips.native_.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used for creation of xml parsers and functions for reading the xml files.
 */
public class BaseXmlParser
{
	/**
	 * Creates an xml pull parser to read from the given input stream.
	 *
	 * @param inputStream Contains the xml to parse.
	 * @return XML pull parser.
	 * @throws XmlPullParserException
	 */
	protected static XmlPullParser createParser(final InputStream inputStream)
			throws XmlPullParserException
	{
		// Namespace processing is off, so tag names are matched with any prefix exactly as
		// written. A null encoding lets the parser work out the encoding from the stream.
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(inputStream, null);
		return parser;
	}

	/**
	 * Reads the xml text at the current level as a string.
	 *
	 * @param parser Xml parser.
	 * @return The string within the xml tags of the current(parents) level or null if no text.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlText(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		String result = null;
		// Expects the parser on a start tag. An empty element goes straight to its end tag and
		// yields null. For text, nextTag moves onto the closing tag, so the caller ends on the end
		// tag either way.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Reads the xml text at the current level as a string.
	 *
	 * @param parser Xml parser.
	 * @return The string within the xml tags of the current(parents) level or an empty string if no text.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlTextNoFail(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		String text = readXmlText(parser);
		if (text == null)
		{
			text = "";
		}
		return text;
	}

	/**
	 * Reads the xml text at the current level as an integer.
	 *
	 * @param parser Xml parser.
	 * @return The string within the xml tags of the current(parents) level converted into an integer.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static int readTextAsInt(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		final String raw = readXmlText(parser);
		// An empty element gives 0. Text that is not a number throws NumberFormatException.
		return convertToInt(raw);
	}

	/**
	 * Reads the xml text at the current level as a boolean.
	 *
	 * @param parser Xml parser.
	 * @return The string within the xml tags of the current(parents) level converted into a boolean.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static boolean readTextAsBoolean(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		final String raw = readXmlText(parser);
		return convertToBoolean(raw);
	}

	/**
	 * Same as readTextAsBoolean(parser), except that an empty element gives defaultTo instead of
	 * false.
	 */
	protected static boolean readTextAsBoolean(final XmlPullParser parser, final boolean defaultTo)
			throws XmlPullParserException, IOException
	{
		final String raw = readXmlText(parser);
		return convertToBoolean(raw, defaultTo);
	}


	/**
	 * This will skip through any tags after the current one up until and including the end tag
	 * that completes the current level. There is no return value for this.
	 *
	 * @param parser XML parser.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */

	protected static void skipTag(final XmlPullParser parser)
			throws XmlPullParserException, IOException
	{
		// Starts at 1 because the parser must already be on the start tag being skipped. The loop
		// ends right after that tag's matching end tag.
		int depth = 1;

		while (depth != 0)
		{
			switch (parser.next())
			{
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.END_DOCUMENT:
					throw new XmlPullParserException("Unexpected end of document");
				default: // Do nothing. Skip over.
					break;
			}
		}
	}

	/**
	 * Converts the given string into an long value.
	 * The xml parser might have a null string if there is no text between the tags.
	 * In this case, the default will be returned
	 *
	 * @param value        Potentially null value to convert.
	 * @param defaultValue Default value to give if the given value is null.
	 * @return Either the value or the default given.
	 */
	public static long convertToLong(String value, final long defaultValue)
	{
		if (null != value)
		{
			// Only null falls back to the default. An empty or non-numeric string throws
			// NumberFormatException.
			return Long.parseLong(value);
		}
		return defaultValue;
	}

	/**
	 * Converts the given string into an integer value.
	 * The xml parser might have a null string if there is no text between the tags.
	 * In this case, the default will be returned
	 *
	 * @param value        Potentially null value to convert.
	 * @param defaultValue Default value to give if the given value is null.
	 * @return Either the value or the default given.
	 */
	public static int convertToInt(String value, final int defaultValue)
	{
		if (null != value)
		{
			// Only null falls back to the default. An empty or non-numeric string throws
			// NumberFormatException.
			return Integer.parseInt(value);
		}
		return defaultValue;
	}

	/**
	 * Converts the given string into an integer value. If null, the value will be 0.
	 *
	 * @param value Potentially null value to convert.
	 * @return Either the value or the 0.
	 */
	public static int convertToInt(String value)
	{
		return convertToInt(value, 0);
	}

	/**
	 * Converts the given string into a boolean value. If null, the value will be false.
	 *
	 * @param value Potentially null value to convert.
	 * @return Either the value or false.
	 */
	public static boolean convertToBoolean(String value)
	{
		return convertToBoolean(value, false);
	}

	/**
	 * Converts the given string into a boolean value.
	 *
	 * @param value        Potentially null value to convert.
	 * @param defaultValue Default value to give if the given value is null.
	 * @return Either the value or the default given.
	 */
	public static boolean convertToBoolean(String value, final boolean defaultValue)
	{
		if (null != value)
		{
			// Case-sensitive: only exactly "true" is true, so "TRUE" or "1" give false.
			return value.equals("true");
		}
		return defaultValue;
	}

	/**
	 * The Z pattern expects offsets like +0100. The override rewrites other forms first:
	 * "2014-05-01T10:00:00Z" becomes "...10:00:00GMT", and "+01:00" becomes "+0100".
	 * DateFormat.parse(String) goes through this override, so parseDateString gets the rewrite
	 * too.
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
			Locale.US)
	{
		@Override
		public Date parse(final String string, final ParsePosition pos)
		{
			if (string.endsWith("Z"))
			{
				return super.parse(string.substring(0, string.length() - 1) + "GMT", pos);
			}
			else
			{
				// Remove the colon in the time zone correction if necessary.
				return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
			}
		}
	};

	public static synchronized Date parseDateString(final String dateString)
			throws ParseException
	{
		// Null or empty input gives null without an exception. Any other text that cannot be
		// parsed throws ParseException. Synchronized: the one SimpleDateFormat is not thread-safe,
		// and a download parses its entitlement, manifest and metadata answers at the same time.
		return (null != dateString && !dateString.isEmpty()) ?
				_dateParser.parse(dateString) : null;
	}
}
