/*
 * Asks the appointment service for the resources of one session type over a time span. The
 * constructor packs the id and the two dates into an IdAndRangeParam, and buildSoapMessage turns
 * that into SessionTypeIDs, StartDateTime and EndDateTime fields. A static ListResultParser reads
 * the Resources list under GetResourcesResult into a new GetResourcesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.ListResultParser;
import com.weldaza.fma.server.api.xml.parsers.ResourceParser;

import java.util.Date;

/**
 * Request for the GetResources SOAP operation: the resources free for a session type from one time to another.
 */
public class AsyncGetResourcesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.IdAndRangeParam, GetResourcesResponse> {

    /**
     * Built once and shared by every instance: ResourceParser's list parser reads the items, and
     * setResources stores the list on the response made by GetResourcesResponse::new.
     */
    private static final BaseMindBodyResponseParser<GetResourcesResponse> PARSER = new ListResultParser<>("GetResourcesResult", "Resources",
            ResourceParser.getListParser(), GetResourcesResponse::new, GetResourcesResponse::setResources);

    public AsyncGetResourcesRequest(Date start, Date end, Integer sessionTypeID, Response.ErrorListener errorListener, Response.Listener<GetResourcesResponse> listener) {
        // Reorders the arguments, because the param takes the id first and then start and end. A
        // null sessionTypeID leaves out SessionTypeIDs, and a null date sends an empty element.
        super("/0_5/AppointmentService.asmx", new SoapMessageBuilder.IdAndRangeParam(sessionTypeID, start, end), errorListener, listener);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.IdAndRangeParam param) {
        return SoapMessageBuilder.buildGetResourcesSoapMessage(creds, param);
    }

    @Override
    protected BaseMindBodyResponseParser<GetResourcesResponse> getXmlParser() {
        return PARSER;
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetResources";
    }
}
