/*
 * Lists the client's WaitlistEntries under month sections, using the row layout of the client's
 * classes. createItemViewHolder hides the parts of that row this list does not use. This happens
 * once per new row and lasts while it is recycled. bindItemView puts the waitlist position where
 * the class name goes, plus the short weekday and day of the month and the start time. The
 * Sectionizer groups entries by the month and year they start, and an entry with no start goes
 * under the empty key.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The client's waitlist entries in month sections: the class's day and time, and the place on its
 * waitlist.
 */
public class ProfileMyWaitlistAdapter extends SectionArrayAdapter<WaitlistEntry> {

    /**
     * Short weekday name and two-digit day of the month, in the default locale.
     */
    private final DateFormat dateFormatter = new SimpleDateFormat("EEE dd", Locale.getDefault());
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    /**
     * An entry carries no end time, so the class's duration can't be shown whatever the studio's
     * setting says.
     */
    public ProfileMyWaitlistAdapter(Context context, ArrayList<WaitlistEntry> entries, boolean isClassDurationAvailable) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, entries, new Sectionizer<WaitlistEntry>() {
            private final DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

            @Override
            public String getSection(WaitlistEntry item) {
                return item.getStartDateTime() != null ? formatter.format(item.getStartDateTime()).toUpperCase() : "";
            }
        });
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.profile_myclasses_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        // The row's icons and second lines are for visits.
        convertView.findViewById(R.id.class_confirmed_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.class_staff).setVisibility(View.GONE);
        convertView.findViewById(R.id.class_location).setVisibility(View.GONE);
        convertView.findViewById(R.id.class_ampm).setVisibility(View.GONE);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        WaitlistEntry entry = getItem(position);
        ((TextView) convertView.findViewById(R.id.class_name)).setText(
                getContext().getString(R.string.profile_mywaitlist_position, entry.getPosition()));
        ((TextView) convertView.findViewById(R.id.class_day)).setText(dateFormatter.format(entry.getStartDateTime()));
        ((TextView) convertView.findViewById(R.id.class_hour)).setText(timeFormatter.format(entry.getStartDateTime()));
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }
}
