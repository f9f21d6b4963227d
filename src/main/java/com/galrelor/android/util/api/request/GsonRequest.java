/*
 * Sends an HTTP request whose JSON response is parsed into an instance of a given class and handed
 * to any number of subscribed success and error listeners. The constructor registers the first
 * listeners and sets a single-attempt retry policy. Volley then calls getBody and
 * getBodyContentType to send the request, parseNetworkResponse to decode the reply, and
 * deliverResponse or deliverError to pass the result to every listener. Each listener list is
 * guarded by its own lock and copied before delivery, and removing the last listener when both
 * lists are empty cancels the request.
 */
package com.galrelor.android.util.api.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrelor.android.util.SafeGson;
import com.galrelor.android.util.log.MBLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonRequest<T> extends MBRequest<T> implements Response.ErrorListener {

    public static final String APPLICATION_JSON_CONTENT_TYPE = "application/json";

    private static final String TAG = "MBDataService";
    private static final int TIMEOUT_MS = 30 * 1000;

    private final Class<T> clazz;
    /**
     * Success listeners, guarded by synchronizing on this list itself. Duplicates are kept, so a
     * listener subscribed twice is called twice.
     */
    private final List<Response.Listener<T>> listeners;
    private final List<Response.ErrorListener> errorListeners;
    // The body as json string
    private final String body;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // With a null body, getBody defers to the base request.
        this(method, url, clazz, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, 
                       String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The base request gets no error listener. Errors reach getErrorListener, which returns
        // this request, and onErrorResponse then passes them to each entry in errorListeners.
        super(method, url, null);

        this.clazz = clazz;
        setHeaders(headers);
        this.listeners = new ArrayList<>();
        this.errorListeners = new ArrayList<>();
        this.body = body;

        subscribe(listener);
        subscribe(errorListener);

        // A 30 s timeout, zero retries and a backoff multiplier of 1.0 mean each request is tried
        // once and fails after 30 000 ms without an answer.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1.0f));
    }

    @Override
    protected void deliverResponse(T response) {
        List<Response.Listener<T>> currentListeners;
        synchronized (listeners) {
            // A snapshot is iterated so a listener can subscribe or unsubscribe inside its own
            // callback without a ConcurrentModificationException, and no lock is held while
            // listener code runs.
            currentListeners = new ArrayList<>(listeners);
        }
        for (Response.Listener<T> listener : currentListeners) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Sends Volley's error path through the same delivery used by getErrorListener.
        onErrorResponse(error);
    }

    @Override
    public Response.ErrorListener getErrorListener() {
        return this;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if(body != null) {
            try {
                // Sent as UTF-8, which matches the JSON content type returned by
                // getBodyContentType.
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException err) {
                MBLog.e(GsonRequest.class.getName(), "getBody", err);
            }
        }
        // Reached when there is no body, or when UTF-8 encoding failed and was logged.
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return APPLICATION_JSON_CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        // Marked finished before decoding, so isDone is true even when parsing ends in an error.
        isDone = true;
        try {
            // The bytes are decoded with the charset that HttpHeaderParser reads from the response
            // headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            T responseObject = SafeGson.fromJson(json, clazz);

            // A null result is an error only when the server declared a Content-Type without
            // application/json, for example text/html. A null result with a JSON or absent
            // Content-Type still succeeds with a null object. The header key is matched exactly,
            // so a lowercase content-type key skips this check.
            if (responseObject == null && response.headers != null
                    && response.headers.containsKey("Content-Type")
                    && !response.headers.get("Content-Type").contains(APPLICATION_JSON_CONTENT_TYPE)) {

                MBLog.e(TAG, "ERR_RESPONSE::" + response.statusCode + "::FROM=" + getUrl() + " :: Invalid content type from server");
                VolleyError noJson = new VolleyError(response);
                // Going through parseNetworkError logs the status and body and sets isDone before
                // Volley delivers the error.
                return Response.error(parseNetworkError(noJson));
            }

            if (!TextUtils.isEmpty(json)) {
                // Line breaks are stripped only from the logged copy, after the object has already
                // been parsed.
                json = json.replace("\n", "").replace("\r", "");
            }
            MBLog.d(TAG, "RESPONSE::STATUS=" + response.statusCode + "::FROM=" + getUrl() + " ::CONTENT=" + json);
            return Response.success(
                    responseObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // For logging only, the raw bytes fall back to the platform default charset.
            if (response.data != null && response.data.length > 0) {
                MBLog.d(TAG, "RESPONSE::STATUS=" + response.statusCode + "::FROM=" + getUrl() + " ::CONTENT=" + new String(response.data) + "::ERROR=" + e.getMessage());
            } else {
                MBLog.d(TAG, "RESPONSE::STATUS=" + response.statusCode + "::FROM=" + getUrl() + " ::CONTENT=null::ERROR=" + e.getMessage());
            }
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Adds a {@link com.android.volley.Response.Listener} to associate with this request
     * multiple {@link com.android.volley.Response.Listener} can be subscribed to the same request,
     * each response will be delivered to each of the subscribers.
     */
    public void subscribe(final Response.Listener<T> listener) {

        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a {@link com.android.volley.Response.Listener} from request.
     * If this is the last listener and there are no {@link com.android.volley.Response.ErrorListener}
     * remaining the request will be canceled.
     */
    public void unsubscribe(final Response.Listener<T> listener) {

        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);

                // The request is cancelled only when both the success and error lists are empty
                // after removal. List.remove drops a single occurrence, so a listener subscribed
                // twice must be unsubscribed twice.
                if (listeners.isEmpty() && errorListeners.isEmpty()) {
                    cancel();
                }
            }
        }
    }

    /**
     * Adds a {@link com.android.volley.Response.ErrorListener} to associate with this request
     * multiple {@link com.android.volley.Response.ErrorListener} can be subscribed to the same request,
     * each response will be delivered to each of the subscribers
     */
    public void subscribe(final Response.ErrorListener listener) {

        if (listener != null) {
            synchronized (errorListeners) {
                errorListeners.add(listener);
            }
        }
    }

    public List<Response.ErrorListener> getErrorListeners() {
        synchronized (errorListeners) {
            // Returns a copy, so callers cannot change the subscriptions through it.
            return new ArrayList<>(errorListeners);
        }
    }

    /**
     * Removes a {@link com.android.volley.Response.ErrorListener} from request.
     * If this is the last listener and there are no {@link com.android.volley.Response.Listener}
     * remaining the request will be canceled
     */
    public void unsubscribe(final Response.ErrorListener listener) {
        if (listener != null) {
            synchronized (errorListeners) {
                errorListeners.remove(listener);

                if (errorListeners.isEmpty() && listeners.isEmpty()) {
                    cancel();
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        final List<Response.ErrorListener> currentErrorListeners;
        synchronized (errorListeners) {
            // Uses the same snapshot rule as deliverResponse, so error listeners may unsubscribe
            // during their callback.
            currentErrorListeners = new ArrayList<>(errorListeners);
        }

        for (Response.ErrorListener errorListener : currentErrorListeners) {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        }
    }
}
