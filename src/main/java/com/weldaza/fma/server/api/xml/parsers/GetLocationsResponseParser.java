/*
 * Parses a GetLocationsResult response into a GetLocationsResponse through one shared instance.
 * parseElement reads the Locations child as a list of Location elements with LocationParser and
 * returns false for any other element.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetLocationsResponse;

import org.xmlpull.v1.XmlPullParser;

public class GetLocationsResponseParser extends BaseMindBodyResponseParser<GetLocationsResponse> {

	private static GetLocationsResponseParser instance = new GetLocationsResponseParser();

	private static final String LOCATIONS = "Locations";

	public static GetLocationsResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "GetLocationsResult";
	}

	@Override
	protected GetLocationsResponse createResponse() {
		return new GetLocationsResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetLocationsResponse response) throws Exception {
		if(xml.getName().equals(LOCATIONS)) {
			// Each call builds a fresh list parser around LocationParser's shared instance.
			response.setLocations(LocationParser.getListParser().parse(xml));
			return true;
		}
		return false;
	}
}
