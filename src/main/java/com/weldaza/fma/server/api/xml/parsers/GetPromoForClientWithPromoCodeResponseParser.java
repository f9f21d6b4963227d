/*
 * Shared parser for GetPromoForClientWithPromoCodeResult. It reads the Promotions list, each
 * Promotion element through MBOPromoParser, and stores it with setMBOPromos.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;

public class GetPromoForClientWithPromoCodeResponseParser {

	private static final BaseMindBodyResponseParser<GetPromoForClientWithPromoCodeResponse> instance = new ListResultParser<>(
			"GetPromoForClientWithPromoCodeResult", "Promotions", MBOPromoParser.getListParser(),
			GetPromoForClientWithPromoCodeResponse::new, GetPromoForClientWithPromoCodeResponse::setMBOPromos);

	public static BaseMindBodyResponseParser<GetPromoForClientWithPromoCodeResponse> getParser() {
		return instance;
	}
}
