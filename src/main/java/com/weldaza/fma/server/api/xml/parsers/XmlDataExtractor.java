/*
 * Finds the first element with a given name anywhere in a SOAP response stream and hands the
 * cursor to a parser for it, returning that parser's result.
 */
package com.weldaza.fma.server.api.xml.parsers;

import android.util.Xml;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

public class XmlDataExtractor {

	private static final String TAG = XmlDataExtractor.class.getSimpleName();
	
	private static final String SPACES
		= "                                                                                      ";
	
	public static <T> T extract(Reader soapResponseReader, String parseTag, XmlDataParser<T> parser) throws Exception {
		T object = null;
		
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(soapResponseReader);
		
		int eventType = xml.getEventType();
		boolean stop = false;
		// Stops after the first match. If the tag never appears, the whole document is read to its
		// end and null is returned.
		while(!stop && eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG && xml.getName().equals(parseTag)) {
				object = parser.parse(xml);
				stop = true;
			} else {
				eventType = xml.next();
			}
		}
		
		// Detach the parser from the reader; the reader itself is not closed here
		xml.setInput(null);
		
		return object;
	}

	@SuppressWarnings("unused")
	private static String spaces(int nest) {
		return SPACES.substring(0, Math.min(nest, SPACES.length()));
	}
}
