/*
 * Base for Volley POST requests that send a SOAP envelope to the SOAP endpoint and parse an XML
 * reply. A subclass supplies the action name, the XML parser, and the message built from its
 * parameter and from the gym credentials captured at construction. This class adds the SOAPAction
 * header, encodes the body as UTF-8, parses the reply and turns an error reply into a ParseError.
 * Success goes to the listener unless the request was canceled, and execute passes the request to
 * the data service's wrapRequest.
 */
package com.weldaza.fma.server;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;
import com.weldaza.fma.server.utils.ApiCallUtils;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.data.services.http.services.MbDataService;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import timber.log.Timber;

public abstract class SOAPServerRequestAbstract<P, R extends BaseMindBodyResponse> extends MBRequest<R> {

    private Response.Listener<R> listener;
    private static final String SOAP_ACTION_HEADER = "SOAPAction";
    private static final int TIMEOUT_MS = 30 * 1000;
    private static final int TIMEOUT_MS_DEV = 60 * 1000;
    private P  param;
    protected GymCredentials gymCredentials;
    /**
     * When true, any reply whose isSuccess is false counts as an error; otherwise only a null
     * reply or error code 9999 fails. It stays false unless a subclass calls
     * setThrowExceptionIfNoSuccess.
     */
    private boolean throwExceptionIfNoSuccess;

    public SOAPServerRequestAbstract(String resourceUrl, P param, Response.ErrorListener errorListener, Response.Listener<R> successListener){
        super(Method.POST, ApiCallUtils.getEndpoint().soap + resourceUrl, errorListener);
        listener = successListener;
        throwExceptionIfNoSuccess = false;
        // Credentials are read once here, so a request built before the gym contact changes still
        // sends the old contact.
        this.gymCredentials = Application.getInstance().getGymContact();
        this.param = param;
        // One attempt with a 30 second timeout: zero retries and a backoff multiplier of 1.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1.0F));
    }

    /*
     * Get SOAP action.
     */
    protected abstract String getSoapAction();

    /**
     * Builds and returns a SOAP message with the passed in parameters.
     *
     * @return the built SOAP string
     */
    protected abstract String buildSoapMessage(GymCredentials gymCredentials, P param);

    /**
     * Returns the parser for the response.
     */
    protected abstract BaseMindBodyResponseParser<R> getXmlParser();

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = ApiCallUtils.getBaseHeadersWithToken();
        headers.put(SOAP_ACTION_HEADER, getSoapAction());
        // Only the header names are logged, not their values.
        Timber.d("Request Headers = \n%1$s", headers.keySet());
        return headers;
    }

    @Override
    public final byte[] getBody() throws AuthFailureError {
        String body = buildSoapMessage(gymCredentials, param);
        // If the message is null, or UTF-8 encoding is unavailable, the base class body is used
        // instead.
        if (body != null) {
            try {
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // No-op and pass to super.
            }
        }

        return super.getBody();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // The message is rebuilt by calling getBody again only so the failed request can be
            // logged; the error itself then goes to the base class unchanged.
            String body = new String(getBody(), "UTF-8");
            Timber.d("SOAP Request = \n %1$s", body);
        } catch (AuthFailureError | UnsupportedEncodingException e) {
            // Ignore
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        Timber.d(toString());
        isDone = true;
        R parsedObject;
        try {
            // The charset comes from the Content-Type header through HttpHeaderParser, which falls
            // back to ISO-8859-1 when the header names none.
            String xmlString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Timber.d("Response = \n%1$s", xmlString);
            Reader responseReader = new StringReader(xmlString);
            BaseMindBodyResponseParser<R> parser = getXmlParser();
            parsedObject = XmlDataExtractor.extract(responseReader, parser.getBaseTag(), parser);
            throwExceptionIfError(parsedObject);
        }
        catch (ApplicationException e) {
            // Rewraps the response with the application error code as status so error listeners
            // can read it; a missing or non-numeric code keeps the HTTP status.
            String code = e.getErrorCode();
            // For example, error code "9999" becomes status 9999, while
            // "MindBody.UnexpectedServerResponse" from a null parse result keeps the HTTP status,
            // such as 200.
            int status = code != null && code.matches("\\d+") ? Integer.parseInt(code) : response.statusCode;
            response = new NetworkResponse(status, response.data, response.headers, response.notModified);
            return Response.error(new ParseError(response));
        }
        catch (Exception e) {
            // Any other exception from decoding or parsing is wrapped without the network
            // response, so error listeners see no status code.
            return Response.error(new ParseError(e));
        }

        return Response.success(parsedObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public void deliverError(VolleyError error) {
        // Errors for a canceled request are dropped instead of being delivered.
        if (!isCanceled()) {
            super.deliverError(error);
        }
    }

    @Override
    protected void deliverResponse(R response) {
        if (listener != null && !isCanceled()) {
            listener.onResponse(response);
        }
    }

    protected void throwExceptionIfError(BaseMindBodyResponse response) throws ApplicationException{

        boolean throwException = false;
        String errorCode = null;
        String errorMessage = null;

        if (response == null) {
            throwException = true;
            errorCode = "MindBody.UnexpectedServerResponse";
            errorMessage = "Unexpected server response";
        }
        else if ((throwExceptionIfNoSuccess && !response.isSuccess()) || "9999".equals(response.getErrorCode())) {
            throwException = true;
            errorCode = response.getErrorCode();
            errorMessage = response.getMessage();
        }

        if (throwException) {
            throw new ApplicationException(String.format("Error in response for action = %1$s", getSoapAction()), errorCode, errorMessage);
        }
    }

    protected void setThrowExceptionIfNoSuccess(boolean throwExceptionIfNoSuccess) {
        this.throwExceptionIfNoSuccess = throwExceptionIfNoSuccess;
    }

    public void execute() {
        MbDataService.getServiceInstance().wrapRequest(this, Application.getInstance());
    }

    public void setListener(Response.Listener<R> listener) {
        this.listener = listener;
    }}
