// Stand-in for the Facebook SDK: no one is ever signed in to Facebook here.
package com.facebook;

public final class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    /**
     * Always true here; the Facebook SDK compares the token's expiry with the current time.
     */
    public boolean isExpired() {
        return true;
    }
}
