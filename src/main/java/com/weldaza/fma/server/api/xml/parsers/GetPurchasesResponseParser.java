/*
 * Shared parser for GetClientPurchasesResult. It reads the Purchases list with SaleItemParser and
 * stores it as the response's sale items.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetPurchasesResponse;

public class GetPurchasesResponseParser {

	private static final BaseMindBodyResponseParser<GetPurchasesResponse> instance = new ListResultParser<>("GetClientPurchasesResult",
			"Purchases", SaleItemParser.getListParser(), GetPurchasesResponse::new, GetPurchasesResponse::setSaleItems);

	public static BaseMindBodyResponseParser<GetPurchasesResponse> getParser() {
		return instance;
	}
}
