package com.weldaza.fma.views.fragments;

import com.weldaza.fma.views.fragments.adapters.providers.EnrollmentsListAdapterProvider;

/**
 * The enrollments tab of a studio (a MBOTab of schedule type "Enrollment", in ARG_TAB_DATA): the
 * enrollments of its programs still running on the chosen day; a tap opens the enrollment.
 */
public class ScheduleEnrollmentsFragment extends ScheduleMainAbstract<EnrollmentsListAdapterProvider> {

    @Override
    protected void setupScheduleAdapterProviders() {
        EnrollmentsListAdapterProvider provider = new EnrollmentsListAdapterProvider();
        provider.setMboTab(tabData);
        provider.setContext(getActivity());
        setAdapterProvider(provider);
    }

    @Override
    protected void loadMoreResults() {
        // This tab loads nothing more on scroll, so the loading state is ended as soon as it is
        // asked for.
        setLoadingMore(false);
    }
}
