package com.weldaza.fma.server.api.xml.parsers;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a list element whose children are all items of one kind, each read by the item parser.
 */
public class ListXmlDataParser<T> extends BaseXmlDataParser<List<T>> {

	private final XmlDataParser<T> itemParser;

	public ListXmlDataParser(XmlDataParser<T> itemParser) {
		this.itemParser = itemParser;
	}

	/**
	 * Starts on the list's start tag and ends on its end tag; the item parser must end on each
	 * item's end tag.
	 */
	@Override
	public ArrayList<T> parse(XmlPullParser xml) throws Exception {
		ArrayList<T> items = new ArrayList<T>();
		// Stops at the first end tag. That is the list's own end tag only when each item parser
		// ends on its item's end tag. An empty list element gives an empty ArrayList.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			items.add(itemParser.parse(xml));
		}
		return items;
	}
}
