/*
 * Base for Volley requests to the JSON engage endpoint. A subclass gives the HTTP method and the
 * URL, usually built with buildFullUri, and implements parseResponse to turn the decoded body into
 * its result. This class supplies the shared headers, logs requests and errors, wraps JSON and
 * charset failures as a ParseError, and passes results to the listener. execute adds the request
 * directly to the data service's request queue.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.server.utils.ApiCallUtils;
import com.galrelor.data.services.http.services.MbDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import timber.log.Timber;

public abstract class FmaRequest<T> extends Request<T> {

    /**
     * Ten seconds; the constructor pairs it with zero retries, so each request gets a single
     * attempt.
     */
    public static final int TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    private Response.Listener<T> listener;

    public FmaRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1.0F));
    }

    protected abstract T parseResponse(String json) throws JSONException;

    /**
     * Builds a query string from the map. For example, base "x" with {id: "a b"} gives
     * "x?id=a+b&", because URLEncoder encodes a space as a plus and an ampersand follows every
     * pair. Keys are added as they are, in the map's iteration order.
     */
    private static String getGetUrl(String baseUrl, Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return baseUrl;
        }

        StringBuilder buffer = new StringBuilder(baseUrl).append('?');
        String encodedParam;

        for (Map.Entry<String ,String> entry : params.entrySet()) {
            encodedParam = "";
            try {
                encodedParam = URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails the value is left empty, so the key still appears as "key=".
                Timber.e("Caught UnsupportedEncodingException");
            }

            buffer.append(entry.getKey()).append('=').append(encodedParam);
            buffer.append('&');
        }

        return buffer.toString();
    }

    protected static String buildFullUri(String relativeApiMethodUri, Map<String, String> uriParams) {
        String baseUrl = ApiCallUtils.getEndpoint().engage + relativeApiMethodUri;
        return FmaRequest.getGetUrl(baseUrl,uriParams);
    }

    protected static String buildFullUri(String relativeApiMethodUri) {
        return ApiCallUtils.getEndpoint().engage + relativeApiMethodUri;
    }

    /*
     * Headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ApiCallUtils.getHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Timber.e(toString());
        Timber.e("error=%s", volleyError.getMessage());
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        Response parsedResponse;
        Timber.d(toString());
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Timber.d("Response = \n%s", jsonString);

            T resultObject = parseResponse(jsonString);

            parsedResponse = Response.success(resultObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            Timber.e("Failed to parse response");
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed result is dropped silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void execute() {
        MbDataService.getServiceInstance().getRequestQueue().add(this);
    }
}
