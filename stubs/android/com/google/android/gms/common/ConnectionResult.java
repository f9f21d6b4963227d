// Stand-in for Google Play services (a program on the phone that is not here): a connection result.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
