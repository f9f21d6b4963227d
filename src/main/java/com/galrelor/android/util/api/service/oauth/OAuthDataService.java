/*
 * Keeps one OAuth token per set of OAuthAccessParams, stores it in SharedPreferences and sends
 * Volley requests with a Bearer header once a valid token is at hand. wrapAndSendRequest either
 * parks a request in pendingRequests while a refresh is running, or asks for a current token (from
 * this instance or from a delegate), attaches the header and enqueues it. A refresh sets
 * tokenRefreshInProgress until the refresh call answers, and executePendingRequests then drains
 * the parked requests and notifies registered callbacks. When a TokenRefreshDelegate is set, both
 * the token lookup and the queueing decision are taken from it, so several services can share one
 * refresh.
 */
package com.galrelor.android.util.api.service.oauth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.galrelor.android.util.SafeGson;
import com.galrelor.android.util.TaskCallback;
import com.galrelor.android.util.api.request.GsonRequest;
import com.galrelor.android.util.api.request.MBRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OAuthDataService implements TokenRefreshDelegate {

    private static final String OAUTH_TOKEN_KEY = "oauth_token";

    /**
     * getInstance creates an instance on the first lookup of a params key and returns that same
     * instance afterwards, so matching depends on the equals and hashCode of OAuthAccessParams.
     */
    private static Map<OAuthAccessParams, OAuthDataService> serviceMap = new HashMap<>();

    /**
     * Held in memory and loaded lazily from preferences by getUpdatedToken when still null.
     */
    private OAuthAccessToken token;   //Users Oauth token
    private final SharedPreferences preferences;

    private RequestQueue requestQueue;
    /**
     * When no delegate is set, shouldQueueRequests reads this flag; refreshToken sets it before
     * enqueueing and clears it on both success and failure.
     */
    private AtomicBoolean tokenRefreshInProgress = new AtomicBoolean(false);
    /**
     * Iteration over a synchronized list still needs an explicit lock on the list, which is why
     * both adding and draining take it.
     */
    private final List<com.android.volley.Request> pendingRequests = Collections.synchronizedList
            (new ArrayList<com.android.volley.Request>());
    private List<TaskCallback> refreshTokenCompleteCallbacks = new ArrayList<>();

    private OAuthAccessParams params;

    private OAuthDataService(OAuthAccessParams params, Application context) {
        this.requestQueue = Volley.newRequestQueue(context);
        this.params = params;
        this.preferences = context.getSharedPreferences(params.getPreferencesStoreID(), Context.MODE_PRIVATE);
    }

    public static OAuthDataService getInstance(OAuthAccessParams params, Application context){
        if(!serviceMap.containsKey(params)){
            serviceMap.put(params, new OAuthDataService(params, context));
        }

        return serviceMap.get(params);
    }

    public MBRequest getAccessTokenFromAuthCode(String authCode, final Response.Listener<OAuthAccessToken> callback, Response.ErrorListener failureCallback){
        GsonRequest<OAuthAccessToken> req = new GsonRequest<>(
                com.android.volley.Request.Method.POST,
                params.getTokenServerUrl(),
                OAuthAccessToken.class,
                params.getRetrieveTokenHeaders(),
                params.getRetrieveTokenBody(authCode),
                new Response.Listener<OAuthAccessToken>() {
                    @Override
                    public void onResponse(OAuthAccessToken oAuthAccessToken) {
                        setToken(oAuthAccessToken);
                        callback.onResponse(oAuthAccessToken);
                    }
                },
                failureCallback
        );

        requestQueue.add(req);

        return req;
    }

    /**
     * Passing null clears the stored copy. A token without an expiration is time-stamped first so
     * the saved JSON carries one; commit() writes synchronously.
     */
    public void setToken(OAuthAccessToken token){
        final SharedPreferences.Editor editor = preferences.edit();

        this.token = token;

        if(token == null){
            editor.remove(OAUTH_TOKEN_KEY);
        } else {
            if (token.getExpiration()==null) {
                token.timeStamp();
            }

            editor.putString(OAUTH_TOKEN_KEY, SafeGson.toJson(this.token));
        }

        editor.commit();
    }

    /**
     * Three outcomes: no token anywhere fails at once, a token that doesn't need refreshing is
     * returned as is, and any other token goes through refreshToken.
     */
    @Override
    public void getUpdatedToken(@NonNull final Response.Listener<OAuthAccessToken> tokenCallback, @NonNull final Response.ErrorListener failureCallback){
        if(token == null) {
            // When nothing is stored the empty default string is parsed, and a null result is
            // caught by the check below.
            token = SafeGson.fromJson(preferences.getString(OAUTH_TOKEN_KEY, ""), OAuthAccessToken.class);
        }

        if(token==null) {
            failureCallback.onErrorResponse(new VolleyError("Token is null.  Make sure to call setToken() before running API calls."));
        } else if(!token.needsRefresh()){
            tokenCallback.onResponse(token);
        } else {
            refreshToken(new Response.Listener<OAuthAccessToken>() {
                @Override
                public void onResponse(OAuthAccessToken oAuthAccessToken) {
                    tokenCallback.onResponse(oAuthAccessToken);
                }
            }, failureCallback);
        }
    }

    @Override
    public void addTokenRefreshCompleteCallback(TaskCallback callback) {
        if(!refreshTokenCompleteCallbacks.contains(callback)) {
            refreshTokenCompleteCallbacks.add(callback);
        }
    }

    /**
     * Does nothing while requests should still be queued. Each request is removed before it is
     * fired, so it is sent once even if firing fails.
     */
    public void executePendingRequests(OAuthAccessToken updatedToken){
        if(!shouldQueueRequests()) {
            synchronized (pendingRequests) {
                Iterator<com.android.volley.Request> iterator = pendingRequests.iterator();
                com.android.volley.Request req;

                while (iterator.hasNext()) {
                    req = iterator.next();
                    iterator.remove();
                    attachTokenAndFireRequest(updatedToken, req);
                }
            }

            for (TaskCallback callback : refreshTokenCompleteCallbacks) {
                callback.onTaskComplete();
            }
        }
    }

    private void attachTokenAndFireRequest(OAuthAccessToken updatedToken, final com.android.volley.Request req) {
        try{
            Map<String, String> headers = getAuthorizationHeader(updatedToken);
            // Headers are added into the map the request returns; if anything throws, the request
            // is not enqueued and its error listener, when present, gets a generic error.
            req.getHeaders().putAll(headers);
            requestQueue.add(req);
        } catch(Exception exception) {
            if(req.getErrorListener() != null){
                req.getErrorListener().onErrorResponse(new VolleyError("Attaching authorization header failed."));
            }
        }
    }

    public void deleteToken(){
        token = null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(OAUTH_TOKEN_KEY);
        editor.apply();
    }

    /**
     * Checks the stored copy only, so a token set in memory but later deleted reports false.
     */
    public boolean hasToken(){
        return !TextUtils.isEmpty(preferences.getString(OAUTH_TOKEN_KEY, ""));
    }

    /**
     * Fails at once, returning null, when there is no token or no refresh token. Otherwise it
     * posts the refresh body and returns the enqueued request.
     */
    private MBRequest refreshToken(final Response.Listener<OAuthAccessToken> successListener, final Response.ErrorListener errorListener){
        GsonRequest<OAuthAccessToken> req = null;

        if (token==null || token.getRefreshToken()==null) {
            errorListener.onErrorResponse(new VolleyError("Token is null.  Make sure to call setToken() before running API calls."));
        } else {
            tokenRefreshInProgress.set(true);
            req = new GsonRequest<>(
                    com.android.volley.Request.Method.POST,
                    params.getTokenServerUrl(),
                    OAuthAccessToken.class,
                    params.getRetrieveTokenHeaders(),
                    params.getRefreshTokenBody(token),
                    new Response.Listener<OAuthAccessToken>() {
                        @Override
                        public void onResponse(OAuthAccessToken oAuthAccessToken) {
                            setToken(oAuthAccessToken);
                            tokenRefreshInProgress.set(false);
                            successListener.onResponse(oAuthAccessToken);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //The refresh call failed, but if the current token doesn't need refresh, then we can keep trucking with what we've got
                            tokenRefreshInProgress.set(false);
                            // A failed refresh still succeeds with the old token when it no longer
                            // needs refreshing.
                            if(token!=null && !token.needsRefresh()) {
                                successListener.onResponse(token);
                            } else {
                                errorListener.onErrorResponse(volleyError);
                            }
                        }
                    }
            );
            requestQueue.add(req);
        }

        return req;
    }


    private TokenRefreshDelegate tokenRefreshDelegate;

    /**
     * Registers a callback with the delegate so that when the delegate's refresh completes, this
     * instance flushes its own parked requests.
     */
    public void setTokenRefreshDelegate(TokenRefreshDelegate delegate) {
        this.tokenRefreshDelegate = delegate;

        if(this.tokenRefreshDelegate != null) {
            this.tokenRefreshDelegate.addTokenRefreshCompleteCallback(new TaskCallback<OAuthAccessToken>() {
                @Override
                public void onTaskComplete(OAuthAccessToken result) {
                    executePendingRequests(result);
                }
            });
        }
    }

    /**
     * Requests arriving during a refresh wait in pendingRequests; others get a token first and are
     * sent right away.
     */
    public void wrapAndSendRequest(final com.android.volley.Request req){

        if(shouldQueueRequests()) {
            synchronized (pendingRequests) {
                pendingRequests.add(req);
            }
        } else {
            updateTokenSendRequest(req);
        }
    }

    private void updateTokenSendRequest(final Request req) {
        Response.Listener<OAuthAccessToken> tokenCallback = new Response.Listener<OAuthAccessToken>() {
            @Override
            public void onResponse(OAuthAccessToken oAuthAccessToken) {
                // The token is stored before the request fires, and then requests parked during
                // the lookup are flushed with the same token.
                setToken(oAuthAccessToken);
                attachTokenAndFireRequest(oAuthAccessToken, req);
                executePendingRequests(oAuthAccessToken);
            }
        };

        if (tokenRefreshDelegate != null) {
            tokenRefreshDelegate.getUpdatedToken(tokenCallback, req.getErrorListener());
        } else {
            getUpdatedToken(tokenCallback, req.getErrorListener());
        }
    }

    @Override
    public boolean shouldQueueRequests() {
        if(tokenRefreshDelegate != null){
            return tokenRefreshDelegate.shouldQueueRequests();
        }else{
            return tokenRefreshInProgress.get();
        }
    }

    /**
     * For an access token "abc" the header is "Authorization: Bearer abc".
     */
    private static Map<String, String> getAuthorizationHeader(OAuthAccessToken oAuthAccessToken) {
        Map<String, String> header = new HashMap<>();
        String authHeader = "Bearer " + oAuthAccessToken.getAccessToken();
        header.put("Authorization", authHeader);
        return header;
    }
}
