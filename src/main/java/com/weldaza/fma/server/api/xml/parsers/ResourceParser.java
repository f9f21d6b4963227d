/*
 * Builds a Resource from a Resource element, setting the integer id and the name from the ID and
 * Name child tags. Only list use is exposed: getListParser wraps the shared instance in a new
 * ListXmlDataParser on each call.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Resource;

import org.xmlpull.v1.XmlPullParser;

public class ResourceParser extends ElementParser<Resource> {

	private static ResourceParser instance = new ResourceParser();

	public static ListXmlDataParser<Resource> getListParser() {
		return new ListXmlDataParser<Resource>(instance);
	}

	@Override
	protected String startTag() {
		return "Resource";
	}

	@Override
	protected Resource create() {
		return new Resource();
	}

	@Override
	protected boolean parseField(XmlPullParser xml, String tagName, Resource resource) throws Exception {
		switch(tagName) {
			case "ID": resource.setId(parseInteger(safeNextText(xml))); return true;
			case "Name": resource.setName(safeNextText(xml)); return true;
			default: return false;
		}
	}
}
