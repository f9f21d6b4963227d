// Stand-in for Fabric, which starts Crashlytics: nothing is started.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
