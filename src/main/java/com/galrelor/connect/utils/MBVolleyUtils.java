/*
 * Helpers for Volley-based networking: a TLS socket factory whose only trust manager is
 * PubKeyManager, a check that runs a callback once every request in a list reports done, and a
 * parser that turns a Volley error body into an ErrorCodeResponse.
 */
package com.galrelor.connect.utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.server.security.PubKeyManager;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.apiModels.ErrorCodeResponse;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MBVolleyUtils extends Volley {

    public static SSLSocketFactory getMboSslSocketFactory() {
        try {
            final TrustManager[] tm = new TrustManager[]{new PubKeyManager()};
            assert tm != null;
            SSLContext context = SSLContext.getInstance("TLS");
            assert context != null;
            // Null key managers and random source leave those to the platform defaults; only the
            // trust decision is replaced.
            context.init(null, tm, null);
            return context.getSocketFactory();
        } catch (KeyManagementException e) {
            // Both checked exceptions become a RuntimeException that carries no message or cause.
            throw new RuntimeException();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException();
        }
    }

    /**
     * An empty list fires the callback at once, and each call that finds every request done fires
     * it again.
     */
    public static void checkRequestsFinished(List<MBRequest<?>> requests, TaskCallback<?> taskCallback) {
        for (MBRequest<?> request : requests) {
            if (!request.isDone()) {
                return;
            }
        }

        taskCallback.onTaskComplete();
    }

    public static ErrorCodeResponse getErrorResponseFromVolleyError(VolleyError volleyError) {
        ErrorCodeResponse errorResponse = null;

        // Returns null when the error, its network response or the response body is missing or
        // empty; the body is decoded with the platform default charset.
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data.length > 0) {
            errorResponse = SafeGson.fromJson(new String(volleyError.networkResponse.data), ErrorCodeResponse.class);
        }

        return errorResponse;
    }
}
