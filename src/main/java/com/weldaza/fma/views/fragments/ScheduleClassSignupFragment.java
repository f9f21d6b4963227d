/*
 * Builds a recurring-booking form for one class: weekday check boxes, a repeat interval, and an
 * end date bounded by the class schedule. On resume, the schedule is requested through
 * BookingClassesViewDomain, and its callback to this fragment fills in the end date and enables
 * the date field. On signup, the form values go to BookingClassesViewDomain.getRecurringDates, and
 * the resulting dates are booked through the same domain. The domain's result callbacks close the
 * progress dialog and report success or errors. Nothing can be booked until the schedule has
 * arrived.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.OnlineCapacityCheckResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Books a class again and again: the class's schedule (GetClassSchedule) bounds the period; the
 * client picks the weekdays, every how many weeks or months, and the last day. The classes of the
 * schedule on the dates that follow are then booked together.
 */
public class ScheduleClassSignupFragment extends FMAFragment implements BookingClassesViewDomain.BookingClassesDomainListener {

    /**
     * Key of the Serializable ClassData the screen is built for. onCreate reads it, so the
     * argument must be set before the fragment is created.
     */
    public static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";

    /**
     * Created in onCreate with this fragment passed in. onResume sets the fragment as listener
     * again after calling the domain's onResume.
     */
    private BookingClassesViewDomain bookingDomain;
    private ClassData classData;
    /**
     * Null until retrieveClassScheduleSuccess runs. It gates both the end-date field and booking.
     */
    private ClassSchedule schedule;
    /**
     * Last day to book. It is set to the schedule's end when the schedule arrives, and after that
     * by the date picker.
     */
    private Date endDate;

    /**
     * Indexed together with dayChecks and with the checked array built in bookRecurringClasses.
     * Index i is the i-th day from the start of the locale's week.
     */
    private final String[] dayLabels = new String[7];
    private final CheckBox[] dayChecks = new CheckBox[7];
    private Spinner everyAmount;
    private Spinner everyKind;
    private TextView endDateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classData = (ClassData) getArguments().getSerializable(ARG_CLASS);
        bookingDomain = new BookingClassesViewDomain(this, CredentialsManager.getInstance(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_class_signup, container, false);
        new ClassHeaderWithStaffHelper(this, v).setupWithClassData(classData, CredentialsManager.getInstance().getGymSettings(), false);

        // The labels are the short weekday names the booking domain matches ("%ta"), from the
        // first day of the locale's week; the class's own weekday starts checked.
        LinearLayout days = (LinearLayout) v.findViewById(R.id.signup_days);
        Calendar day = Calendar.getInstance();
        // Moves to the locale's first weekday within the current week, so the loop starts there.
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        Calendar classDay = Calendar.getInstance();
        classDay.setTime(classData.getStartDateTime());
        // Seven one-day steps visit every weekday exactly once. Example: if weeks start on Sunday
        // and the class is on a Wednesday, index 3 starts checked.
        for (int i = 0; i < 7; i++) {
            dayLabels[i] = String.format("%ta", day.getTime());
            dayChecks[i] = new CheckBox(getActivity());
            dayChecks[i].setText(dayLabels[i]);
            dayChecks[i].setChecked(day.get(Calendar.DAY_OF_WEEK) == classDay.get(Calendar.DAY_OF_WEEK));
            days.addView(dayChecks[i]);
            day.add(Calendar.DATE, 1);
        }

        everyAmount = (Spinner) v.findViewById(R.id.signup_every_amount);
        // The interval stays as text, and the selected string is passed to getRecurringDates
        // unparsed.
        everyAmount.setAdapter(spinnerAdapter(Arrays.asList("1", "2", "3", "4")));
        everyKind = (Spinner) v.findViewById(R.id.signup_every_kind);
        // Index 0 is weeks and index 1 is months. getRecurringDates receives the localized label
        // itself.
        everyKind.setAdapter(spinnerAdapter(Arrays.asList(getString(R.string.class_signup_weeks), getString(R.string.class_signup_months))));

        endDateText = (TextView) v.findViewById(R.id.signup_end_date);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickEndDate();
            }
        });

        Button signupButton = (Button) v.findViewById(R.id.signup_button);
        FMAButtonHelper.setButtonBackgroundColor(signupButton, ContextCompat.getColor(getContext(), R.color.successAction));
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookRecurringClasses();
            }
        });
        // Before the schedule arrives, this shows an empty date and leaves the field disabled. If
        // the view is rebuilt after the schedule arrived, the stored end date shows again.
        updateEndDate();
        return v;
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        bookingDomain.onResume();
        bookingDomain.setListener(this);
        // onPause hid the progress dialog, so it is shown again if the domain still has a request
        // pending. Otherwise the schedule is fetched, but only once: a later resume with the
        // schedule loaded sends nothing.
        if (bookingDomain.isRequestPending()) {
            getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
        } else if (schedule == null) {
            getDialogHelper().showModalProgressDialog();
            bookingDomain.getClassSchedule(classData);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bookingDomain.onPause();
        // The dialog is hidden so it does not outlive the visible screen. onResume restores it if
        // a request is still pending.
        getDialogHelper().hideModalProgressDialog();
    }

    private void updateEndDate() {
        endDateText.setText(getString(R.string.class_signup_until,
                endDate != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(endDate) : ""));
        // The field is tappable only once the schedule is known, which lets pickEndDate rely on
        // endDate and on the schedule's end.
        endDateText.setEnabled(schedule != null);
    }

    private void pickEndDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, as GregorianCalendar expects, so they pass
                // straight through. The resulting time is midnight of the picked day.
                endDate = new GregorianCalendar(year, month, dayOfMonth).getTime();
                updateEndDate();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The pick is kept between the class's own start and the schedule's end.
        dialog.getDatePicker().setMinDate(classData.getStartDateTime().getTime());
        dialog.getDatePicker().setMaxDate(schedule.getEndDate().getTime());
        dialog.show();
    }

    private void bookRecurringClasses() {
        // Stops a tap that comes before the schedule has arrived.
        if (schedule == null) {
            return;
        }
        boolean[] checked = new boolean[7];
        for (int i = 0; i < 7; i++) {
            checked[i] = dayChecks[i].isChecked();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(classData.getStartDateTime());
        // The range runs from midnight of the class's day to the last moment of the end date, so
        // classes on both boundary days count.
        CalendarHelper.setToMidnight(start);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        CalendarHelper.setToMaximumTimeOfDay(end);

        List<Date> dates = BookingClassesViewDomain.getRecurringDates(dayLabels, (String) everyAmount.getSelectedItem(), checked,
                (String) everyKind.getSelectedItem(), schedule, start.getTime(), end.getTime());
        // An empty result stops here with an error dialog, and no booking request is sent.
        if (dates.isEmpty()) {
            getDialogHelper().showErrorDialog(new ApplicationException(getString(R.string.dialog_no_classes_detected)));
            return;
        }
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
        // Sends the chosen dates with the class's description and schedule IDs. The result comes
        // back in bookClassesFinished or in one of the error callbacks.
        bookingDomain.asyncGetClassesWithDescriptionId(CredentialsManager.getInstance(), dates, start.getTime(), end.getTime(),
                classData.getClassDescription().getId(), classData.getClassScheduleId());
    }

    @Override
    public void retrieveClassScheduleSuccess(ClassSchedule classSchedule) {
        // Each callback first hides the progress dialog that onResume or bookRecurringClasses
        // showed.
        getDialogHelper().hideModalProgressDialog();
        schedule = classSchedule;
        // The end date starts at the schedule's last day, which is also the latest day the picker
        // allows.
        endDate = schedule.getEndDate();
        updateEndDate();
    }

    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public void bookClassesFinished(Integer[] classIds, boolean sentToWaitlist, AddClientsToClassesResponse response) {
        getDialogHelper().hideModalProgressDialog();
        if (response.isSuccess()) {
            // The count in the message is the number of class IDs booked.
            String message = getString(R.string.dialog_now_you_registered_classes_message, classIds.length,
                    classData.getClassDescription().getName());
            // Confirming the success dialog pops this screen off the stack.
            getDialogHelper().showSuccessDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainNavigationActivity) getActivity()).popFragmentStack();
                }
            });
        } else {
            int messageResource = response.getHumanizedMessageResource();
            // empty_message marks that no friendly text exists for the error, so the server's
            // merged messages are shown instead.
            String message = messageResource != R.string.empty_message ? getString(messageResource)
                    : getString(R.string.class_signup_error_message, response.getMergedErrorMessages());
            getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), new ApplicationException(message));
        }
    }

    @Override
    public void bookingFinishedWithErrors(Exception e) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showErrorDialog(e);
    }

    @Override
    public void userHasMissingRequiredFields() {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showMissingRequiredFieldsDialog();
    }

    @Override
    public void userHasMissingBillingInfo() {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showMissingBillingInformationDialog();
    }

    // The calls below are not made by this screen.

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {
    }

    @Override
    public void removeClientFromClassFinished(ClassData returnedClass, boolean isLateCancel) {
    }

    @Override
    public void removeClientFromClassRequestLateCancel() {
    }

    @Override
    public void retrieveClassDataFinished(List<ClassData> classDatas) {
    }

    @Override
    public void fetchClientVisitFinished(List<Visit> visits) {
    }

    @Override
    public void fetchClientVisitFinishedWithErrors(Exception error) {
    }

    @Override
    public void checkInSucceed(Visit visit) {
    }

    @Override
    public void checkInFailed(Exception error) {
    }

    @Override
    public void getWaitListEntriesFinished(List<WaitlistEntry> waitlistEntries) {
    }

    @Override
    public void getWaitListEntriesFinishedWithErrors(Exception error) {
    }

    @Override
    public void getClassAvailabilityCheckFinished(OnlineCapacityCheckResponse response) {
    }

    @Override
    public void getClassAvailabilityCheckFinishedWithErrors(Exception error) {
    }

    @Override
    public void removeFromWaitlistFinished() {
    }

    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
    }
}
