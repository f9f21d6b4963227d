package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.server.utils.ApiCallUtils;
import com.google.gson.Gson;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Token;

/**
 * Builds and sends the POST token calls to the generate-token URL on the pinned queue, bypassing
 * the wrapRequest token check.
 */
public class TokenService {

    private MbDataService mbDataService;

    public TokenService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    /**
     * Get an access token for the MB_OAuth client credentials
     *
     * @param successListener callback listener for success. Is passed a Token object
     * @param failureListener callback listener for failure. Is passed a VolleyError object.
     */
    public void getAccessToken(Response.Listener<Token> successListener, Response.ErrorListener failureListener) {
        Gson gsonInstance = mbDataService.getGsonInstance();
        // The body comes from a fixed model, so each call posts the same payload.
        String jsonBody = gsonInstance.toJson(ApiCallUtils.GENERIC_TOKEN_MODEL);

        GsonRequest<Token> jsObjRequest =
                new GsonRequest<Token>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), jsonBody, successListener, failureListener);

        // Tagged with the current activity, possibly null, so cancelRequests for that activity
        // also cancels this call.
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Get Engage secret credentials for OAuth
     */
    public void getEngageAccessToken(Response.Listener<Token> successListener, Response.ErrorListener failureListener) {
        Gson gsonInstance = mbDataService.getGsonInstance();
        String jsonBody = gsonInstance.toJson(ApiCallUtils.ENGAGE_TOKEN_MODEL);
        GsonRequest<Token> jsObjRequest =
                new GsonRequest<Token>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), jsonBody, successListener, failureListener);
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Get user token
     *
     * @param username        username
     * @param password        password
     * @param successListener callback listener for success. Is passed a Token object
     * @param failCallback    callback listener for failure. Is passed a VolleyError object.
     */
    public void getUserToken(String username, String password, Response.Listener<Token> successListener, Response.ErrorListener failCallback) {
        Gson gsonInstance = mbDataService.getGsonInstance();
        String jsonBody = gsonInstance.toJson(ApiCallUtils.getUserTokenModel(username, password));

        GsonRequest<Token> jsObjRequest =
                new GsonRequest<Token>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), jsonBody, successListener, failCallback);

        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(jsObjRequest);
        // Reset immediately after enqueuing, not when the response arrives.
        MbDataService.setSearchIdActive(false);
    }

    /**
     * Get user token
     *
     * @param username        username
     * @param password        password
     * @param successListener callback listener for success. Is passed a Token object
     * @param failCallback    callback listener for failure. Is passed a VolleyError object.
     */
    public void getUserSubscriberToken(String username, String password, String subscriberId, Response.Listener<Token> successListener, Response.ErrorListener failCallback) {
        Gson gsonInstance = mbDataService.getGsonInstance();
        // The subscriber id is passed through to the model unchanged, with no check here.
        String jsonBody = gsonInstance.toJson(ApiCallUtils.getUserSubscriberTokenModel(username, password, subscriberId));

        GsonRequest<Token> jsObjRequest = new GsonRequest<Token>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), jsonBody, successListener, failCallback);

        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(jsObjRequest);
        // As with the other user logins, the search flag is reset at send time.
        MbDataService.setSearchIdActive(false);
    }

    /**
     * Get user token
     *
     * @param facebookToken   facebookToken
     * @param successListener callback listener for success. Is passed a Token object
     * @param failCallback    callback listener for failure. Is passed a VolleyError object.
     */
    public void getFacebookToken(String facebookToken, Response.Listener<Token> successListener, Response.ErrorListener failCallback) {
        Gson gsonInstance = mbDataService.getGsonInstance();
        // The Facebook token is placed into the request body model unchanged, with no check here.
        String jsonBody = gsonInstance.toJson(ApiCallUtils.getFacebookTokenModel(facebookToken));

        GsonRequest<Token> jsObjRequest =
                new GsonRequest<Token>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), jsonBody, successListener, failCallback);

        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        mbDataService.getRequestQueue().add(jsObjRequest);
        // Reset at send time, whether or not the login later succeeds.
        MbDataService.setSearchIdActive(false);
    }

}
