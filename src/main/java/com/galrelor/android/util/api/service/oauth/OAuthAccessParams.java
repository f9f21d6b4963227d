package com.galrelor.android.util.api.service.oauth;

import java.util.Map;

/**
 * What an OAuthDataService needs to know about one token server. Services are shared per params
 * value, so implementations define equals and hashCode.
 */
public interface OAuthAccessParams {

    String getPreferencesStoreID();

    String getTokenServerUrl();

    Map<String, String> getRetrieveTokenHeaders();

    String getRetrieveTokenBody(String authCode);

    String getRefreshTokenBody(OAuthAccessToken token);
}
