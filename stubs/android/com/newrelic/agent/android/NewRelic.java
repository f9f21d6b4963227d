// Stand-in for New Relic monitoring: nothing is reported.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {
    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public NewRelic withApplicationVersion(String version) {
        return this;
    }

    public void start(Context context) {
    }

    /**
     * Always true here; no id is recorded.
     */
    public static boolean setUserId(String userId) {
        return true;
    }
}
