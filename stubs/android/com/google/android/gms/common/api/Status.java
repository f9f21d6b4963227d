// Stand-in for Google Play services: the result of a call.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status();

    @Override
    public String toString() {
        return "Status{SUCCESS}";
    }
}
