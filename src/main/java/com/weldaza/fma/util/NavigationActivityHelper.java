package com.weldaza.fma.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.TutorialActivity;

/**
 * Starts the app's screens and builds the fragments other screens push.
 */
public class NavigationActivityHelper {

    public static void startTutorialActivity(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the main screen in a new task, so it can be called with the application context; the
     * extras are handed on to it.
     */
    public static void startMainNavigationActivity(Context context, Bundle extras) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startAuthenticationActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), AuthenticationActivity.class), requestCode);
    }

    public static Fragment getLoginFragment() {
        return new LoginFragment();
    }

    public static Fragment getForgotPasswordFragment() {
        return new ForgotPasswordFragment();
    }
}
