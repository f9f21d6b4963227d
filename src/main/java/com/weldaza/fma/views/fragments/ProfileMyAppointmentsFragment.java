/*
 * A list fragment of upcoming appointments that reuses the inherited visits list and loading. It
 * filters the fetched visits down to appointments still ahead, and opens an appointment detail
 * screen built from the tapped visit.
 */
package com.weldaza.fma.views.fragments;

import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.Iterator;
import java.util.List;

public class ProfileMyAppointmentsFragment extends ProfileMyClassesFragment {

    @Override
    protected void filterList(List<Visit> list) {
        // A visit is dropped if it is not an appointment, if it falls before now, or if it was
        // cancelled late. The iterator's remove lets the list be pruned in place.
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            if (!VisitsFilter.isAppointment(visit) || VisitsFilter.isBeforeNow(visit)
                    || VisitsFilter.isLateCancel(visit)) {
                it.remove();
            }
        }
    }

    @Override
    protected void refreshData() {
        // A refresh only reruns the inherited visits request, which is expected to pass its
        // results through filterList.
        getAsyncGetVisitsRequest();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The detail screen takes a ScheduleItem, so one is built from the visit. Its session type
        // carries only the visit's name, and the visit itself is passed along too.
        Visit visit = (Visit) l.getItemAtPosition(position);
        ScheduleItem scheduleItem = new ScheduleItem();
        SessionType st = new SessionType();
        st.setName(visit.getName());
        scheduleItem.setStartDateTime(visit.getStartDateTime());
        scheduleItem.setEndDateTime(visit.getEndDateTime());
        scheduleItem.setSessionType(st);
        scheduleItem.setStaff(visit.getStaff());
        scheduleItem.setLocation(visit.getLocation());

        ((MainNavigationActivity)getActivity()).addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(scheduleItem, visit));
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.appointment_main_schedule_empty);
    }

}
