package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ValidateLoginResponseParser;

/**
 * Sends the username and password from a client login to the server for authentication.
 */
public class AsyncValidateLoginRequest
		extends SOAPServerRequestAbstract<SoapMessageBuilder.ValidateLoginParam, ValidateLoginResponse> {

	/** The status code that represents invalid password. */
	public static int INVALID_PASSWORD_STATUS_CODE = 315;


	/**
	 * Instantiates a new validate login request.
	 *
	 * @param username and other username-related information (e.g. email address)
	 * @param password and other password-related information
	 * @param errorListener the error listener
	 * @param successListener the success listener
	 */
	public AsyncValidateLoginRequest(String username, String password, Response.ErrorListener errorListener,
			Response.Listener<ValidateLoginResponse> successListener) {
		// Delegates so both constructors share the endpoint; the exception flag below is then set
		// only on this path.
		this(new SoapMessageBuilder.ValidateLoginParam(username, password), errorListener, successListener);

		// A failed login then surfaces through the error listener instead of reaching the success
		// listener; the other constructor leaves the base default.
		setThrowExceptionIfNoSuccess(true);
	}

	public AsyncValidateLoginRequest(SoapMessageBuilder.ValidateLoginParam param,
			Response.ErrorListener errorListener, Response.Listener<ValidateLoginResponse> successListener) {
		// Callers with a ready-built parameter object keep whatever no-success behaviour the base
		// class defaults to.
		super("/0_5/ClientService.asmx", param, errorListener, successListener);
	}

	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.ValidateLoginParam value) {
		return SoapMessageBuilder.buildValidateLoginSoapMessage(gymCredentials, value);
	}

	@Override
	protected BaseMindBodyResponseParser<ValidateLoginResponse> getXmlParser() {
		return ValidateLoginResponseParser.getParser();
	}

	@Override
	protected String getSoapAction() {
		return "http://clients.galrelor.com/api/0_5/ValidateLogin";
	}

}
