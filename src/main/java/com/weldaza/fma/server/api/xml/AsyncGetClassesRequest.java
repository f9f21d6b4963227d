package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.GetClassesResponseParser;

import java.util.Date;

/**
 * Request for the GetClasses SOAP operation on the class service; all three constructors enable
 * throwing when the response does not report success.
 */
public class AsyncGetClassesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {

    /**
     * Stays true for the range constructors; only the single-class constructor clears it, so the
     * parser keeps a class looked up by ID.
     */
    private boolean filterClasses = true; //Set to false when querying a single class by its ID
    /**
     * Only the two range constructors set this; the single-class constructor leaves it false, so
     * workshops are never excluded from a lookup by ID.
     */
    private boolean filterWorkshops = false;

    /**
     * Call AsynGetClasses to get available classes/workshops within a given range and to exclude canceled classes
     * @param filterWorkshops - Set to TRUE to exclude workshops
     * @param hideCanceledClasses - Set to true to exclude canceled classes
     * @param startDate - The start date/time of the date range to query
     * @param endDate - The end date/time of the date range to query
     * @param classDescriptionId - The id of the class description to filter on
     * @param listener
     */
    public AsyncGetClassesRequest(boolean filterWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate, Integer classDescriptionId, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // The class description ID goes into the parameter alongside the range and the cancel
        // flag; no program IDs are sent here.
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.GetClassesParam(classDescriptionId, startDate, endDate, hideCanceledClasses), errorListener, listener);
        this.filterWorkshops = filterWorkshops;
        this.setThrowExceptionIfNoSuccess(true);
    }

    /**
     * Call AsynGetClasses to get available classes/workshops within a given range for the given programs
     *
     * @param filterWorkshops - Set to TRUE to exclude workshops
     * @param hideCanceledClasses - Set to true to exclude canceled classes
     * @param startDate - The start date/time of the date range to query.
     * @param endDate - The end date/time of the date range to query.
     * @param programIDs - The programs to filter on.
     * @param listener
     */
    public AsyncGetClassesRequest(boolean filterWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate, String programIDs, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // The two leading nulls and the true flag come before the range and program IDs in this
        // parameter form; program IDs are passed as one string as given.
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.GetClassesParam(null, null, true, startDate, endDate, programIDs, hideCanceledClasses), errorListener, listener);
        this.filterWorkshops = filterWorkshops;
        this.setThrowExceptionIfNoSuccess(true);
    }

    /**
     * Call AsyncGetClasses to get a single class by its ID at the given date/time
     * @param classID The ID of the class
     * @param startDateTime The date/time of the class
     * @param listener
     */
    public AsyncGetClassesRequest(Integer classID, Date startDateTime, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // The same date is used for start and end so the range covers just the given time, and
        // canceled classes are not hidden.
        super("/0_5/ClassService.asmx", new SoapMessageBuilder.GetClassesParam(startDateTime, startDateTime, classID, false), errorListener, listener);
        // A lookup by ID must not be filtered out by the parser's class filter.
        filterClasses = false;
        this.setThrowExceptionIfNoSuccess(true);
    }

    @Override
    protected String buildSoapMessage(GymCredentials creds, SoapMessageBuilder.GetClassesParam param) {
        return SoapMessageBuilder.buildGetClassesSoapMessage(creds, param);
    }

    @Override
    protected String getSoapAction() {
        return "http://clients.galrelor.com/api/0_5/GetClasses";
    }

    @Override
    protected BaseMindBodyResponseParser<GetClassesResponse> getXmlParser() {
        // The parser is chosen from the two flags, so they must be set before the response is
        // parsed.
        return GetClassesResponseParser.getParser(filterClasses, filterWorkshops);
    }
}
