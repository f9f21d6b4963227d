// Stand-in for the Facebook SDK's login result.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    /**
     * Null here; the Facebook SDK gives the token just granted.
     */
    public AccessToken getAccessToken() {
        return null;
    }
}
