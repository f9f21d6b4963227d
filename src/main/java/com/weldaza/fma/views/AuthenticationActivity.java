package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;
import com.weldaza.fma.views.fragments.CreateAccountFragment;

/**
 * AuthenticationActivity hosts the login and createaccount fragments.
 */
public class AuthenticationActivity extends FMAActivity {

    @SuppressWarnings("unused")
    protected static final String TAG = AuthenticationActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the authentication layout into the container.
        getLayoutInflater().inflate(R.layout.activity_authentication, getContainer());

        // Only a fresh start picks the root fragment; after a restore the fragment manager already
        // holds the restored stack, so switching here again would add a second root.
        if (savedInstanceState == null) {
            Application app = (Application) getApplication();
            CredentialsManager credentialsManager = app.getCredentialsManager();
            // Each link of the gym info chain may be null; any missing settings count as create
            // account being disabled.
            boolean isCreateAccountEnabled = credentialsManager.getGymInfo() != null &&
                    credentialsManager.getGymInfo().getSettings() != null &&
                    Boolean.TRUE.equals(credentialsManager.getGymInfo().getSettings().getEnableCreateAccount());
            // Fragments are switched by class name, so the chosen fragment must be public and
            // reachable from this package.
            String rootFragment;
            if (isCreateAccountEnabled) {
                rootFragment = AuthenticationOptionsFragment.class.getName();
            } else {
                rootFragment = LoginFragment.class.getName();
            }
            switchFragment(rootFragment);
        }
    }


    /**
     * Display the {@link CreateAccountFragment} on top of the fragment stack and passes in a new
     * Client instance that will be used to collect data entered via the UI.
     *
     * @param popToRootFirst Whether the fragment stack should be popped to its root before the
     *                       fragment is pushed on top of it.
     */
    public void switchToCreateAccount(boolean popToRootFirst) {

        if (popToRootFirst) {
            popFragmentStackToRoot();
        }

        // A fresh Client is passed so that each pass through sign up starts with empty data
        // instead of reusing earlier input.
        addFragmentToStack(CreateAccountFragment.newInstance(new Client()));
    }

}
