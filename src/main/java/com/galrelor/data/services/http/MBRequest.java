/*
 * Base Volley request that keeps one header map, filled by setHeaders or updateHeader and returned
 * from getHeaders, and logs server error bodies and cancellations through Timber.
 * parseNetworkError marks the request done, and after that cancel does nothing, so a request that
 * has already failed is neither cancelled nor logged again.
 */
package com.galrelor.data.services.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Base request class with mutable headers and logging of network errors and cancellations
 *
 */
public abstract class MBRequest<T> extends Request<T> {

    /**
     * Set only by parseNetworkError; once true, cancel skips both the log line and the
     * cancellation.
     */
    protected boolean isDone;
    /**
     * Null until setHeaders or updateHeader runs; the map is kept by reference, so updateHeader
     * also writes into a map that was passed to setHeaders.
     */
    private Map<String, String> headers;

    public MBRequest(String url, Response.ErrorListener listener) {
        super(url, listener);
    }

    public MBRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With no headers set or added, Volley's empty map is returned.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        isDone = true;
        final NetworkResponse response = volleyError.networkResponse;
        // The body is decoded with the charset named in the response headers; if Java does not
        // support that name, the catch block takes over.
        if (response != null && response.data != null) {
            try {
                String charset = HttpHeaderParser.parseCharset(response.headers);
                String responseString = new String(response.data, charset);
                Timber.d("ERR_RESPONSE :: STATUS=%1$s :: CONTENT=%2$s :: ERROR=%3$s", response.statusCode, responseString, volleyError.getMessage());
            } catch (final UnsupportedEncodingException e) {
                // Fallback: a non-empty body is decoded with the platform default charset, while
                // an empty one is logged as null content with the exception's cause and message.
                if(response.data.length > 0) {
                    String responseString = new String(response.data);
                    Timber.d("ERR_RESPONSE :: STATUS=%1$s :: CONTENT=%2$s :: ERROR=%3$s", response.statusCode, responseString, e.getMessage());
                } else {

                    String errorMessage = null;
                    if(e.getCause() != null) {
                        errorMessage = e.getCause().toString() + ":" + e.getMessage();
                    } else {
                        errorMessage = e.getMessage();
                    }

                    Timber.d("ERR_RESPONSE :: STATUS=%1$s :: CONTENT=null :: ERROR=%2$s", response.statusCode, errorMessage);
                }
            }
        } else {
            // With no response or no body there is nothing to decode, so only the error's string
            // form and message are logged.
            Timber.d("ERR_RESPONSE:: null request for volley error::ERROR=%1$s::%2$s", volleyError.toString(), volleyError.getMessage());
        }
        // Logging never changes the outcome; the base implementation's result is what gets
        // returned.
        return super.parseNetworkError(volleyError);
    }

    @Override
    public void cancel() {
        // A request that already went through parseNetworkError counts as finished, so it is not
        // logged or cancelled here.
        if (!isDone) {
            // only header names are logged, values may hold the bearer token
            Timber.d("CANCELLED REQUEST=%1$s::HEADERS=%2$s", this.getUrl(), headers != null ? headers.keySet().toString() : "");
            super.cancel();
        }
    }

    /**
     * Updates or adds new header
     * @param key Header key
     * @param value Header value
     */
    public void updateHeader(String key, String value) {
        // Created on demand so a header can be added without calling setHeaders first; getHeaders
        // then returns this map instead of the base one.
        if(headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }

    public boolean isDone() {
        return this.isDone;
    }
}
