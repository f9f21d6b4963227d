package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.server.api.json.GetGymsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.LocationPickerFragment;

import java.util.ArrayList;

/**
 * The launcher: shows the tutorial the first time, loads the owner's studios, then lets the user
 * pick a studio, or goes straight on when one is already chosen. Its extras (a check-in visit from
 * a notification) are handed on to the main screen.
 */
public class SplashActivity extends FMAActivity {

    private DialogHelper dialogHelper;
    private GetGymsRequest getGymsRequest;
    private boolean gymsLoaded;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(this);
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
        if (getGymsRequest != null) {
            getGymsRequest.cancel();
        }
    }

    private void loadGyms() {
        dialogHelper.showModalProgressDialog();
        getGymsRequest = new GetGymsRequest(ApplicationConstants.OWNER_ID, new Response.Listener<ArrayList<Gym>>() {
            @Override
            public void onResponse(ArrayList<Gym> gyms) {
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
        gymsLoaded = false;
        if (CredentialsManager.getInstance().getGymId() == null) {
            switchFragment(LocationPickerFragment.class.getName());
        } else {
            NavigationActivityHelper.startMainNavigationActivity(this, getIntent().getExtras());
            finish();
        }
    }
}
