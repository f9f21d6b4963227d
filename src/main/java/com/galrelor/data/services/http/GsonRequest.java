package com.galrelor.data.services.http;

import com.android.volley.Response;

import java.util.Map;

/**
 * The JSON request of {@link com.galrelor.android.util.api.request.GsonRequest}, under the name
 * the data services use; it is also a {@link MBRequest} of this package, so it can go through
 * MbDataService.wrapRequest.
 */
public class GsonRequest<T> extends com.galrelor.android.util.api.request.GsonRequest<T> {

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, body, listener, errorListener);
    }
}
