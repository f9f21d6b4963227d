package com.weldaza.fma.server.api.xml.parsers;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an element whose children are the fields of one object: starts on its start tag, ends on
 * its end tag, skips the children the subclass does not read.
 */
public abstract class ElementParser<T> extends BaseXmlDataParser<T> {

	protected abstract String startTag();

	protected abstract T create();

	/** Reads a child, positioned on its start tag and ending on its end tag; false to skip it. */
	protected abstract boolean parseField(XmlPullParser xml, String tagName, T item) throws Exception;

	/**
	 * When parseField accepts a child, it must read that child through to its end tag. When it
	 * rejects one, it must leave the parser on the child's start tag for skipElement.
	 */
	@Override
	public T parse(XmlPullParser xml) throws Exception {
		xml.require(XmlPullParser.START_TAG, null, startTag());
		T item = create();
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			if(!parseField(xml, xml.getName(), item)) {
				skipElement(xml);
			}
		}
		// Throws unless the loop ended on this element's own end tag.
		xml.require(XmlPullParser.END_TAG, null, startTag());
		return item;
	}
}
