// Stand-in for Google Play services' geofence: a circle around a point, named by a request id.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private String requestId;
    private int transitionTypes;
    private double latitude;
    private double longitude;
    private float radius;

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + " t=" + transitionTypes + "]";
    }

    public static final class Builder {
        private final Geofence fence = new Geofence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            fence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        /**
         * Ignored here, so fences never expire.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        /**
         * No checks here, unlike Google Play services, whose build() throws when the request id,
         * transition types, region or expiration is unset.
         */
        public Geofence build() {
            return fence;
        }
    }
}
