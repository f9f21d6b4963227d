/*
 * Binds each ClassData to a schedule_class_row. getView inflates the row only when no recycled
 * view is given, and keeps its text views in a ClassHolder in the view's tag. bindView fills the
 * row on every call, because a recycled row still carries the last item's text, visibility and
 * color. A row shows its day header when its class starts on a different day from the row above.
 * For this to work, the items must be added in start order, or one day could get several headers.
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
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Rows of the classes tab: time, name, teacher and place, and the client's state for the class; a
 * day header opens each day.
 */
public class ClassesArrayAdapter extends ArrayAdapter<ClassData> {

    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    private final DateFormat dayFormatter = DateFormat.getDateInstance(DateFormat.FULL);
    /**
     * May be null. Then the instructor name is hidden and mobile signup counts as not allowed.
     */
    private final GymSettings settings;

    public ClassesArrayAdapter(Context context, GymSettings settings) {
        super(context, 0, new ArrayList<ClassData>());
        this.settings = settings;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.schedule_class_row, parent, false);
            createHolder(convertView);
        }
        bindView(position, (ClassHolder) convertView.getTag());
        return convertView;
    }

    private void createHolder(View convertView) {
        ClassHolder holder = new ClassHolder();
        holder.dayHeader = (TextView) convertView.findViewById(R.id.class_day_header);
        holder.time = (TextView) convertView.findViewById(R.id.class_row_time);
        holder.name = (TextView) convertView.findViewById(R.id.class_row_name);
        holder.detail = (TextView) convertView.findViewById(R.id.class_row_detail);
        holder.state = (TextView) convertView.findViewById(R.id.class_row_state);
        convertView.setTag(holder);
    }

    private void bindView(int position, ClassHolder holder) {
        ClassData item = getItem(position);

        // Only the previous item is compared. For example, a class at 23:30 followed by one at
        // 00:15 the next day falls on different days, so the second row shows a header.
        boolean firstOfDay = position == 0 || !sameDay(getItem(position - 1), item);
        holder.dayHeader.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
        // The text is set even when the header is hidden, so a recycled row never keeps the
        // previous item's day.
        holder.dayHeader.setText(dayFormatter.format(item.getStartDateTime()));

        // A class whose time is still to be decided shows the TBD text instead of a time.
        holder.time.setText(item.isClassTimeTBD() ? getContext().getString(R.string.enrollment_time_tbd)
                : timeFormatter.format(item.getStartDateTime()));
        holder.name.setText(item.getClassDescription() != null ? Html.fromHtml(item.getClassDescription().getName()) : "");

        List<String> details = new ArrayList<>();
        if (item.getStaff() != null && settings != null && settings.isInstructorNameAvailable()) {
            details.add(item.getStaff().getName());
        }
        if (item.getLocation() != null && item.getLocation().getName() != null) {
            details.add(item.getLocation().getName());
        }
        holder.detail.setText(TextUtils.join(" · ", details));

        // A null setting counts as false.
        boolean allowMobileSignup = settings != null && Boolean.TRUE.equals(settings.isAllowMobileSignup());
        // Zero means no label. States not listed in the switch leave the state text empty and the
        // color neutral.
        int stateText = 0;
        int stateColor = R.color.neutralAction;
        switch (item.getClassState(allowMobileSignup)) {
            case RESERVED:
                stateText = R.string.class_state_reserved;
                stateColor = R.color.successAction;
                break;
            case WAITLISTED:
                stateText = R.string.class_state_waitlisted;
                stateColor = R.color.successAction;
                break;
            case HAS_WAITLIST:
                stateText = R.string.class_state_has_waitlist;
                break;
            case FULL:
                stateText = R.string.class_state_full;
                break;
            case CANCELED:
                stateText = R.string.class_state_canceled;
                stateColor = R.color.cancelAction;
                break;
            default:
                break;
        }
        holder.state.setText(stateText != 0 ? getContext().getString(stateText) : "");
        // Always set, so a recycled row does not keep the success or cancel color of the item
        // shown before.
        holder.state.setTextColor(ContextCompat.getColor(getContext(), stateColor));
    }

    private static boolean sameDay(ClassData a, ClassData b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a.getStartDateTime());
        Calendar cb = Calendar.getInstance();
        cb.setTime(b.getStartDateTime());
        // Compares year and day of year in the default time zone and calendar.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Keeps the row's views so bindView does not look them up on every call.
     */
    private static class ClassHolder {
        TextView dayHeader;
        TextView time;
        TextView name;
        TextView detail;
        TextView state;
    }
}
