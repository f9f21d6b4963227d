package com.galrelor.domain;

import com.galrelor.android.util.api.service.oauth.OAuthAccessToken;

/**
 * Token of the booking service's token endpoint, with the kind of session it opens.
 */
public class Token extends OAuthAccessToken {

    public enum TokenState {
        /** A client is logged in. */
        User,
        /** Anonymous access. */
        Access
    }

    private TokenState state;

    public TokenState getState() {
        return state;
    }

    public void setState(TokenState state) {
        this.state = state;
    }
}
