package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request for a client of one site (the subscriber).
 */
public class SubscriberTokenModel extends TokenModel {

    @SerializedName("subscriberId")
    private final String subscriberId;

    public SubscriberTokenModel(String username, String password, String scope, String grantType, String subscriberId) {
        super(username, password, scope, grantType);
        this.subscriberId = subscriberId;
    }
}
