package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.RemoveClientFromClassResponseParser;

/**
 * Removes the specified client from a class. This is usually done to cancel a client's booking in
 * the class. If <code>lateCancel</code> is set to <code>true</code> and the client missed the class,
 * this method registers a "late cancel" for the client. If <code>sendEmail</code> is set to <code>true</code>,
 * this method sends a confirmation email to the client confirming the class cancellation.
 */
public class AsyncRemoveClientFromClassRequest
		extends SOAPServerRequestAbstract<SoapMessageBuilder.RemoveClientFromClassParam, GetClassesResponse> {

	/**
	 * Instantiates a new remove client from class request.
	 *
	 * @param clientId the client id
	 * @param classInstanceId the class instance id
	 * @param lateCancel if <code>true</code>, attempts to register client as late cancel when cancellation
	 *			is successful
	 * @param sendEmail if <code>true</code>, attempts to send confirmation email to the client once the
	 *			class cancellation is successful
	 * @param errorListener the error listener
	 * @param successListener the success listener
	 */
	public AsyncRemoveClientFromClassRequest(String clientId, Integer classInstanceId, boolean lateCancel, boolean sendEmail,
			Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> successListener) {
		// All four booking options are bundled into one parameter object, which the base class
		// later passes to buildSoapMessage.
		super("/0_5/ClassService.asmx", new SoapMessageBuilder.RemoveClientFromClassParam(clientId, classInstanceId,
				lateCancel, sendEmail), errorListener, successListener);

		// A response without success is not turned into an exception here.
		setThrowExceptionIfNoSuccess(false);
	}

	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.RemoveClientFromClassParam value) {
		return SoapMessageBuilder.buildRemoveClientFromClassSoapMessage(gymCredentials, value);
	}

	@Override
	protected BaseMindBodyResponseParser<GetClassesResponse> getXmlParser() {
		return RemoveClientFromClassResponseParser.getParser();
	}

	@Override
	protected String getSoapAction() {
		// Must stay paired with the ClassService path given in the constructor.
		return "http://clients.galrelor.com/api/0_5/RemoveClientsFromClasses";
	}

	@Override
	protected void throwExceptionIfError(BaseMindBodyResponse response)
			throws ApplicationException {
		// Errors with error code 9999 are ignored; all others are rethrown.
		try {
			// The base check runs first; only its exception is filtered, so any non-error response
			// passes untouched.
			super.throwExceptionIfError(response);
		} catch(ApplicationException e) {
			// The comparison is on the string code, so a null error code rethrows like any other;
			// only exactly "9999" is swallowed.
			if(!"9999".equals(response.getErrorCode())) {
				throw e;
			}
		}
	}
}
