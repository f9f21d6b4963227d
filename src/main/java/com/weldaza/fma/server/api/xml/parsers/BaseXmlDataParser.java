/*
 * Shared helpers for pull-parser readers: conversion of element text into numbers, booleans and
 * dates that returns null or a default for missing text, plus helpers that move the cursor.
 * Subclasses implement parse, usually reading each child with safeNextText, converting the text
 * with the parse helpers and calling skipElement on unknown children, so that the cursor always
 * ends on the matching end tag.
 */
package com.weldaza.fma.server.api.xml.parsers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public abstract class BaseXmlDataParser<T> implements XmlDataParser<T> {

	/**
	 * Four-digit year, then month, day, a literal T and 24-hour time to the second, with no zone
	 * or fraction.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * Null and zero-length text both count as empty, so a missing element and an empty one give
	 * the same result in every helper below.
	 */
	protected boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
	
	/**
	 * Returns null for empty input. Non-numeric text such as "12a" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	protected Integer parseInteger(String string) {
		Integer i = null;
		if(!isEmpty(string)) {
			i = Integer.valueOf(string);
		}
		return i;
	}

	/**
	 * Example: "" gives defaultValue, and "7" gives 7.
	 */
	protected int parseInt(String string, int defaultValue) {
		int i = defaultValue;
		if(!isEmpty(string)) {
			i = Integer.parseInt(string);
		}
		return i;
	}

	protected Long parseLong(String string) {
		Long l = null;
		if(!isEmpty(string)) {
			l = Long.valueOf(string);
		}
		return l;
	}

	protected long parsePrimitiveLong(String string, long defaultValue) {
		long l = defaultValue;
		if(!isEmpty(string)) {
			l = Long.parseLong(string);
		}
		return l;
	}

	protected Double parseDouble(String string) {
		Double d = null;
		if(!isEmpty(string)) {
			d = Double.valueOf(string);
		}
		return d;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes" give false,
	 * while empty text gives null.
	 */
	protected Boolean parseBoolean(String string) {
		Boolean b = null;
		if(!isEmpty(string)) {
			b = Boolean.valueOf(string);
		}
		return b;
	}

	/**
	 * Parses with getDateFormat, so a subclass that overrides that method changes the format used
	 * here.
	 */
	protected Date parseDate(String string) throws ParseException {
		Date date = null;
		if(!isEmpty(string)) {
			try {
				// An unparseable value is logged and turned into null, as in the pattern overload
				// below.
				date = getDateFormat().parse(string);
			} catch (ParseException e) {
				Timber.e(e, "Error parsing Date '%s'", string);
			}
		}
		return date;
	}

	protected Date parseDate(String string, String pattern) throws ParseException {
		Date date = null;
		if(!isEmpty(string)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
				date = sdf.parse(string);
			} catch (ParseException e) {
				Timber.e(e, "Error parsing Date with Pattern '%s'", pattern);
			}
		}
		return date;
	}

	
	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between calls
	 * or threads.
	 */
	protected DateFormat getDateFormat() {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
	}
	
	/**
	 * Must be called on a start tag. It counts nested start and end tags and returns on the end
	 * tag that closes the element; for <a><b/></a> the depth goes 1, 2, 1, 0.
	 */
	protected static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, null);
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
        	case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * The callers' loops call nextTag after this, so it makes sure the cursor sits on the
	 * element's end tag even if nextText left it somewhere else.
	 */
	protected static String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = parser.nextText();
		if(parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return text;
	}

	/**
	 * Reads consecutive children, which must all be named itemName, and collects their text. It
	 * stops when nextTag returns the parent's end tag, so an empty parent gives an empty list. A
	 * child with any other name makes require throw.
	 */
	public static ArrayList<String> parseStringList(XmlPullParser parser, String itemName)
			throws Exception
    {
		ArrayList<String> results = new ArrayList<String>();
		while(parser.nextTag() == XmlPullParser.START_TAG) {
			parser.require(XmlPullParser.START_TAG, null, itemName);
			Timber.d("Start tag=%s", parser.getName());
			results.add(safeNextText(parser));
		}
		return results;
	}
	
	@Override
	public abstract T parse(XmlPullParser parser) throws Exception;
}
