/*
 * Runs the launch in steps: loadGyms fetches the owner's studios, and goNextStep then shows the
 * picker or starts a chain of callbacks. That chain fetches studio information, revalidates the
 * client and fetches the core location info, and it ends in locationMBOInfoRequestFinished. Two
 * flags tie the list's arrival to the activity being in front: gymsLoaded marks a list not yet
 * acted on, and resumed tracks onResume. The next step therefore runs once per loaded list, from
 * whichever of the two comes second. Every failure path shows an error dialog whose button closes
 * the launcher.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.domain.view.LocationInfoViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.server.api.json.GetGymsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.LocationPickerFragment;

import java.util.ArrayList;

/**
 * The launcher: shows the tutorial the first time, loads the owner's studios, then lets the user
 * pick a studio; when one is already chosen it refreshes that studio's information and the client,
 * as the picker does, and opens the main screen. Its extras (a check-in visit from a notification)
 * are handed on to the main screen.
 */
public class SplashActivity extends FMAActivity implements
        LocationInfoViewDomain.LocationInfoViewDomainListener, ClientViewDomain.ClientViewDomainListener {

    private DialogHelper dialogHelper;
    private GetGymsRequest getGymsRequest;
    /**
     * Set when the list arrives and cleared by goNextStep, so a later resume does not repeat the
     * step.
     */
    private boolean gymsLoaded;
    private boolean resumed;
    private LocationInfoViewDomain locationInfoDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(this);
        // Only on a fresh start. The tutorial is started before the load, so the list can arrive
        // while the tutorial is on top; onResume then goes on.
        if (savedInstanceState == null) {
            ((Application) getApplication()).showTutorialScreen();
            loadGyms();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (gymsLoaded) {
            goNextStep();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending request keeps its listeners from touching this activity after it
        // is gone.
        if (getGymsRequest != null) {
            getGymsRequest.cancel();
        }
        if (locationInfoDomain != null) {
            locationInfoDomain.onPause();
        }
    }

    private void loadGyms() {
        dialogHelper.showModalProgressDialog();
        getGymsRequest = new GetGymsRequest(ApplicationConstants.OWNER_ID, new Response.Listener<ArrayList<Gym>>() {
            @Override
            public void onResponse(ArrayList<Gym> gyms) {
                // Nulled so onDestroy does not cancel a request that has already finished.
                getGymsRequest = null;
                dialogHelper.hideModalProgressDialog();
                CredentialsManager.getInstance().setGyms(gyms);
                gymsLoaded = true;
                // The tutorial may still be on top: go on once it is closed.
                if (resumed) {
                    goNextStep();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getGymsRequest = null;
                dialogHelper.hideModalProgressDialog();
                // There is no retry: any button on the error dialog closes the launcher.
                dialogHelper.showErrorDialog(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
        getGymsRequest.execute();
    }

    private void goNextStep() {
        // Cleared first so that a resume during the following network calls cannot start them
        // again.
        gymsLoaded = false;
        // With no stored studio, the picker is shown inside this activity and the chain below does
        // not start.
        if (CredentialsManager.getInstance().getGymId() == null) {
            switchFragment(LocationPickerFragment.class.getName());
        } else {
            dialogHelper.showModalProgressDialog();
            locationInfoDomain = new LocationInfoViewDomain(CredentialsManager.getInstance(), this);
            locationInfoDomain.fetchEngageStudioInformation(CredentialsManager.getInstance().getGymId());
        }
    }

    @Override
    public void locationEngageInfoRequestFinished(CredentialsManager credentialsManager) {
        // Revalidation reports back through validationAnonymous or validationSubscriberFinished,
        // and both continue with the core location info.
        new ClientViewDomain(credentialsManager, this, this).reValidateClient();
    }

    @Override
    public void validationWillStart() {
    }

    @Override
    public void validationAnonymous() {
        // Anonymous users have nothing to check, so the chain goes straight to the core location
        // fetch.
        locationInfoDomain.fetchLocationInfoFromCoreSoftware();
    }

    /**
     * Stored credentials that no longer work go on anonymously, after telling the user, as in the
     * picker.
     */
    @Override
    public void validationSubscriberFinished(Client client, Exception e) {
        if (e == null) {
            locationInfoDomain.fetchLocationInfoFromCoreSoftware();
            return;
        }
        // A fresh token replaces the rejected credentials before the chain goes on. It continues
        // on the alert's dismissal, so any way of closing the alert proceeds.
        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token accessToken) {
                MBAuth.setAccessToken(accessToken);
                dialogHelper.showAlertDialog(getString(R.string.user_credentials_expired_title),
                        getString(R.string.user_credentials_expired_message, getString(R.string.app_name)),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                locationInfoDomain.fetchLocationInfoFromCoreSoftware();
                            }
                        });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed token fetch takes the same error path as a failed location request.
                locationInfoRequestFinishedWithErrors(error);
            }
        });
    }

    @Override
    public void locationMBOInfoRequestFinished(CredentialsManager credentialsManager) {
        dialogHelper.hideModalProgressDialog();
        // The launch extras go on to the main screen. finish removes the launcher from the back
        // stack.
        NavigationActivityHelper.startMainNavigationActivity(this, getIntent().getExtras());
        finish();
    }

    @Override
    public void locationInfoRequestFinishedWithErrors(Exception exception) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showErrorDialog(exception, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
