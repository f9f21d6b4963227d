/*
 * Lists free spans of a session type, grouped by day. The Sectionizer turns each item's start into
 * a day key, and SectionArrayAdapter places the rows under those keys, shown in
 * appointment_header_row. Each item row is appointment_row. createItemViewHolder stores the row's
 * two text views in its tag, and bindItemView reads them back to show the time span and a line of
 * details.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The free spans of a session type under a header for each day: the span's times, the teacher and
 * the place.
 */
public class BookableItemsAdapter extends SectionArrayAdapter<ScheduleItem> {

    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    public BookableItemsAdapter(Context context, List<ScheduleItem> items) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, items, new Sectionizer<ScheduleItem>() {
            // Full date format, upper-cased in getSection, so every span of one day shares the
            // same section key.
            private final DateFormat dayFormatter = DateFormat.getDateInstance(DateFormat.FULL);

            @Override
            public String getSection(ScheduleItem item) {
                return dayFormatter.format(item.getStartDateTime()).toUpperCase();
            }
        });
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.appointment_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        // Index 0 is the time span and index 1 the details line; bindItemView relies on this
        // order.
        convertView.setTag(new TextView[]{(TextView) convertView.findViewById(android.R.id.text1),
                (TextView) convertView.findViewById(R.id.appointment_description)});
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        ScheduleItem item = getItem(position);
        TextView[] views = (TextView[]) convertView.getTag();
        views[0].setText(getContext().getString(R.string.appointment_time_span, timeFormatter.format(item.getStartDateTime()),
                timeFormatter.format(item.getEndDateTime())));
        // Holds only the parts that exist, joined with " · ". A span with staff and a named
        // location gives "staff · location", one with staff only gives just the name, and one with
        // neither gives empty text.
        List<String> details = new ArrayList<>();
        if (item.getStaff() != null) {
            details.add(item.getStaff().getName());
        }
        if (item.getLocation() != null && item.getLocation().getName() != null) {
            details.add(item.getLocation().getName());
        }
        views[1].setText(TextUtils.join(" · ", details));
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }
}
