package com.weldaza.fma.views.fragments;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.adapters.providers.SessionTypesListAdapterProvider;

/**
 * The appointments tab of a studio (a MBOTab of schedule type "Appointment", in ARG_TAB_DATA): the
 * kinds of appointment of its programs, grouped by program; the chosen day is where the list of
 * free times starts.
 */
public class ScheduleAppointmentsFragment extends ScheduleMainAbstract<SessionTypesListAdapterProvider> {

    @Override
    protected int getViewResource() {
        return R.layout.fragment_schedule_appointments;
    }

    @Override
    protected void setupScheduleAdapterProviders() {
        // The provider gets the tab and the activity context before it is installed.
        SessionTypesListAdapterProvider provider = new SessionTypesListAdapterProvider();
        provider.setMboTab(tabData);
        provider.setContext(getActivity());
        setAdapterProvider(provider);
    }

    @Override
    protected void loadMoreResults() {
        // This tab loads no further pages, so the loading-more state is cleared at once.
        setLoadingMore(false);
    }
}
