/*
 * Fills schedule_class_row, the classes tab's row layout, with one ClassSchedule per row. Unlike
 * the classes list, there is no holder: each view is found again on every call. The day header is
 * hidden once, when the row is inflated. Every other field is set on every call, because recycled
 * rows keep the previous item's values.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the enrollments tab (in the classes tab's row layout): time, name, dates, teacher and
 * place, and "Full" for an enrollment with no room left.
 */
public class EnrollmentsArrayAdapter extends ArrayAdapter<ClassSchedule> {

    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public EnrollmentsArrayAdapter(Context context) {
        super(context, 0, new ArrayList<ClassSchedule>());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.schedule_class_row, parent, false);
            // Hidden only at inflation. Rows this adapter gets back for reuse were inflated here,
            // so their header stays hidden.
            convertView.findViewById(R.id.class_day_header).setVisibility(View.GONE);
        }
        // A null start time shows the TBD text instead of a time.
        ClassSchedule item = getItem(position);
        ((TextView) convertView.findViewById(R.id.class_row_time)).setText(item.getStartTime() != null
                ? timeFormatter.format(item.getStartTime()) : getContext().getString(R.string.enrollment_time_tbd));
        ((TextView) convertView.findViewById(R.id.class_row_name)).setText(item.getClassDescription() != null
                ? Html.fromHtml(item.getClassDescription().getName()) : "");

        List<String> details = new ArrayList<>();
        // The date range always comes first, then staff and location when present, joined with " ·
        // ".
        details.add(getContext().getString(R.string.enrollment_dates_row, dateFormatter.format(item.getStartDate()),
                dateFormatter.format(item.getEndDate())));
        if (item.getStaff() != null) {
            details.add(item.getStaff().getName());
        }
        if (item.getLocation() != null && item.getLocation().getName() != null) {
            details.add(item.getLocation().getName());
        }
        ((TextView) convertView.findViewById(R.id.class_row_detail)).setText(TextUtils.join(" · ", details));

        TextView state = (TextView) convertView.findViewById(R.id.class_row_state);
        // Shows "Full" only when availability is explicitly false; true or null leaves the label
        // empty.
        state.setText(Boolean.FALSE.equals(item.getIsAvailable()) ? getContext().getString(R.string.class_state_full) : "");
        // Set every time, so reused rows all carry the neutral color.
        state.setTextColor(ContextCompat.getColor(getContext(), R.color.neutralAction));
        return convertView;
    }
}
