// Stand-in for Google Play services' location services.
package com.google.android.gms.location;

public final class LocationServices {
    public static final Object API = new Object();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
