/*
 * Parses a GetClientReferralTypesResult response into a GetClientReferralTypesResponse through one
 * shared instance. parseElement handles only the ReferralTypes child, reading its string children
 * into a list, and returns false for every other element.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClientReferralTypesResponse;

import org.xmlpull.v1.XmlPullParser;

public class GetClientReferralTypesResponseParser extends BaseMindBodyResponseParser<GetClientReferralTypesResponse> {

	private static GetClientReferralTypesResponseParser instance = new GetClientReferralTypesResponseParser();

	private static final String REFERRAL_TYPES = "ReferralTypes";
	private static final String STRING = "string";

	public static GetClientReferralTypesResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "GetClientReferralTypesResult";
	}

	@Override
	protected GetClientReferralTypesResponse createResponse() {
		return new GetClientReferralTypesResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetClientReferralTypesResponse response) throws Exception {
		// The name test is exact and case-sensitive, so a differently spelled element is not read
		// as the referral list.
		if(xml.getName().equals(REFERRAL_TYPES)) {
			response.setClientReferralTypes(parseStringList(xml, STRING));
			return true;
		}
		return false;
	}
}
