/*
 * Shared parser for GetAcceptedCardTypeResult: a ListResultParser that reads the string children
 * of CardTypes as a list of strings and stores them with setCards.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetAcceptedCardTypeResponse;

public class GetAcceptedCardTypeResponseParser {

	private static final BaseMindBodyResponseParser<GetAcceptedCardTypeResponse> instance = new ListResultParser<GetAcceptedCardTypeResponse, String>(
			"GetAcceptedCardTypeResult", "CardTypes", xml -> BaseXmlDataParser.parseStringList(xml, "string"),
			GetAcceptedCardTypeResponse::new, GetAcceptedCardTypeResponse::setCards);

	public static BaseMindBodyResponseParser<GetAcceptedCardTypeResponse> getParser() {
		return instance;
	}
}
