package com.weldaza.fma.views.fragments;

import com.weldaza.fma.views.fragments.adapters.providers.ClassesListAdapterProvider;

/**
 * The classes tab of a studio (a MBOTab of schedule type "Class", in ARG_TAB_DATA): the classes of
 * its programs from the chosen day on, a week more each time the list is scrolled near its end.
 */
public class ScheduleClassesFragment extends ScheduleMainAbstract<ClassesListAdapterProvider> {

    @Override
    protected void setupScheduleAdapterProviders() {
        // The provider needs the tab and the activity before it is handed to the base fragment.
        ClassesListAdapterProvider provider = new ClassesListAdapterProvider();
        provider.setMboTab(tabData);
        provider.setContext(getActivity());
        setAdapterProvider(provider);
    }

    @Override
    protected void loadMoreResults() {
        // When loadMore starts nothing (it returns false), the loading state is ended here at
        // once.
        if (!getAdapterProvider().loadMore()) {
            setLoadingMore(false);
        }
    }
}
