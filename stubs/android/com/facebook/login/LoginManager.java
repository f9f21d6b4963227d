// Stand-in for the Facebook SDK's login: no sign-in screen can be shown here, so nothing happens.
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.Collection;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
    }
}
