/*
 * Binds the views of one header layout, found once in the constructor, and fills them from either
 * a ClassData or a ScheduleItem. Both entry points reduce their source to a name, start, end, TBD
 * flag and staff, then pass these to one shared setup. setup also stores the staff, which the
 * row's click handler reads later to push a staff info fragment onto the host activity's stack. A
 * header can therefore be set up again, and a click always opens the staff from the most recent
 * setup.
 */
package com.weldaza.fma.views.fragments.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.ScheduleStaffInfoFragment;
import com.weldaza.fma.views.widgets.CircleImageView;
import com.galrelor.data.services.http.services.MbDataService;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Fills the header of the class and appointment detail screens (layout class_header_with_staff):
 * name, day and time, and the staff member, whose photo or name opens the staff info screen.
 */
public class ClassHeaderWithStaffHelper {

    private final Fragment fragment;
    private final TextView className;
    private final TextView classTime;
    private final TextView instructorName;
    private final CircleImageView instructorPic;
    private final View staffRow;
    /**
     * Replaced on every setup call and may be null; openStaffInfo reads it only when the row is
     * clicked.
     */
    private Staff staff;

    /**
     * root must contain every id looked up below. The click listener is attached once here and
     * does not capture any staff, so it keeps working across later setups.
     */
    public ClassHeaderWithStaffHelper(Fragment fragment, View root) {
        this.fragment = fragment;
        className = (TextView) root.findViewById(R.id.class_name);
        classTime = (TextView) root.findViewById(R.id.class_time);
        instructorName = (TextView) root.findViewById(R.id.class_instructor);
        instructorPic = (CircleImageView) root.findViewById(R.id.instructor_pic);
        staffRow = root.findViewById(R.id.class_staff_row);
        instructorPic.setDefaultImageResId(R.drawable.staff_profile);
        staffRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStaffInfo();
            }
        });
    }

    /** subsInRed has no effect: the class data carries no substitute-teacher flag to mark. */
    public void setupWithClassData(ClassData classData, GymSettings settings, boolean subsInRed) {
        // A class without a description gets a null name, which setup shows as empty text.
        String name = classData.getClassDescription() != null ? classData.getClassDescription().getName() : null;
        setup(name, classData.getStartDateTime(), classData.getEndDateTime(), classData.isClassTimeTBD(), classData.getStaff(), settings);
    }

    /**
     * Start and end come from the caller rather than the item, and a schedule item is never
     * treated as time TBD.
     */
    public void setupWithScheduleItem(ScheduleItem item, GymSettings settings, Date start, Date end) {
        String name = item.getSessionType() != null ? item.getSessionType().getName() : null;
        setup(name, start, end, false, item.getStaff(), settings);
    }

    /**
     * A disabled staff row also stops handling clicks, so it cannot open the staff screen while
     * disabled.
     */
    public void setElementsEnabled(boolean enabled) {
        className.setEnabled(enabled);
        classTime.setEnabled(enabled);
        instructorName.setEnabled(enabled);
        staffRow.setEnabled(enabled);
    }

    private void setup(String name, Date start, Date end, boolean timeTBD, Staff staff, GymSettings settings) {
        this.staff = staff;
        // The name is parsed as HTML, so tags and entities in it are rendered rather than shown as
        // written.
        className.setText(name != null ? Html.fromHtml(name) : "");

        // The text is built in up to two lines: the full date, then either the TBD notice or the
        // time range. With no start, the time view is left empty.
        StringBuilder time = new StringBuilder();
        if (start != null) {
            time.append(DateFormat.getDateInstance(DateFormat.FULL).format(start));
            if (timeTBD) {
                time.append("\n").append(fragment.getString(R.string.enrollment_time_tbd));
            } else {
                DateFormat timeFormat = DateFormatHelper.getSupportedTimeFormatter();
                time.append("\n").append(timeFormat.format(start));
                if (end != null) {
                    time.append(" - ").append(timeFormat.format(end));
                    // The duration is added only when there is an end and the settings allow it.
                    // For a 6:00 to 7:15 class the difference is 4,500,000 ms, which gives 75
                    // minutes.
                    if (settings != null && settings.isClassDurationAvailable()) {
                        // toMinutes truncates, so a span of 89,999 ms counts as one minute.
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(end.getTime() - start.getTime());
                        time.append(" (").append(fragment.getString(R.string.class_duration_minutes, minutes)).append(")");
                    }
                }
            }
        }
        classTime.setText(time);

        // Missing settings do not hide the staff; only settings that switch instructor names off
        // can hide a present staff member.
        boolean showStaff = staff != null && (settings == null || settings.isInstructorNameAvailable());
        staffRow.setVisibility(showStaff ? View.VISIBLE : View.GONE);
        if (showStaff) {
            instructorName.setText(staff.getName());
            // The picture is loaded only when there is a URL; otherwise the view keeps what it
            // had, starting from the default set in the constructor.
            if (staff.getImageUrl() != null) {
                instructorPic.setImageUrl(staff.getImageUrl(), MbDataService.getServiceInstance().getImageLoader());
            }
        }
    }

    private void openStaffInfo() {
        // The click does nothing when no staff is set or the host is not a MainNavigationActivity,
        // because only that activity's stack is used.
        if (staff == null || !(fragment.getActivity() instanceof MainNavigationActivity)) {
            return;
        }
        ScheduleStaffInfoFragment staffFragment = new ScheduleStaffInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ScheduleStaffInfoFragment.ARG_STAFF_DATA, staff);
        staffFragment.setArguments(args);
        ((MainNavigationActivity) fragment.getActivity()).addFragmentToStack(staffFragment);
    }
}
