/*
 * Parses a FunctionDataXmlResult response into a GetLiabilityInfoResponse through one shared
 * instance. createResponse gives the response a fresh LiabilityInfo up front, so a response whose
 * Results has no Row still carries one. parseElement walks the Row children of Results, hands the
 * first to parseRow and skips the rest.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.model.LiabilityInfo;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the liability data function: its first row holds the site's release settings. With no
 * row the release is off.
 */
public class GetLiabilityInfoResponseParser extends BaseMindBodyResponseParser<GetLiabilityInfoResponse> {

	private static GetLiabilityInfoResponseParser instance = new GetLiabilityInfoResponseParser();

	private static final String RESULTS				= "Results";
	private static final String ROW					= "Row";
	private static final String LIABILITY_ENABLED	= "LiabilityEnabled";
	private static final String LIABILITY_COPY		= "LiabilityCopy";

	public static GetLiabilityInfoResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "FunctionDataXmlResult";
	}

	@Override
	protected GetLiabilityInfoResponse createResponse() {
		GetLiabilityInfoResponse response = new GetLiabilityInfoResponse();
		response.setLiabilityInfo(new LiabilityInfo());
		return response;
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetLiabilityInfoResponse response) throws Exception {
		if(!xml.getName().equals(RESULTS)) {
			return false;
		}
		boolean first = true;
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			// Each child of Results must be a Row, or require throws.
			xml.require(XmlPullParser.START_TAG, null, ROW);
			if(first) {
				response.setLiabilityInfo(parseRow(xml));
				first = false;
			} else {
				skipElement(xml);
			}
		}
		return true;
	}

	private LiabilityInfo parseRow(XmlPullParser xml) throws Exception {
		LiabilityInfo info = new LiabilityInfo();
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(LIABILITY_ENABLED)) {
				// A null from parseBoolean becomes false through Boolean.TRUE.equals.
				info.setEnabled(Boolean.TRUE.equals(parseBoolean(safeNextText(xml))));
			} else if(tagName.equals(LIABILITY_COPY)) {
				info.setLiabilityCopy(safeNextText(xml));
			} else {
				skipElement(xml);
			}
		}
		// Checks that the fields loop ended on the Row end tag, leaving parseElement's loop ready
		// for the next row.
		xml.require(XmlPullParser.END_TAG, null, ROW);
		return info;
	}
}
