/*
 * Shows one appointment's details and books or cancels it through BookingAppointmentsViewDomain,
 * whose listener callbacks this fragment implements. onCreate takes the schedule item and visit
 * from the arguments, or builds them from a passed Appointment, and saved state then overrides
 * them. onCreateView builds the location, start, end and notes rows. onResume either pops the
 * stack after a denied calendar permission, or reattaches the domain and then signs up
 * automatically, loads session times or redraws. updateAppointmentData recomputes the shown start,
 * end, notes and button from times, selectedStartTime, notes and visitItem, and every callback
 * that changes those fields ends by calling it.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingAppointmentsViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.EditTextFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.StringPickerDialogFragment;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleAppointmentDetailFragment extends FMAFragment
        implements AdapterView.OnItemClickListener,
        BookingAppointmentsViewDomain.BookingAppointmentsDomainListener {

    /**
     * An Appointment under this key makes onCreate build the schedule item from it and arm
     * automatic sign-up. onCreate then removes the key, so a recreated fragment neither rebuilds
     * the item nor signs up again.
     */
    public static final String ARGS_APPOINTMENT = "ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT";
    /**
     * The code below reads scheduleItem without null checks, so this key, ARGS_APPOINTMENT or
     * saved state must supply it.
     */
    public static final String ARGS_SCHEDULE_ITEM = "ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM";
    /**
     * A non-null visit puts the screen in cancel mode: the button cancels, the notes row is left
     * out and times holds only the visit's start.
     */
    public static final String ARGS_VISIT_ITEM = "ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM";

    /**
     * These are row positions, not arbitrary ids: onItemClick passes the clicked position to
     * getDialogFragment. Row 1 (start time) opens the picker, row 3 (notes) opens the text dialog,
     * and rows 0 and 2 open nothing.
     */
    private static final int START_TIME_DIALOG_ID = 1;
    private static final int ADD_NOTE_DIALOG_ID = 3;

    /**
     * Request code for the authentication activity; onActivityResult retries the sign-up when this
     * code comes back with RESULT_OK.
     */
    public static final int LOGIN_APPOINTMENT_BOOK = 47805;

    /**
     * Keys for saved state. The selected start is stored as epoch milliseconds, with -1 standing
     * for null.
     */
    private static final String SAVED_SCHEDULE_ITEM = "ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_ITEM";
    private static final String SAVED_VISIT = "ScheduleAppointmentDetailFragment.SAVED_VISIT";
    private static final String SAVED_SELECTED_START_TIME = "ScheduleAppointmentDetailFragment.SAVED_SELECTED_START_TIME";
    private static final String SAVED_SCHEDULE_TIMES = "ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_TIMES";
    private static final String SAVED_NOTES = "ScheduleAppointmentDetailFragment.SAVED_NOTES";

    /**
     * Short time-of-day format used for every time shown. The picker entries and its preselected
     * value are both formatted with it, so the selection matches an entry as a string.
     */
    private final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    private ClassHeaderWithStaffHelper classHeader;
    private BookingAppointmentsViewDomain mBookingAppointmentsViewDomain;

    private Button appointmentButton;
    private ScheduleItem scheduleItem;

    private Visit visitItem;
    private StringPickerDialogFragment startTimeItemsDialog;

    private EditTextFragmentDialog editTextDialog;

    /**
     * Available start times. When it is empty, updateAppointmentData shows the schedule item's own
     * start, and onResume fetches the times.
     */
    private ArrayList<Time> times = new ArrayList<>();
    /**
     * Null and the empty string both leave the notes row blank.
     */
    private String notes = "";
    private CredentialsManager credentialsManager;

    /**
     * Start time sent to bookAppointment; set by the picker or filled in by updateAppointmentData.
     */
    private Date selectedStartTime;
    /**
     * Armed by an appointment argument or after authentication, and consumed once in onResume.
     */
    private boolean autoSignUp = false;
    /** Whether the sign-up under way was started automatically (read by appointmentHasNoPayments). */
    private boolean signUpIsAutomatic = false;

    /**
     * Rows in the order location, start, end, notes. The notes row exists only without a visit, so
     * updateAppointmentData finds either three or four rows.
     */
    private ArrayList<ReservationCellInfo> reservationList;
    private ReservationArrayAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read first, so that the saved state read below replaces them after
            // recreation.
            scheduleItem = (ScheduleItem) args.getSerializable(ARGS_SCHEDULE_ITEM);
            visitItem = (Visit) args.getSerializable(ARGS_VISIT_ITEM);

            Appointment appointmentToSignUp = (Appointment) args.getSerializable(ARGS_APPOINTMENT);
            autoSignUp = appointmentToSignUp != null;
            if (autoSignUp) {
                setupFragmentWithAppointment(appointmentToSignUp);
                getArguments().remove(ARGS_APPOINTMENT);
            }
        }
        // The domain is created once per instance. onResume binds it to this listener again each
        // time.
        if (mBookingAppointmentsViewDomain == null) {
            mBookingAppointmentsViewDomain = new BookingAppointmentsViewDomain(this, getFMAApplication().getCredentialsManager(), this);
        }
        if (savedInstanceState != null) {
            scheduleItem = savedInstanceState.getParcelable(SAVED_SCHEDULE_ITEM);
            visitItem = savedInstanceState.getParcelable(SAVED_VISIT);
            times = savedInstanceState.getParcelableArrayList(SAVED_SCHEDULE_TIMES);
            notes = savedInstanceState.getString(SAVED_NOTES);
            long savedStartTime = savedInstanceState.getLong(SAVED_SELECTED_START_TIME);
            // Mirrors onSaveInstanceState, where -1 is written for a null start.
            selectedStartTime = (savedStartTime == -1) ? null : new Date(savedStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here rather than in onCreate. updateAppointmentData and onSignUpButtonClick use
        // it, and they run only after the view exists.
        credentialsManager = getFMAApplication().getCredentialsManager();
        View v = inflater.inflate(R.layout.fragment_appointment_detail, container, false);

        classHeader = new ClassHeaderWithStaffHelper(this, v);

        appointmentButton = (Button) v.findViewById(R.id.appointment_button);
        View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        // The background is the classDetailTextBackground color at 80% alpha.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(),
                R.color.classDetailTextBackground), 0.8f)));
        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual tap clears the automatic flag, so a missing payment may open the
                // buy-services screen instead of only showing an error.
                signUpIsAutomatic = false;
                onSignUpButtonClick();
            }
        });
        FMAButtonHelper.setButtonBackgroundColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.successAction));

        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        // Missing gym info or settings also leave the button visible, so only an explicit false
        // hides it.
        if (settings != null && settings.getAllowAppointmentsSignUp() != null && !settings.getAllowAppointmentsSignUp()) { //if value is null, we assume that we allows sign up
            appointmentButton.setVisibility(View.GONE);
        } else {
            appointmentButton.setVisibility(View.VISIBLE);
        }

        // Reads scheduleItem, notes and visitItem, so it depends on onCreate having set them.
        setupOptionsList(v);

        // Assumes the host is MainNavigationActivity. The custom action-bar view set here is
        // hidden again in onPause.
        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);
        final IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAppointment();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // onRequestPermissionsResult leaves this flag after a calendar permission is denied. It is
        // consumed here, and when it is true the stack is popped to root. While the key is
        // present, even with false, this resume skips all data loading.
        if (args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPopFragment = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if (shouldPopFragment) {
                ((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
            }
        } else {
            // Resuming the domain and rebinding the listener first means a request started by an
            // earlier instance reports to this one.
            mBookingAppointmentsViewDomain.onResume();
            mBookingAppointmentsViewDomain.setListener(this);

            // Draws the current state before deciding on further work; with no times loaded yet it
            // shows the schedule item's start.
            updateAppointmentData();

            // With a request still in flight only the progress dialog is shown, and the result
            // arrives through one of the listener callbacks.
            if (mBookingAppointmentsViewDomain.isRequestPending()) {
                getDialogHelper().showModalProgressDialog();
            } else {
                MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
                // 4095: the user has just authenticated
                if (activity.getFragmentResult() == 4095) {
                    // Resetting the result means the return from authentication triggers only one
                    // sign-up.
                    activity.setFragmentResult(Activity.RESULT_CANCELED);
                    autoSignUp = true;
                }
                // Automatic sign-up comes before loading times. signUpIsAutomatic makes a missing
                // payment end in an error dialog rather than the buy-services screen.
                if (autoSignUp) {
                    autoSignUp = false;
                    signUpIsAutomatic = true;
                    onSignUpButtonClick();
                } else if (times == null || times.size() == 0) {
                    // Null or empty times means nothing has been loaded. For a visit, the times
                    // are filled in locally without a request.
                    asyncGetActiveSessionTimes();
                } else {
                    updateAppointmentData();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is hidden so it does not outlive the screen; onResume shows it again
        // if the domain still has a request pending.
        getDialogHelper().hideModalProgressDialog();
        if (mBookingAppointmentsViewDomain != null) {
            mBookingAppointmentsViewDomain.onPause();
        }
        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
        activity.hideActionBarCustomView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
        switch (requestCode) {
            case LOGIN_APPOINTMENT_BOOK:
                if (resultCode == Activity.RESULT_OK) {
                    activity.updateMenuTabs();
                    // Retries the same sign-up after a successful login. signUpIsAutomatic keeps
                    // the value set by whatever started the attempt.
                    onSignUpButtonClick();
                }
                break;
            default:
                break;
        }
    }

    private void setupFragmentWithAppointment(Appointment appointment) {
        // Builds the schedule item from the appointment's session type, staff, start and location.
        scheduleItem = new ScheduleItem();
        scheduleItem.setSessionType(appointment.getSessionType());
        scheduleItem.setStaff(appointment.getStaff());
        scheduleItem.setStartDateTime(appointment.getStartDateTime());
        scheduleItem.setLocation(appointment.getLocation());

        Date endTime = null;
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            // The end is the start plus the default length in minutes; for example, 45 minutes
            // adds 1000*60*45 = 2,700,000 ms, so 10:00 becomes 10:45. Without a default length the
            // end stays null and the end row is blank.
            endTime = new Date(appointment.getStartDateTime().getTime() + 1000 * 60 * scheduleItem.getSessionType().getDefaultTimeLength());
        }
        scheduleItem.setEndDateTime(endTime);

        notes = appointment.getNotes();

        // times holds only the appointment's start, so the picker offers that one time and
        // onResume does not fetch any.
        times = new ArrayList<>();
        Time time = new Time();
        time.setDateTime(appointment.getStartDateTime());
        times.add(time);
    }

    private void setupOptionsList(View v) {
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        reservationList = new ArrayList<>();

        // Titles come from the string array; the row text is chosen by index below.
        String[] reservationItems = getResources().getStringArray(R.array.appointment_detail_items);

        for (int i = 0; i < reservationItems.length; i++) {
            ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(reservationItems[i]);
            String text;
            switch (i) {
                case 0:
                    text = scheduleItem.getLocation().getName();
                    break;
                case 1:
                    text = formatter.format(scheduleItem.getStartDateTime());
                    info.setShowArrow(true);
                    break;
                case 2:
                    text = scheduleItem.getEndDateTime() != null ? formatter.format(scheduleItem.getEndDateTime()) : "";
                    break;
                case 3:
                    text = "";
                    info.setShowArrow(true);
                    if ((notes != null) && (!"".equals(notes))) {
                        text = notes;
                    }
                    break;
                default:
                    // Rows past index 3 get the text "Error".
                    text = "Error";
            }
            info.setText(text);
            // Only the first three rows are kept when there is a visit. Without a visit, every row
            // is added, including any past index 3.
            if (i < 3 || visitItem == null) { //Don't add Notes section to cancel appointment
                reservationList.add(info);
            }
        }

        listAdapter = new ReservationArrayAdapter(getActivity(), reservationList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position doubles as the dialog id. With a visit there is no row 3, so the notes
        // dialog cannot open.
        DialogFragment df = getDialogFragment(position);
        if (df != null) {
            DialogHelper.showFragmentDialog(getActivity(), df);
        }
    }

    private DialogFragment getDialogFragment(int id) {
        DialogFragment df = null;
        switch (id) {
            case START_TIME_DIALOG_ID:
                String selectedTime = null;
                if (selectedStartTime != null) {
                    selectedTime = formatter.format(selectedStartTime);
                }
                // The picker's list is taken from times when the picker is first built. Later
                // opens reuse the same dialog and only change its selected entry.
                if (startTimeItemsDialog == null) {
                    List<String> list = new ArrayList<>();
                    for (Time time : times) {
                        list.add(formatter.format(time.getDateTime()));
                    }
                    startTimeItemsDialog = StringPickerDialogFragment.newInstance(R.string.appointment_start_time_selector_title, list, selectedTime, startTimeValueChangeListener);
                } else {
                    startTimeItemsDialog.setSelectedItem(selectedTime);
                }
                df = startTimeItemsDialog;
                break;
            case ADD_NOTE_DIALOG_ID:
                if (editTextDialog == null) {
                    // The dialog is created once and refilled with the current notes on each open.
                    editTextDialog = EditTextFragmentDialog.newInstance(R.string.appointment_notes, notes, editTextDialogListener);
                }
                editTextDialog.setInputText(notes);
                df = editTextDialog;
                break;
            default:
                break;
        }
        return df;
    }

    private StringPickerDialogFragment.OnSimpleValueWheelChangedListener startTimeValueChangeListener = new StringPickerDialogFragment.OnSimpleValueWheelChangedListener() {
        @Override
        public void onSingleValueChanged(NumberPicker wheel, String selectedValue, int position) {
            // position indexes times, which has the same order as the picker list built from it;
            // the redraw then recomputes the end time.
            selectedStartTime = times.get(position).getDateTime();
            updateAppointmentData();
        }
    };

    private EditTextFragmentDialog.EditTextFragmentDialogListener editTextDialogListener = new EditTextFragmentDialog.EditTextFragmentDialogListener() {
        @Override
        public void onFinishEditTextFragmentDialog(String inputText) {
            // The dialog text replaces the notes, including with an empty string, and the rows are
            // redrawn.
            notes = inputText;
            updateAppointmentData();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_SCHEDULE_ITEM, scheduleItem);
        outState.putParcelable(SAVED_VISIT, visitItem);
        outState.putParcelableArrayList(SAVED_SCHEDULE_TIMES, times);
        // A null start is written as -1, which onCreate reads back as null.
        outState.putLong(SAVED_SELECTED_START_TIME, (selectedStartTime != null ? selectedStartTime.getTime() : -1));
        outState.putString(SAVED_NOTES, notes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // 273 is the request code passed to requestPermissions by addToCalendar. An empty
            // grantResults array counts as a denial.
            case 273: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // gets the parcel that was saved by addToCalendar()
                    Appointment a = getArguments().getParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    // The appointment comes from the arguments because the request result arrives
                    // in this separate callback. The retry now finds the permission granted and
                    // adds the event.
                    addToCalendar(a);
                } else {
                    Bundle fragmentArguments = getArguments();
                    if (fragmentArguments == null) {
                        fragmentArguments = new Bundle();
                        setArguments(fragmentArguments);
                    }
                    // Read and removed in onResume, which then pops the stack to root.
                    fragmentArguments.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void updateAppointmentData() {
        GymSettings settings = CredentialsManager.getInstance().getGymInfo().getSettings();
        //we load the times, so the scheduleItem is just a placeholder for the data
        //our list of available times will tell you the actual start time
        Date endTime = scheduleItem.getEndDateTime();
        String text;
        Fragment fragment;
        // The four branches, in order: no times loaded, so the schedule item's start; a visit, so
        // its first time and the visit's end; a picked start whose Date is not the schedule item's
        // own object; or else the first loaded time.
        if (times.isEmpty()) {
            text = formatter.format(scheduleItem.getStartDateTime());
            selectedStartTime = scheduleItem.getStartDateTime();
        } else if (visitItem != null) {
            selectedStartTime = times.get(0).getDateTime();
            text = formatter.format(times.get(0).getDateTime());
            endTime = visitItem.getEndDateTime();
        } else if (selectedStartTime != null && selectedStartTime != scheduleItem.getStartDateTime()) {
            text = formatter.format(selectedStartTime);
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                endTime = new Date(selectedStartTime.getTime() + (scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000));
            }
        } else {
            selectedStartTime = times.get(0).getDateTime();
            text = formatter.format(times.get(0).getDateTime());
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                endTime = new Date(times.get(0).getDateTime().getTime() + (scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000));
            }
        }
        // The header is drawn from the computed start and end, not from the schedule item's stored
        // times.
        classHeader.setupWithScheduleItem(scheduleItem, settings, selectedStartTime, endTime);

        // Rows are addressed by fixed index: 1 is the start and 2 is the end.
        ReservationCellInfo info = reservationList.get(1);
        info.setText(text);

        // With no default length and no end date, the end row stays empty.
        text = endTime != null ? formatter.format(endTime) : "";
        info = reservationList.get(2);
        info.setText(text);
        // Only a list of four rows has a notes row, which is the case when there is no visit.
        if (reservationList.size() == 4) {
            text = "";
            if ((notes != null) && (!"".equals(notes))) {
                text = notes;
            }
            info = reservationList.get(3);
            info.setText(text);
        }
        listAdapter.notifyDataSetChanged();

        // A visit makes the button a red cancel. Otherwise the MBO direct-confirm setting chooses
        // between book and request wording, and a missing setting gives request.
        if (visitItem != null) {
            appointmentButton.setText(R.string.appointment_cancel);
            FMAButtonHelper.setButtonBackgroundColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
        } else {
            LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
            if (mboSettings != null && mboSettings.getApptDirectConfirm()) {
                appointmentButton.setText(R.string.appointment_book_appointment);
            } else {
                appointmentButton.setText(R.string.appointment_request_appointment);
            }
            FMAButtonHelper.setButtonBackgroundColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        // When the rotation occurs, the fragment instance has changed, so we need to update the listener
        fragment = DialogHelper.getDialogFragment(getActivity());
        // The dialog shown after recreation belongs to the old fragment instance, so it is rebound
        // to this instance's listener, whether it is the notes dialog or the start-time picker.
        if (fragment instanceof EditTextFragmentDialog) {
            editTextDialog = (EditTextFragmentDialog) fragment;
            editTextDialog.setValueChangeListener(editTextDialogListener);
        } else if (fragment instanceof StringPickerDialogFragment) {
            startTimeItemsDialog = (StringPickerDialogFragment) fragment;
            startTimeItemsDialog.setValueChangeListener(startTimeValueChangeListener);
        }
    }

    protected void onSignUpButtonClick() {
        // An anonymous user is sent to log in first, and onActivityResult calls this method again
        // on success. Each outcome of the booking request arrives through a listener callback that
        // hides the progress dialog.
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_APPOINTMENT_BOOK);
        } else if (visitItem != null) {
            cancelAppointment(false);
        } else {
            getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
            String clientID = credentialsManager.getClientId();
            mBookingAppointmentsViewDomain.bookAppointment(clientID, scheduleItem, selectedStartTime, notes);
        }
    }

    private void cancelAppointment(boolean isLateCancel) {
        String title = getString(R.string.dialog_attention_title);
        int stringResource = R.string.appointment_cancel_confirmation_message;
        // The first attempt passes false. When the domain replies through
        // appointmentCancelIsLateCancel, the user is asked again with the late-cancel warning and
        // true.
        if (isLateCancel) {
            stringResource = R.string.appointment_late_cancel_warning_msg;
        }
        String message = getString(stringResource, scheduleItem.getSessionType().getName());

        getDialogHelper().showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button sends the request; both branches close the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
                    String clientID = credentialsManager.getClientId();
                    mBookingAppointmentsViewDomain.cancelAppointment(clientID, visitItem, isLateCancel);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    private void asyncGetActiveSessionTimes() {
        // Without a visit the times are fetched, and the result comes back through
        // appointmentsGetSessionTimesSuccess or appointmentsGetSessionTimesError.
        if (visitItem == null) {
            getDialogHelper().showModalProgressDialog();
            mBookingAppointmentsViewDomain.getActiveSessionTimes(scheduleItem);
        } else {
            times = new ArrayList<>();
            Time time = new Time();
            time.setDateTime(visitItem.getStartDateTime());
            times.add(time);
            updateAppointmentData();
        }
    }

    private void shareAppointment() {
        startActivity(ShareIntentHelper.createShareIntent(getActivity(), credentialsManager, ""));
    }

    private void addToCalendar(Appointment appointment) {
        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);

        // Without the permission, the appointment is parked in the arguments so that
        // onRequestPermissionsResult can add it once the user answers.
        if (hasWriteCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            // Saves the parcel in order to add the calendar event on onRequestPermissionsResult() when the user responds
            Bundle fragmentArguments = getArguments();
            if (fragmentArguments == null) {
                fragmentArguments = new Bundle();
                setArguments(fragmentArguments);
            }
            fragmentArguments.putParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT", appointment);
            // When a rationale is due, the info dialog is shown first and the permission is
            // requested only after it is dismissed.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showInfoDialog(title, message, FontAwesomeIcons.fa_calendar,
                        R.color.primaryAction, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                                        273);
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                        273);
            }
        } else {
            CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
            cData.setTitle(appointment.getSessionType().getName());
            // The location is the two address fields joined by a comma and a space.
            String location = String.format("%s, %s", appointment.getLocation().getAddress(),
                    appointment.getLocation().getAddress2());
            cData.setLocation(location);

            cData.setStartTime(appointment.getStartDateTime());
            cData.setEndTime(appointment.getEndDateTime());
            List<CalendarHelper.CalendarData> calendarList = new ArrayList<>();
            calendarList.add(cData);
            // After the calendar step, the click callback pops the stack to root.
            CalendarHelper.addClassesToCalendar(calendarList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ((MainNavigationActivity)getActivity()).popFragmentStackToRoot();
                }
            }, getActivity());
        }
    }

    @Override
    public void appointmentsGetSessionTimesSuccess(List<Time> times) {
        // Loaded times carry the right time of day but not the right date. Year, month and day are
        // copied from the schedule item while hour, minute and second stay; for example, 09:15 on
        // some other date becomes 09:15 on the scheduled day.
        Calendar c = Calendar.getInstance(); //our time values need to be modified to match the same d/m/y as the scheduleItem
        Date dateFromSchedule = scheduleItem.getStartDateTime();
        Calendar scheduleDay = new GregorianCalendar();
        scheduleDay.setTime(dateFromSchedule);
        for (Time time : times) {
            Date date = time.getDateTime();
            c.setTime(date);
            c.set(Calendar.YEAR, scheduleDay.get(Calendar.YEAR));
            c.set(Calendar.MONTH, scheduleDay.get(Calendar.MONTH));
            c.set(Calendar.DATE, scheduleDay.get(Calendar.DATE));
            // The incoming Time objects are changed in place before being copied into the field.
            time.setDateTime(c.getTime());
        }

        this.times = new ArrayList<>(times);
        updateAppointmentData();
        // The progress dialog is hidden only after the rows have been redrawn with the new times.
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void appointmentsGetSessionTimesError(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }

    @Override
    public void appointmentCancelSuccess(Appointment appointment) {
        getDialogHelper().hideModalProgressDialog();

        // The calendar entry is built from the schedule item's name and times, for matching the
        // event to remove.
        CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
        cData.setTitle(scheduleItem.getSessionType().getName());

        cData.setStartTime(scheduleItem.getStartDateTime());
        cData.setEndTime(scheduleItem.getEndDateTime());
        List<CalendarHelper.CalendarData> calendarList = new ArrayList<>();
        calendarList.add(cData);

        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);

        // The event is removed only if the permission is already held, and no request is made
        // here. Either way the success dialog ends by popping to root.
        if (hasWriteCalendarPermission == PackageManager.PERMISSION_GRANTED) {
            CalendarHelper.removeClassesFromCalendar(calendarList, getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialogHelper().showSuccessDialog(R.string.dialog_success_title, R.string.dialog_appointment_has_been_canceled_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
                        }
                    });
                }
            });
        } else {
            getDialogHelper().showSuccessDialog(R.string.dialog_success_title, R.string.dialog_appointment_has_been_canceled_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
                }
            });
        }
    }

    @Override
    public void appointmentCancelError(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        // A null error means a connection failure.
        if (error != null) {
            getDialogHelper().showErrorDialog(error);
        } else {
            getDialogHelper().showConnectionErrorDialog();
        }
    }

    @Override
    public void appointmentCancelIsLateCancel() {
        getDialogHelper().hideModalProgressDialog();
        // Hides the progress first, then repeats the confirmation with the late-cancel warning.
        cancelAppointment(true);
    }

    @Override
    public void appointmentHasNoPayments(Appointment appointment) {
        getDialogHelper().hideModalProgressDialog();
        GymSettings settings = CredentialsManager.getInstance().getGymInfo() != null ? CredentialsManager.getInstance().getGymInfo().getSettings() : null;
        boolean buyServicesTabEnabled = settings != null ? settings.getEnableBuyServicesTab() : false;
        // The buy-services screen opens only when its tab is enabled and the sign-up was started
        // by a tap. An automatic sign-up, or missing settings, gets the no-payment error instead.
        if (buyServicesTabEnabled && !this.signUpIsAutomatic) {
            Bundle args = new Bundle();
            args.putParcelable("BuyServicesFragment.ARG_APPOINTMENT", appointment);
            // The buy-services fragment is chosen by whether web payments are enabled for the
            // selected gym.
            Fragment buyServicesFragment = NavigationActivityHelper.getBuyServicesFragment(args , getFMAApplication().isWebPaymentsEnabledForSelectedGym()
            );
            ((MainNavigationActivity) getActivity()).addFragmentToStack(buyServicesFragment);
        }
        else {
            String msg = Application.getInstance().getString(R.string.appointment_no_payment);
            getDialogHelper().showErrorDialog(new ApplicationException(msg));
        }
    }

    @Override
    public void appointmentBookingSuccess(final Appointment appointment) {
        getDialogHelper().hideModalProgressDialog();
        // The message names the session type.
        String message = getString(R.string.appointment_book_success, scheduleItem.getSessionType().getName());
        String addCalendarButtonLabel = getString(R.string.booking_add_reminder);
        SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(
                getString(R.string.close), addCalendarButtonLabel, null
        );
        String title = getString(R.string.dialog_success_title);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive adds the appointment to the calendar, neutral pops one fragment, and
                // negative does nothing.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        //add to calendar
                        addToCalendar(appointment);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                        break;
                }
            }
        };

        // Uses the same share intent as the action-bar button.
        EngageDialog.OnShareButtonClickListener shareButtonListener = new EngageDialog.OnShareButtonClickListener() {
            @Override
            public void onShareButtonClick(DialogInterface d) {
                shareAppointment();
            }
        };

        getDialogHelper().showSuccessDialog(
                title,
                message,
                buttonLabels,
                listener,
                shareButtonListener
        );
    }

    @Override
    public void bookingFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        // A null error is shown as a connection failure, the same as in appointmentCancelError.
        if (error != null) {
            getDialogHelper().showErrorDialog(error);
        } else {
            getDialogHelper().showConnectionErrorDialog();
        }
    }

    @Override
    public void userHasMissingRequiredFields() {
        // Like every callback here, it hides the progress dialog before showing its own dialog.
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showMissingRequiredFieldsDialog();
    }

    @Override
    public void userHasMissingBillingInfo() {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showMissingBillingInformationDialog();
    }
}
