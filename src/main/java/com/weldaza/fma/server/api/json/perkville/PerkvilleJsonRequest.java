package com.weldaza.fma.server.api.json.perkville;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.server.utils.ApiCallUtils;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.data.services.http.services.MbDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This is the an abstract class for all Perkville Json request
 */
abstract class PerkvilleJsonRequest<T> extends MBRequest<T> {

    private Response.Listener<T> listener;

    /**
     * Constructor setting up Perkville Json request -- adds
     * Auth Headers -- merges all Mindbody required headers --
     *
     * @param method Http Method (GET, POST etc.)
     * @param url     full url of the request
     * @param listener returns T
     * @param errorListener returns VolleyError
     * @param username Perkville username
     * @param password Perkville password
     */
    /* package */ PerkvilleJsonRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener,
                                       String username, String password) {
        super(method, url, errorListener);

        Timber.d("REQUEST=%1$s ::\n%2$s", method, url);

        // save out out listener
        this.listener = listener;

        // Basic auth credential, e.g. "user:pass" becomes "Basic dXNlcjpwYXNz". NO_WRAP keeps the
        // header on one line. getBytes() uses the platform default charset.
        String auth = String.format(Locale.US, "%s:%s", username, password);
        auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        updateHeader("Authorization", auth);
    }

    /**
     * Adds all required headers to this request
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headerMap = super.getHeaders();

        headerMap.putAll(ApiCallUtils.getHeaders());

        // Credentials are kept out of the log
        Map<String, String> loggedHeaders = new HashMap<>(headerMap);
        loggedHeaders.remove("Authorization");
        Timber.d("PerkVille Request Headers = \n%1$s", loggedHeaders);

        return headerMap;
    }

    /**
     * Appends the uri encoded params to the base URL
     * Ex: base + ? + x=1&y=2&z=3&
     * <p/>
     * Values are URL encoded as UTF-8
     *
     * @param url    base url
     * @param params extra params for encoding
     * @return true url string
     */
    private static String getGetUrl(String url, Map<String, String> params) {
        // A null or empty map returns the URL unchanged, with no "?".
        if (params == null || params.size() == 0) {
            return url;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append('?');

        // Every pair ends with '&', including the last one. Only values are encoded; keys go in as
        // given. If encoding fails, the value is sent empty.
        for(Map.Entry<String, String> entry : params.entrySet()) {
            String value = "";
            try {
                value = URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Timber.e("Caught UnsupportedEncodingException");
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(value);
            sb.append('&');
        }

        url = sb.toString();

        return url;
    }

    /**
     * Builds the full URI from the given API URI  config and the passed in relative API method URI
     *
     * @param relativeApiMethodUri relative API method URI
     * @param uriParams the parameters to include in the request
     * @return uri as a string
     */
    protected static String buildFullUri(String relativeApiMethodUri, Map<String, String> uriParams) {
        String fullUrl;

        fullUrl = ApplicationConstants.PKV_API_URI + relativeApiMethodUri;

        return getGetUrl(fullUrl, uriParams);
    }

    protected static String buildFullUri(String relativeApiMethodUri) {
        return ApplicationConstants.PKV_API_URI + relativeApiMethodUri;
    }


    /**
     * Covert the server response to a JSON object
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            Timber.d("PerkVille Response = \n%1$s", json);

            JSONObject jsonObject = new JSONObject(json);

            return Response.success(parseResponse(jsonObject),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            Timber.e("Failed to parse JSON");
            return Response.error(new ParseError(e));
        }

    }

    /**
     * Subclasses to override to return specific data model
     * @param response server response as a JSONObject
     * @return data model
     */
    protected abstract T parseResponse(JSONObject response);


    /**
     * Deliver the response as T returned as the server response model
     */
    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * 4xx responses are parsed and delivered as regular responses; one that doesn't parse goes to
     * the error listener.
     */
    @Override
    public void deliverError(VolleyError error) {

        if(error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 499) {
            Response<T> response = parseNetworkResponse(error.networkResponse);
            if (response.isSuccess()) {
                deliverResponse(response.result);
            } else {
                super.deliverError(error);
            }
        }else {
            super.deliverError(error);
        }

    }

    public void execute() {
        // Uses the queue without certificate pinning.
        MbDataService.getServiceInstance().getNoPinningRequestQueue().add(this);
    }
}
