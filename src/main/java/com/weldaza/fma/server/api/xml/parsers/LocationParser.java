/*
 * Reads a Location element into a Location object; one shared instance serves single reads, list
 * reads and nested reads. parse checks the start tag from startTag and converts each known child's
 * text with the inherited helpers: integers for the IDs and doubles for the coordinates. It skips
 * other children and checks the matching end tag. Overriding startTag lets the same field rules
 * read an element of another name.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Location;

import org.xmlpull.v1.XmlPullParser;

public class LocationParser extends BaseXmlDataParser<Location> {

	private static LocationParser instance = new LocationParser();

	private static final String LOCATION	= "Location";
	private static final String ID			= "ID";
	private static final String NAME		= "Name";
	private static final String ADDRESS		= "Address";
	private static final String ADDRESS2	= "Address2";
	private static final String LATITUDE	= "Latitude";
	private static final String LONGITUDE	= "Longitude";
	private static final String SITE_ID		= "SiteID";

	public static LocationParser getParser() {
		return instance;
	}

	/**
	 * Each call wraps the shared instance in a new list parser, whose children must all be
	 * Location elements.
	 */
	public static ListXmlDataParser<Location> getListParser() {
		return new ListXmlDataParser<Location>(instance);
	}

	/**
	 * Overridable so the same fields can be read under another element name (a client's
	 * HomeLocation).
	 */
	protected String startTag() {
		return LOCATION;
	}

	@Override
	public Location parse(XmlPullParser xml) throws Exception {
		xml.require(XmlPullParser.START_TAG, null, startTag());
		Location location = new Location();
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(ID)) {
				location.setId(parseInteger(safeNextText(xml)));
			} else if(tagName.equals(NAME)) {
				location.setName(safeNextText(xml));
			} else if(tagName.equals(ADDRESS)) {
				location.setAddress(safeNextText(xml));
			} else if(tagName.equals(ADDRESS2)) {
				location.setAddress2(safeNextText(xml));
			} else if(tagName.equals(LATITUDE)) {
				location.setLatitude(parseDouble(safeNextText(xml)));
			} else if(tagName.equals(LONGITUDE)) {
				location.setLongitude(parseDouble(safeNextText(xml)));
			} else if(tagName.equals(SITE_ID)) {
				location.setSiteId(parseInteger(safeNextText(xml)));
			} else {
				// Skips unknown children whole, so the loop resumes at the next sibling.
				skipElement(xml);
			}
		}
		// Confirms the loop stopped on this element's own end tag and not on a parent's.
		xml.require(XmlPullParser.END_TAG, null, startTag());
		return location;
	}
}
