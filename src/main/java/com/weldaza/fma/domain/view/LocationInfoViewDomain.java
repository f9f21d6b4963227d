package com.weldaza.fma.domain.view;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.api.json.GetGymInfoRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;

import java.util.ArrayList;

/**
 * Loads what the app keeps about the chosen studio: first its information from the studio app
 * service, then what the booking service knows of its site.
 */
public class LocationInfoViewDomain extends ViewDomain {

    public interface LocationInfoViewDomainListener {
        void locationEngageInfoRequestFinished(CredentialsManager credentialsManager);

        void locationMBOInfoRequestFinished(CredentialsManager credentialsManager);

        void locationInfoRequestFinishedWithErrors(Exception exception);
    }

    private final CredentialsManager credentialsManager;
    private final LocationInfoViewDomainListener listener;

    private GetGymInfoRequest gymInfoRequest;
    private AsyncGetLocationsRequest locationsRequest;

    public LocationInfoViewDomain(CredentialsManager credentialsManager, LocationInfoViewDomainListener listener) {
        this.credentialsManager = credentialsManager;
        this.listener = listener;
    }

    @Override
    public void onPause() {
        if (gymInfoRequest != null) {
            gymInfoRequest.cancel();
            gymInfoRequest = null;
        }
        if (locationsRequest != null) {
            locationsRequest.cancel();
            locationsRequest = null;
        }
    }

    public void fetchEngageStudioInformation(String gymId) {
        gymInfoRequest = new GetGymInfoRequest(gymId, new Response.Listener<GymInfo>() {
            @Override
            public void onResponse(GymInfo gymInfo) {
                gymInfoRequest = null;
                credentialsManager.setGymInfo(gymInfo);
                listener.locationEngageInfoRequestFinished(credentialsManager);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                gymInfoRequest = null;
                listener.locationInfoRequestFinishedWithErrors(error);
            }
        });
        gymInfoRequest.execute();
    }

    public void fetchLocationInfoFromCoreSoftware() {
        locationsRequest = new AsyncGetLocationsRequest(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                locationsRequest = null;
                listener.locationInfoRequestFinishedWithErrors(error);
            }
        }, new Response.Listener<GetLocationsResponse>() {
            @Override
            public void onResponse(GetLocationsResponse response) {
                locationsRequest = null;
                credentialsManager.setLocations(new ArrayList<>(response.getLocations()));
                listener.locationMBOInfoRequestFinished(credentialsManager);
            }
        });
        locationsRequest.execute();
    }
}
