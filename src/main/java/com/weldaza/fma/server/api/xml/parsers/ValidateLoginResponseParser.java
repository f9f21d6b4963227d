/*
 * Supplies the login-validation response parser. The base class is given ValidateLoginResult as
 * its root tag and an empty ValidateLoginResponse to fill, and one shared instance is handed out.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ValidateLoginResponse;

public class ValidateLoginResponseParser extends BaseMindBodyResponseParser<ValidateLoginResponse> {

	private static ValidateLoginResponseParser instance = new ValidateLoginResponseParser();

	public static ValidateLoginResponseParser getParser() {
		return instance;
	}

	@Override
	public String getBaseTag() {
		return "ValidateLoginResult";
	}

	@Override
	protected ValidateLoginResponse createResponse() {
		return new ValidateLoginResponse();
	}
}
