// Stand-in for Crashlytics (crash reports): nothing is reported.
package com.crashlytics.android;

public class Crashlytics {
}
