/*
 * Adds logging and per-request headers on top of the base HTTP request. Headers given to
 * setHeaders replace the base request's headers and can be changed later with updateHeader. The
 * method, URL, headers and body are logged when the request is attached to a queue. Error
 * responses and cancellations are logged before the base class handles them. isDone is a flag set
 * here on errors and by GsonRequest when it parses a response.
 */
package com.galrelor.android.util.api.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrelor.android.util.log.MBLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class MBRequest<T> extends com.galrelor.data.services.http.MBRequest<T> {

    private static final String TAG = "MBDataService";
    /**
     * Held by reference, not copied. Null means the base request's headers are used.
     */
    private Map<String,String> headers;
    protected boolean isDone;

    public MBRequest(String url, Response.ErrorListener listener) {
        super(url, listener);
    }

    public MBRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public void setHeaders(Map<String,String> headers){
        this.headers = headers;
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        // With no headers set, the base request's headers are returned.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError){

        isDone = true;
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            try {
                // The body is decoded with the response charset only for this log line. The error
                // goes on to the base class unchanged.
                MBLog.d(TAG, "ERR_RESPONSE::" + "STATUS=" + response.statusCode+"::FROM="+getUrl()+" ::CONTENT="+new String(response.data, HttpHeaderParser.parseCharset(response.headers))+"::ERROR="+volleyError.getMessage());
            } catch (UnsupportedEncodingException e) {
                if (response.data != null && response.data.length > 0) {
                    MBLog.d(TAG, "ERR_RESPONSE::" + "STATUS=" + response.statusCode+"::FROM="+getUrl()+" ::CONTENT="+new String(response.data)+"::ERROR="+e.getMessage());
                } else {
                    // When there is no body to show, the exception's cause, if any, is put before
                    // its message.
                    String error = e.getCause() != null ?  e.getCause().toString() + ":" + e.getMessage() : e.getMessage();
                    MBLog.d(TAG, "ERR_RESPONSE::" + "STATUS=" + response.statusCode+"::FROM="+getUrl()+" ::CONTENT=null::ERROR="+error);

                }
            }
        }else{
            MBLog.d(TAG, "ERR_RESPONSE:: null response for " + getUrl() + "::ERROR=" + volleyError.toString() +"::"+ volleyError.getMessage());
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {

        MBLog.d(TAG, "REQUEST=" + getMethod() + "::" + getUrl() + "::HEADERS=" + (headers != null ?  headers.toString() : ""));
        try {
            // Logging uses the platform default charset. Any exception, including one from a null
            // body, is ignored so that logging never stops the request from being queued.
            String body = new String(getBody());
            if (!TextUtils.isEmpty(body))
                MBLog.d(TAG, "BODY=" + body.replace("\n", "").replace("\r", ""));
        } catch (Exception e) {}
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public void cancel(){
        MBLog.d(TAG, "CANCELLED REQUEST=" + getUrl() + "::HEADERS=" + (headers != null ?  headers.toString() : ""));
        super.cancel();
    }
    
    public void updateHeader(String key, String value) {
        // Writes into the map given to setHeaders, so setHeaders must first be called with a
        // modifiable map. The caller's map sees the change too.
        headers.put(key, value);
    }

    public boolean isDone() {
        return isDone;
    }
}
