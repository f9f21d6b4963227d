/*
 * Parses a FunctionDataXmlResult response into a GetClientsMatchingNamesResponse through one
 * shared instance. parseElement reads the Results child as a list, and each item is read by a
 * ClientParser that expects Row instead of Client.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsMatchingNamesResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the rows of the matching-names data function: one client a row.
 */
public class GetClientsMatchingNamesResponseParser extends BaseMindBodyResponseParser<GetClientsMatchingNamesResponse> {

	private static GetClientsMatchingNamesResponseParser instance = new GetClientsMatchingNamesResponseParser();

	private static final String RESULTS = "Results";
	private static final String ROW = "Row";

	/**
	 * Reuses every Client field rule; only the element name each row must carry changes.
	 */
	private static final ClientParser rowParser = new ClientParser() {
		@Override
		protected String startTag() {
			return ROW;
		}
	};

	public static GetClientsMatchingNamesResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "FunctionDataXmlResult";
	}

	@Override
	protected GetClientsMatchingNamesResponse createResponse() {
		return new GetClientsMatchingNamesResponse();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, GetClientsMatchingNamesResponse response) throws Exception {
		if(xml.getName().equals(RESULTS)) {
			// Every child of Results must be a Row, or ClientParser's require throws.
			response.setClients(new ListXmlDataParser<Client>(rowParser).parse(xml));
			return true;
		}
		return false;
	}
}
