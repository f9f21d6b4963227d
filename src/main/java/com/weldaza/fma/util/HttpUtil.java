/*
 * Builds the User-Agent text from the app's label, its version constant and the Android release.
 */
package com.weldaza.fma.util;

import android.os.Build;

import com.weldaza.fma.Application;

public class HttpUtil {

    /**
     * @return "AppName/version (Android release)"
     */
    public static String getUserAgent() {
        Application application = Application.getInstance();
        // The label as the user sees it, read through the package manager.
        CharSequence appName = application.getApplicationInfo().loadLabel(application.getPackageManager());
        return appName + "/" + Application.APP_VERSION + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
