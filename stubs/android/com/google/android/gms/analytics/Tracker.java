// Stand-in for Google Analytics' tracker: hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    public void send(Map<String, String> hit) {
    }
}
