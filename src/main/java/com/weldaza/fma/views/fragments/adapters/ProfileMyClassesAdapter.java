/*
 * Shows a list of visits sectioned by month and year, each row giving the class name, an optional
 * staff name, the location, weekday and day, start time with a separate AM/PM label, and
 * confirmation status. createItemViewHolder builds each row view once: it collects the row's views
 * into a MyClassesHolder kept in the view's tag, and gives the row and its hour box backgrounds
 * that change color by state. bindItemView then reads that holder back from the tag and fills it
 * for the visit at the given position, so a row's holder must exist before the row is bound.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileMyClassesAdapter extends SectionArrayAdapter<Visit> {
    /**
     * Both formatters are reused for every row; dateFormatter gives the abbreviated weekday and
     * two-digit day, such as "Tue 05".
     */
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    private final DateFormat dateFormatter = new SimpleDateFormat("EEE dd", Locale.getDefault());
    private boolean showStaffName;
    private boolean hideWaitlistInfo;

    public ProfileMyClassesAdapter(Context context, List<Visit> visits, boolean canShowStaffName, boolean hideWaitlistInfo) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, visits, new Sectionizer<Visit>() {
            // The section label is the visit's full month name and four-digit year, upper-cased;
            // visits without a start time all get an empty label.
            private DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

            @Override
            public String getSection(Visit item) {
                return (item.getStartDateTime() != null ? formatter.format(item.getStartDateTime()).toUpperCase() : "");
            }
        });

        // When false, bindItemView removes the staff name view from the row entirely.
        this.showStaffName = canShowStaffName;
        // Passing true hides the waitlist icon view in every row.
        this.hideWaitlistInfo = hideWaitlistInfo;
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.profile_myclasses_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        Context context = getContext();
        MyClassesHolder holder = new MyClassesHolder();
        holder.staffName = (TextView) convertView.findViewById(R.id.class_staff);
        holder.className = (TextView) convertView.findViewById(R.id.class_name);
        holder.classDate = (TextView) convertView.findViewById(R.id.class_day);
        holder.classTime = (TextView) convertView.findViewById(R.id.class_hour);
        holder.hourAMPM = (TextView) convertView.findViewById(R.id.class_ampm);
        holder.location = (TextView) convertView.findViewById(R.id.class_location);
        holder.confirmed = (IconTextView) convertView.findViewById(R.id.confirmed);
        holder.waitlistUnconfirmed = (TextView) convertView.findViewById(R.id.waitlist_unconfirmed);
        holder.iconView = convertView.findViewById(R.id.class_confirmed_icon);
        holder.chevron = (IconTextView) convertView.findViewById(R.id.row_arrow);
        holder.row = convertView.findViewById(R.id.class_row);

        // The hour box's background comes from the class_row_left_bg resource and is recolored
        // state by state below.
        View rowAmpm = convertView.findViewById(R.id.class_row_ampm);
        // Arguments are the pressed, normal and disabled colors in that order, so the selected
        // color also covers focused and selected rows.
        StateListDrawable rowBgDrawableStateList = createStateDrawableColorBackground(ContextCompat.getColor(context, R.color.scheduleBackgroundSelected), ContextCompat.getColor(context, R.color.scheduleBackgroundNormal), ContextCompat.getColor(context, R.color.scheduleBackgroundUnavailable));
        // Set the state list drawable to the view
        holder.row.setBackgroundDrawable(rowBgDrawableStateList);
        // Load the border/background state list drawable of the hour box
        StateListDrawable leftBgDrawableStateList = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.class_row_left_bg);
        // Set the border/background state list drawable to the hour box
        rowAmpm.setBackgroundDrawable(leftBgDrawableStateList);

        // Modify the state list drawable/apply color to each state
        LayerDrawable normalBgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundNormal), normalBgDrawable);

        // Modify the differing state colors of the background drawable for the hour box
        int[] currentState;
        // getCurrent() only returns the layer for the drawable's current state, so the state is
        // switched to pressed and then to not-enabled to reach those layers, and the saved state
        // is put back so the box starts out showing its normal layer.
        LayerDrawable selectedBgDrawable;
        LayerDrawable disabledBgDrawable;
        currentState = leftBgDrawableStateList.getState();

        // Pressed
        leftBgDrawableStateList.setState(new int[]{android.R.attr.state_pressed});
        // Each layer is mutated before it is recolored, since drawables loaded from the same
        // resource otherwise share their state.
        selectedBgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundSelected), selectedBgDrawable);

        // Disabled
        leftBgDrawableStateList.setState(new int[]{-android.R.attr.state_enabled});
        disabledBgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(ContextCompat.getColor(context, R.color.scheduleBackgroundUnavailable), disabledBgDrawable);

        // Revert the current state
        leftBgDrawableStateList.setState(currentState);

        // bindItemView casts this tag back to MyClassesHolder, so every row view must pass through
        // here before it is bound.
        convertView.setTag(holder);
    }

    /**
     * Recolors one state's layer: the border layer gets a dashed stroke and the background layer a
     * solid fill, both shifted from the given color by ColorHelper, with the border using 80% of
     * the fill's amount. The layers with ids border and background must both be GradientDrawables,
     * or the casts throw.
     */
    private void applyColorToLeftBg(int color, LayerDrawable background) {
        Context context = getContext();
        Resources res = context.getResources();
        // Get the elements of the hour box background drawable
        GradientDrawable selectedBgBorder = (GradientDrawable) background.findDrawableByLayerId(R.id.border).mutate();
        GradientDrawable selectedBg = (GradientDrawable) background.findDrawableByLayerId(R.id.background).mutate();
        // Apply the assigned primary color to the border and background of the hour boxes of each state
        int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .80f);
        int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);
        // Set the dimensions, colors and effects of the boxes' background and border
        selectedBgBorder.setStroke((int) res.getDimension(R.dimen.schedule_time_border_width), borderColor, res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap));
        selectedBg.setColor(darkenBackgroundColor);
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so pressed, focused and
     * selected are added before enabled; otherwise an enabled row being pressed would match the
     * enabled entry and keep its normal color. The last entry matches rows that are not enabled
     * and none of the first three.
     */
    private StateListDrawable createStateDrawableColorBackground(int pressedColor, int normalColor, int disabledColor) {
        // Create a state list drawable that will change the color of the row in the specified state
        StateListDrawable bgDrawableStateList = new StateListDrawable();
        // Add each applied state that defines a color override (drawable)
        bgDrawableStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(normalColor));
        bgDrawableStateList.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(disabledColor));
        return bgDrawableStateList;
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        Visit item = getItem(position);
        Integer appointmentID = item.getAppointmentID();
        // isAppointment is true only for a non-null, nonzero appointment ID, and appointment rows
        // never show the confirmation icon.
        boolean isAppointment = (appointmentID != null && appointmentID != 0);

        MyClassesHolder holder = (MyClassesHolder) convertView.getTag();
        // Visits that start before now, or have no start time, are shown as disabled, with no
        // chevron or confirmation icon.
        boolean enabled = item.getStartDateTime() != null && !item.getStartDateTime().before(Calendar.getInstance().getTime());

        holder.className.setText(Html.fromHtml(item.getName()));
        // The staff view falls back to the empty_message string when the visit has no staff, so a
        // recycled row never keeps the previous visit's staff name.
        if (showStaffName) {
            holder.staffName.setVisibility(View.VISIBLE);
            if (item.getStaff() != null)
                holder.staffName.setText(item.getStaff().getName());
            else
                holder.staffName.setText(R.string.empty_message);
        } else {
            holder.staffName.setVisibility(View.GONE);
        }

        // Location text is cleared to null when there is none, for the same reason of recycled
        // rows.
        if (item.getLocation() != null)
            holder.location.setText(item.getLocation().getName());
        else
            holder.location.setText(null);

        holder.chevron.setVisibility((enabled ? View.VISIBLE : View.GONE));
        holder.confirmed.setVisibility((enabled && !isAppointment ? View.VISIBLE : View.GONE));

        // The icon and its color follow isConfirmed whether or not the icon is visible: a check in
        // successAction color when confirmed, a warning triangle in neutralAction color otherwise;
        // Iconify turns the {key} text into the glyph.
        FontAwesomeIcons icon = item.isConfirmed() ? FontAwesomeIcons.fa_check_circle_o : FontAwesomeIcons.fa_exclamation_triangle;
        holder.confirmed.setText("{" + icon.key() + "}");
        holder.confirmed.setTextColor(ContextCompat.getColor(getContext(), item.isConfirmed() ? R.color.successAction : R.color.neutralAction));
        // The unconfirmed label depends only on isConfirmed, so it shows on past visits too.
        holder.waitlistUnconfirmed.setVisibility(item.isConfirmed() ? View.GONE : View.VISIBLE);
        holder.iconView.setVisibility(this.hideWaitlistInfo ? View.GONE : View.VISIBLE);

        // Format the date and time
        Date startDate = item.getStartDateTime();
        // The weekday and day text is null when the visit has no start time.
        holder.classDate.setText(startDate != null ? this.dateFormatter.format(startDate) : null);

        // Splits the formatted time at a space, so "7:30 PM" gives ["7:30", "PM"]; a 24-hour
        // format without a space, or no start time, yields one element and no AM/PM label.
        String[] time_ampm = (startDate != null ? this.timeFormatter.format(startDate) : "").split(" ");
        boolean hasAMPM = time_ampm.length > 1;

        // Reset the text size
        holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        // TBD visits show the enrollment_time_tbd string at 8sp in place of the time and never an
        // AM/PM label; the 14sp reset above undoes that size when the row is reused for a timed
        // visit.
        if (item.isVisitTimeTBD()) {
            holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
            hasAMPM = false;
            time_ampm[0] = getContext().getString(R.string.enrollment_time_tbd);
        }

        holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
        // The AM/PM text is emptied as well as hidden, and index 1 is only read when the split
        // produced a second element.
        holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");
        holder.classTime.setText(time_ampm[0]);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    /**
     * Holds the row's views, found once in createItemViewHolder, so binding needs no view lookups.
     */
    private class MyClassesHolder {
        TextView staffName;
        TextView className;
        TextView classDate;
        TextView classTime;
        TextView hourAMPM;
        TextView location;
        IconTextView confirmed;
        TextView waitlistUnconfirmed;
        View iconView;
        IconTextView chevron;
        View row;
    }
}
