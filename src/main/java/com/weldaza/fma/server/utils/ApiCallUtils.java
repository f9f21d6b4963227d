/*
 * Builds HTTP header maps and OAuth2 token request models for calls to the booking API. Every
 * header map except the getBaseHeadersWithToken ones starts with a User-Agent entry. It then adds
 * either a Basic Authorization taken from the selected Endpoint or a Bearer access token, and the
 * site-scoped variants also add a SiteId. The selected Endpoint is one static field shared by all
 * callers, so it decides both the Basic credential and the token URL for every later call. Token
 * models all use the same scope and the password grant, except the Facebook model, which uses the
 * facebooktoken grant.
 */
package com.weldaza.fma.server.utils;

import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.HttpUtil;
import com.galrelor.domain.SubscriberTokenModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.TokenModel;
import com.galrelor.domain.apiModels.FacebookTokenModel;

import java.util.HashMap;

public class ApiCallUtils {

    private static final String FACEBOOK_GRANT_TYPE = "facebooktoken";
    private static final String DEFAULT_GRANT_TYPE = "password";
    private static final String DEFAULT_SCOPE = "urn:mboframeworkapi";

    public static final TokenModel GENERIC_TOKEN_MODEL = new TokenModel("api_user", "GENERIC_PASSWORD_PLACEHOLDER", DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);
    public static final TokenModel ENGAGE_TOKEN_MODEL = new TokenModel("engage_user", "ENGAGE_PASSWORD_PLACEHOLDER", DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);

    /**
     * Process-wide selection that starts as PRODUCTION; getBaseHeaders() and getGenerateTokenURL()
     * read it on each call.
     */
    private static Endpoint endpoint = Endpoint.PRODUCTION;

    public static void setEndpoint(Endpoint endpoint) {
        // A null argument is ignored, so the previously selected endpoint stays in effect.
        if(endpoint != null) {
            ApiCallUtils.endpoint = endpoint;
        }
    }

    public static Endpoint getEndpoint() {
        return endpoint;
    }

    public static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", HttpUtil.getUserAgent());

        return headers;
    }

    public static HashMap<String, String> getBaseHeaders() {
        HashMap<String, String> headers = getHeaders();
        // The endpoint's baseHeader is appended after "Basic " exactly as stored, with no encoding
        // done here.
        headers.put("Authorization", "Basic " + getEndpoint().baseHeader);

        return headers;
    }

    public static HashMap<String, String> getBaseHeaders(Token token) {
        HashMap<String, String> headers = getHeaders();
        // The token must be non-null, since getAccessToken() is called on it directly.
        headers.put("Authorization", "Bearer " + token.getAccessToken());

        return headers;
    }

    public static HashMap<String, String> getBaseHeaders(Token token, String siteID) {
        HashMap<String, String> headers = getBaseHeaders(token);
        headers.put("SiteId", siteID);

        return headers;
    }

    public static String getGenerateTokenURL() {
        return endpoint.auth + "issue/oauth2/token";
    }

    public static TokenModel getUserSubscriberTokenModel(String username, String password, String subscriberID) {
        return new SubscriberTokenModel(username, password, DEFAULT_SCOPE, DEFAULT_GRANT_TYPE, subscriberID);
    }

    public static FacebookTokenModel getFacebookTokenModel(String token) {
        return new FacebookTokenModel(token, DEFAULT_SCOPE, FACEBOOK_GRANT_TYPE);
    }

    public static TokenModel getUserTokenModel(String username, String password) {
        return new TokenModel(username, password, DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);
    }

    /**
     * Unlike getHeaders-based variants, this map has no User-Agent and takes the token from
     * MBAuth; with no user token the map comes back empty.
     */
    public static HashMap<String, String> getBaseHeadersWithToken() {
        HashMap<String, String> headers = new HashMap<>();

        Token token = MBAuth.getUserToken();
        if(token != null) {
            headers.put("Authorization", "Bearer " + token.getAccessToken());
        }

        return headers;
    }

    public static HashMap<String, String> getBaseHeadersWithToken(String siteID) {
        HashMap<String, String> headers = ApiCallUtils.getBaseHeadersWithToken();
        // SiteId is added even when the map has no Authorization entry.
        headers.put("SiteId", siteID);

        return headers;
    }
}
