package com.weldaza.fma.domain.view;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.GetSitesResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.server.api.json.GetGymInfoRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetProgramsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetSitesRequest;
import com.weldaza.fma.server.SOAPServerRequestAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads what the app keeps about the chosen studio: first its information from the studio app
 * service, then what the booking service knows of its site (locations, settings and the programs
 * that make the schedule tabs).
 */
public class LocationInfoViewDomain extends ViewDomain {

    public interface LocationInfoViewDomainListener {
        void locationEngageInfoRequestFinished(CredentialsManager credentialsManager);

        void locationMBOInfoRequestFinished(CredentialsManager credentialsManager);

        void locationInfoRequestFinishedWithErrors(Exception exception);
    }

    /** The schedule types in tab order, with the tab names. */
    private static final String[] SCHEDULE_TYPES = {"Class", "Enrollment", "Appointment"};
    private static final int[] SCHEDULE_TAB_NAMES = {R.string.schedule_tab_classes,
            R.string.schedule_tab_enrollments, R.string.schedule_tab_appointments};

    private final CredentialsManager credentialsManager;
    private final LocationInfoViewDomainListener listener;

    private GetGymInfoRequest gymInfoRequest;
    private AsyncGetLocationsRequest locationsRequest;
    private AsyncGetSitesRequest sitesRequest;
    private AsyncGetProgramsRequest programsRequest;

    private ArrayList<Location> locations;
    private LocationMBOSettings settings;
    private List<MBOTab> scheduleTabs;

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
        cancelCoreRequests();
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

    /**
     * Asks for the site's locations, settings and programs at once; they are stored together when
     * all three are in, and the first failure cancels the others.
     */
    public void fetchLocationInfoFromCoreSoftware() {
        cancelCoreRequests();
        locations = null;
        settings = null;
        scheduleTabs = null;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                coreRequestFailed(error);
            }
        };
        locationsRequest = new AsyncGetLocationsRequest(errorListener, new Response.Listener<GetLocationsResponse>() {
            @Override
            public void onResponse(GetLocationsResponse response) {
                locationsRequest = null;
                if (checkSuccess(response)) {
                    locations = new ArrayList<>(response.getLocations());
                    coreRequestFinished();
                }
            }
        });
        sitesRequest = new AsyncGetSitesRequest(errorListener, new Response.Listener<GetSitesResponse>() {
            @Override
            public void onResponse(GetSitesResponse response) {
                sitesRequest = null;
                if (checkSuccess(response)) {
                    settings = response.getSettings() != null ? response.getSettings() : new LocationMBOSettings();
                    coreRequestFinished();
                }
            }
        });
        programsRequest = new AsyncGetProgramsRequest(true, errorListener, new Response.Listener<GetProgramsResponse>() {
            @Override
            public void onResponse(GetProgramsResponse response) {
                programsRequest = null;
                if (checkSuccess(response)) {
                    scheduleTabs = buildScheduleTabs(response.getPrograms());
                    coreRequestFinished();
                }
            }
        });
        locationsRequest.execute();
        sitesRequest.execute();
        programsRequest.execute();
    }

    private boolean checkSuccess(BaseMindBodyResponse response) {
        if (!response.isSuccess()) {
            coreRequestFailed(new ApplicationException(response.getMessage(), response.getErrorCode(), response.getMessage()));
        }
        return response.isSuccess();
    }

    private void coreRequestFinished() {
        if (locations != null && settings != null && scheduleTabs != null) {
            credentialsManager.setLocations(locations);
            credentialsManager.setMBOSettings(settings);
            credentialsManager.setScheduleTabs(scheduleTabs);
            listener.locationMBOInfoRequestFinished(credentialsManager);
        }
    }

    private void coreRequestFailed(Exception error) {
        cancelCoreRequests();
        listener.locationInfoRequestFinishedWithErrors(error);
    }

    private void cancelCoreRequests() {
        for (SOAPServerRequestAbstract<?, ?> request : Arrays.asList(locationsRequest, sitesRequest, programsRequest)) {
            if (request != null) {
                request.cancel();
            }
        }
        locationsRequest = null;
        sitesRequest = null;
        programsRequest = null;
    }

    /**
     * One tab per schedule type that has programs, in the order classes, enrollments,
     * appointments, each with the comma-separated ids of its programs; the programs the
     * configuration excludes are left out.
     */
    private static List<MBOTab> buildScheduleTabs(List<Program> programs) {
        List<String> excluded = new ArrayList<>();
        for (String id : ApplicationConstants.CUSTOMIZATION_EXCLUDE_PROGRAM_IDS) {
            excluded.add(id.trim());
        }
        List<MBOTab> tabs = new ArrayList<>();
        for (int i = 0; i < SCHEDULE_TYPES.length; i++) {
            StringBuilder ids = new StringBuilder();
            for (Program program : programs) {
                String id = String.valueOf(program.getId());
                if (SCHEDULE_TYPES[i].equals(program.getScheduleType()) && !excluded.contains(id)) {
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
            }
            if (ids.length() > 0) {
                tabs.add(new MBOTab(tabs.size(), Application.getInstance().getString(SCHEDULE_TAB_NAMES[i]),
                        SCHEDULE_TYPES[i], ids.toString()));
            }
        }
        return tabs;
    }
}
