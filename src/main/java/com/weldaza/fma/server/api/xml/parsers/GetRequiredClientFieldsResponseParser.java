/*
 * Parses a GetRequiredClientFieldsResult response into a GetRequiredClientFieldsResponse through
 * one shared instance. parseElement reads only the RequiredClientFields child, collecting its
 * string children as a list of strings, and returns false for any other element.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetRequiredClientFieldsResponse;

import org.xmlpull.v1.XmlPullParser;

public class GetRequiredClientFieldsResponseParser extends BaseMindBodyResponseParser<GetRequiredClientFieldsResponse> {

	private static GetRequiredClientFieldsResponseParser instance = new GetRequiredClientFieldsResponseParser();

	private static final String REQUIRED_CLIENT_FIELDS = "RequiredClientFields";
	/**
	 * Element name of each list entry inside RequiredClientFields.
	 */
	private static final String STRING = "string";

	public static GetRequiredClientFieldsResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "GetRequiredClientFieldsResult";
	}

	@Override
	protected GetRequiredClientFieldsResponse createResponse() {
		return new GetRequiredClientFieldsResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetRequiredClientFieldsResponse response) throws Exception {
		if(xml.getName().equals(REQUIRED_CLIENT_FIELDS)) {
			response.setRequiredClientFields(parseStringList(xml, STRING));
			return true;
		}
		return false;
	}
}
