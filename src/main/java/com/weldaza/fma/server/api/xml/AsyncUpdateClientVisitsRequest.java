/*
 * Sends UpdateClientVisits to the client service with one visit marked SignedIn. A static
 * ListResultParser, using VisitParser's list parser, reads the Visits list under
 * UpdateClientVisitsResult into an UpdateClientVisitsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.VisitParser;

/**
 * Signs the client in to a visit (checks in); the response holds the visit as updated.
 */
public class AsyncUpdateClientVisitsRequest extends SOAPServerRequestAbstract<Long, UpdateClientVisitsResponse> {

    private static final BaseMindBodyResponseParser<UpdateClientVisitsResponse> PARSER = new ListResultParser<>("UpdateClientVisitsResult", "Visits",
            VisitParser.getListParser(), UpdateClientVisitsResponse::new, UpdateClientVisitsResponse::setVisits);

    public AsyncUpdateClientVisitsRequest(long visitId, Response.ErrorListener errorListener, Response.Listener<UpdateClientVisitsResponse> listener) {
        // The primitive visit id is boxed to the Long type parameter here, so the param is never
        // null for this request.
        super("/0_5/ClientService.asmx", visitId, errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, Long param) {
        // Writes a single Visit with its ID and SignedIn set to true; no other visit field is
        // sent.
        return SoapMessageBuilder.buildUpdateClientVisitsSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<UpdateClientVisitsResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/UpdateClientVisits";
    }
}
