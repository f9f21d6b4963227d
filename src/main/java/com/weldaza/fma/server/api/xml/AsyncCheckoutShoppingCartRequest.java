/*
 * Checks out a client's list of services through the sale service endpoint. The constructors
 * choose how payment is described: a new card with number, holder, postal code and expiry; a
 * stored card named by its last four digits; or the account-balance flag, with or without an
 * amount. Each constructor fills one parameter object and leaves the unused card slots null. The
 * current account balance and the location and email flags are passed along in every case.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.CheckoutShoppingCartResponseParser;

import java.util.List;

public class AsyncCheckoutShoppingCartRequest extends
		SOAPServerRequestAbstract<SoapMessageBuilder.CheckoutShoppingCartParam, CheckoutShoppingCartResponse> {


    /**
     * New-card checkout. The card details fill their slots, and the stored-card slot, the eleventh
     * argument, is null.
     */
    public AsyncCheckoutShoppingCartRequest(String clientID, String creditCardNumber,
                                            String cardHolderName, String cardHolderPostalCode, String expMonth, String expYear,
                                            List<Service> services, String amount, Boolean useAccountBalance, boolean sendLocationID,
                                            boolean sendEmail, Double currentClientAccountBalance, Response.ErrorListener errorListener,
                                            Response.Listener<CheckoutShoppingCartResponse> successListener) {
        super("/0_5/SaleService.asmx", new SoapMessageBuilder.CheckoutShoppingCartParam(clientID,
                currentClientAccountBalance, creditCardNumber, cardHolderName, cardHolderPostalCode, expMonth, expYear, services,
                amount, useAccountBalance, null, sendLocationID, sendEmail), errorListener, successListener);
        setThrowExceptionIfNoSuccess(false);
    }

    public AsyncCheckoutShoppingCartRequest(String clientID, List<Service> services,
                                            boolean sendLocationID, boolean sendEmail, Double currentClientAccountBalance,
                                            Response.ErrorListener errorListener, Response.Listener<CheckoutShoppingCartResponse> successListener) {
        // Delegates to the stored-card constructor with the card and amount both null and
        // useAccountBalance false.
        this(clientID, null, services, null, false, sendLocationID, sendEmail, currentClientAccountBalance, errorListener, successListener);
    }

    public AsyncCheckoutShoppingCartRequest(String clientID, List<Service> services,
                                            String amount, boolean sendLocationID, boolean sendEmail, Double currentClientAccountBalance,
                                            Response.ErrorListener errorListener, Response.Listener<CheckoutShoppingCartResponse> successListener) {
        // Same delegation, but with the given amount and useAccountBalance true. For example, an
        // amount of "25.00" is sent together with the balance flag.
        this(clientID, null, services, amount, true, sendLocationID, sendEmail, currentClientAccountBalance, errorListener, successListener);
    }

    public AsyncCheckoutShoppingCartRequest(String clientID, String lastFourStoredCC,
                                            List<Service> services, String amount, Boolean useAccountBalance, boolean sendLocationID,
                                            boolean sendEmail, Double currentClientAccountBalance, Response.ErrorListener errorListener,
                                            Response.Listener<CheckoutShoppingCartResponse> successListener) {
        // Stored-card checkout. All five new-card slots are null, and lastFourStoredCC takes the
        // slot that the new-card constructor leaves null.
        super("/0_5/SaleService.asmx", new SoapMessageBuilder.CheckoutShoppingCartParam(clientID,
                currentClientAccountBalance, null, null, null, null, null, services, amount,
                useAccountBalance, lastFourStoredCC, sendLocationID, sendEmail), errorListener, successListener);
        // As in the new-card constructor, throwing on a reply without success is switched off
        // after super has run.
        setThrowExceptionIfNoSuccess(false);
    }

	@Override
	protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.CheckoutShoppingCartParam param) {
		return SoapMessageBuilder.buildCheckoutShoppingCartSoapMessage(gymCredentials, param);
	}

	@Override
	protected BaseMindBodyResponseParser<CheckoutShoppingCartResponse> getXmlParser() {
		return CheckoutShoppingCartResponseParser.getParser();
	}

	@Override
	protected String getSoapAction() {
		return "http://clients.galrelor.com/api/0_5/CheckoutShoppingCart";
	}



}
