/*
 * Signs one client up for the enrollment identified by a class schedule id, passing a forward
 * date, a waitlist flag and an email flag. Both constructors end in the same parameter object.
 * buildSoapMessage combines that object with the gym credentials, and the parser and SOAP action
 * overrides complete what the base class is given.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddClientsToEnrollmentsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

import java.util.Date;

public class AsyncAddClientsToEnrollmentsRequest extends
		SOAPServerRequestAbstract<SoapMessageBuilder.AddClientsToEnrollmentsParam, AddClientsToEnrollmentsResponse> {

	/**
	 * Shortcut that delegates with isWaitlist set to false, so callers of the plain enrollment
	 * case need not pass the flag.
	 */
	public AsyncAddClientsToEnrollmentsRequest(String clientID, Integer classScheduleId,
			Date dateForward, boolean sendEmail, Response.ErrorListener errorListener,
                                               Response.Listener<AddClientsToEnrollmentsResponse> successListener) {
		this(clientID, classScheduleId, dateForward, false, sendEmail, errorListener, successListener);
	}

	/**
	 * isWaitlist is a boxed Boolean here, so a null passed by a caller travels unchanged into the
	 * parameter object.
	 */
	public AsyncAddClientsToEnrollmentsRequest(String clientID, Integer classScheduleId,
			Date dateForward, Boolean isWaitlist, boolean sendEmail, Response.ErrorListener errorListener
			, Response.Listener<AddClientsToEnrollmentsResponse> successListener) {
		super("/0_5/ClassService.asmx", new SoapMessageBuilder.AddClientsToEnrollmentsParam(clientID,
				classScheduleId, dateForward, isWaitlist, sendEmail), errorListener, successListener);
		// Set after super, as in the other constructor path. False turns off throwing when the
		// reply reports no success.
		super.setThrowExceptionIfNoSuccess(false);
	}

	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddClientsToEnrollmentsParam param) {
		return SoapMessageBuilder.buildAddClientsToEnrollmentsSoapMessage(gymCredentials, param);
	}

	/**
	 * Gets the parser for the associated response for the API getXml request
	 *
	 * @return the parser
	 */
	@Override
	protected BaseMindBodyResponseParser<AddClientsToEnrollmentsResponse> getXmlParser() {
		return AddClientsToEnrollmentsResponseParser.getParser();
	}

	/**
	 * Gets the SOAP action asociated with the XML api request
	 *
	 * @return the SOAP action string
	 */
	@Override
	protected String getSoapAction() {
		return "http://clients.galrelor.com/api/0_5/AddClientsToEnrollments";
	}
}
