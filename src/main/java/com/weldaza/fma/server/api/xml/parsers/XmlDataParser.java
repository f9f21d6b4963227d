package com.weldaza.fma.server.api.xml.parsers;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads one element, positioned on its start tag, into an object.
 */
public interface XmlDataParser<T> {

	/**
	 * Any read or conversion failure is thrown to the caller.
	 */
	T parse(XmlPullParser xml) throws Exception;
}
