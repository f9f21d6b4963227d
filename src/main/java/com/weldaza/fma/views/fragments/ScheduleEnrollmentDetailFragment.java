/*
 * Shows one enrollment and books it for the signed-in client. onCreate reads the schedule and the
 * auto-book flag from the arguments and creates the booking domain. onCreateView fills the header
 * and the detail text and wires the Enroll button. onBookButtonClick either starts login or shows
 * a progress dialog and hands the request to the domain. The domain answers through one of the
 * listener methods below, and each of them first hides that dialog. onResume re-attaches the
 * listener, shows the dialog again while a request is still pending, and otherwise runs any
 * booking that was asked for while the screen was away.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingEnrollmentsViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * An enrollment (a workshop booked as a whole): what it is, its dates and time, who teaches it,
 * and Enroll. An enrollment already under way is booked from today on; without a pass that pays
 * for it the client is sent to buy one. Anonymous users log in first.
 */
public class ScheduleEnrollmentDetailFragment extends FMAFragment
        implements BookingEnrollmentsViewDomain.BookingEnrollmentsDomainListener {

    /**
     * Argument keys. The schedule under the first key is cast to ClassSchedule in onCreate without
     * a check, so the caller must always supply one.
     */
    public static final String ARGS_CLASS_SCHEDULE = "ScheduleEnrollmentDetailFragment.ARGS_CLASS_SCHEDULE";
    public static final String ARGS_AUTO_BOOK = "ScheduleEnrollmentDetailFragment.ARGS_AUTO_BOOK";

    /**
     * Request code passed to the authentication activity; onActivityResult books again only when a
     * result comes back under this code.
     */
    public static final int LOGIN_ENROLLMENT_BOOK = 47806;

    /**
     * The enrollment that is shown and booked, taken from the arguments.
     */
    private ClassSchedule classSchedule;
    /**
     * True when the screen should book on its next resume: either from the arguments or after the
     * user returns from login or the profile.
     */
    private boolean autoBook;
    /**
     * Sends the booking request and reports back through this fragment's listener methods.
     */
    private BookingEnrollmentsViewDomain bookingDomain;
    private CredentialsManager credentialsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        classSchedule = (ClassSchedule) args.getSerializable(ARGS_CLASS_SCHEDULE);
        // Consumed once, so coming back to the screen does not book again.
        autoBook = args.getBoolean(ARGS_AUTO_BOOK, false);
        args.remove(ARGS_AUTO_BOOK);
        credentialsManager = getFMAApplication().getCredentialsManager();
        // Created only when this instance has none yet, so a second onCreate on the same instance
        // keeps the domain and any request it is tracking.
        if (bookingDomain == null) {
            bookingDomain = new BookingEnrollmentsViewDomain(this, credentialsManager, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);
        // The background is the detail-background color passed through ColorHelper.adjustAlpha
        // with 0.8, so the content behind it partly shows through.
        v.findViewById(R.id.classDetailBackground).setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(
                ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8f)));

        GymSettings settings = credentialsManager.getGymSettings();
        ClassDescription description = classSchedule.getClassDescription();
        // Both times fall on the enrollment's start date, so the header shows the first session.
        // For example, a start date of 2 Mar with a start time of 18:30 and an end time of 20:00
        // gives 2 Mar 18:30 to 2 Mar 20:00.
        Date start = atTimeOf(classSchedule.getStartDate(), classSchedule.getStartTime());
        Date end = atTimeOf(classSchedule.getStartDate(), classSchedule.getEndTime());
        // The header reads a schedule item: the enrollment's name, first session and teacher.
        ScheduleItem headerItem = new ScheduleItem();
        SessionType type = new SessionType();
        type.setName(description != null ? description.getName() : null);
        headerItem.setSessionType(type);
        headerItem.setStaff(classSchedule.getStaff());
        new ClassHeaderWithStaffHelper(this, v).setupWithScheduleItem(headerItem, settings, start, end);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The first line is always there: the first and last day in the medium date format.
        text.append(Html.fromHtml(getString(R.string.enrollment_dates, dateFormat.format(classSchedule.getStartDate()),
                dateFormat.format(classSchedule.getEndDate())))).append("\n");
        // The location line is added only when the location has a non-empty name.
        if (classSchedule.getLocation() != null && !StringUtil.isEmpty(classSchedule.getLocation().getName())) {
            text.append(Html.fromHtml(getString(R.string.class_location, classSchedule.getLocation().getName()))).append("\n");
        }
        if (description != null && !StringUtil.isEmpty(description.getPrereq())) {
            text.append("\n").append(Html.fromHtml("<b>" + getString(R.string.prerequisiteNotesTitle) + "</b>"))
                    .append("\n").append(Html.fromHtml(description.getPrereq())).append("\n");
        }
        // The description title is always appended, even when there is no description text below
        // it.
        text.append("\n").append(Html.fromHtml("<b>" + getString(R.string.classDescriptionTitle) + "</b>"));
        if (description != null && description.getDescription() != null) {
            text.append("\n").append(Html.fromHtml(description.getDescription()));
        }
        TextView detail = (TextView) v.findViewById(R.id.class_detail);
        detail.setText(text);
        // Makes links inside the HTML of the prerequisites or the description clickable.
        detail.setMovementMethod(LinkMovementMethod.getInstance());

        Button button = (Button) v.findViewById(R.id.class_button);
        button.setText(R.string.enrollment_signup_button);
        FMAButtonHelper.setButtonBackgroundColor(button, ContextCompat.getColor(getContext(), R.color.successAction));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookButtonClick();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        bookingDomain.onResume();
        bookingDomain.setListener(this);
        // A request is still running from before the pause. The dialog is shown again and
        // auto-booking is skipped, so a second booking is not sent.
        if (bookingDomain.isRequestPending()) {
            getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
            return;
        }
        // 4095: the user has just logged in or completed the profile the booking asked for.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if (activity.getFragmentResult() == 4095) {
            activity.setFragmentResult(Activity.RESULT_CANCELED);
            autoBook = true;
        }
        if (autoBook) {
            // Cleared before booking, so a later resume does not book a second time.
            autoBook = false;
            onBookButtonClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is hidden while the screen is away; onResume shows it again if the request
        // has not finished.
        getDialogHelper().hideModalProgressDialog();
        bookingDomain.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed login leaves the screen as it was. After a successful one the menu
        // tabs are refreshed for the signed-in user and booking resumes.
        if (requestCode == LOGIN_ENROLLMENT_BOOK && resultCode == Activity.RESULT_OK) {
            ((MainNavigationActivity) getActivity()).updateMenuTabs();
            onBookButtonClick();
        }
    }

    protected void onBookButtonClick() {
        // An anonymous user has no client id to book with, so login comes first and the booking
        // continues in onActivityResult.
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_ENROLLMENT_BOOK);
            return;
        }
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Confirmation e-mail is on unless the user has turned the preference off, because the
        // default is true.
        boolean sendEmail = preference.getBoolean(getString(R.string.preference_key_email_confirmation), true);
        // The outcome arrives through one of the listener methods below, which hide the progress
        // dialog shown just above.
        bookingDomain.bookEnrollments(credentialsManager.getClientId(), classSchedule, sendEmail);
    }

    /** The day of date at the time of day of time (null when either is). */
    private static Date atTimeOf(Date date, Date time) {
        // The header helper receives null for start and end when either input is missing.
        if (date == null || time == null) {
            return null;
        }
        // Year, month and day come from date, and hour and minute from time. Seconds and
        // milliseconds stay those of date. For example, date 2 Mar 00:00:00 with time 18:30 gives
        // 2 Mar 18:30:00.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        return day.getTime();
    }

    @Override
    public void bookingEnrollmentFinishedSuccessfully(ClassSchedule data, AddClientsToEnrollmentsResponse response) {
        getDialogHelper().hideModalProgressDialog();
        // The name may hold HTML, so it is parsed and reduced to plain text. With no description
        // the name is empty.
        String name = data.getClassDescription() != null ? Html.fromHtml(data.getClassDescription().getName()).toString() : "";
        getDialogHelper().showSuccessDialog(getString(R.string.dialog_success_title),
                getString(R.string.enrollment_book_success, name), null);
    }

    @Override
    public void bookingRequirePaymentOptions(ClassSchedule schedule) {
        getDialogHelper().hideModalProgressDialog();
        GymSettings settings = credentialsManager.getGymSettings();
        // Missing settings count as the buy-services tab being off. The buy screen gets the
        // enrollment, so it can offer passes that pay for it.
        if (settings != null && settings.getEnableBuyServicesTab()) {
            Bundle args = new Bundle();
            args.putSerializable(BuyServicesFragment.ARG_ENROLLMENT, schedule);
            ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getBuyServicesFragment(args,
                    getFMAApplication().isWebPaymentsEnabledForSelectedGym()));
        } else {
            getDialogHelper().showErrorDialog(new ApplicationException(getString(R.string.class_error_no_payment_options)));
        }
    }

    @Override
    public void bookingFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        // A null error means no answer was received, so the connection-error dialog is shown
        // instead.
        if (error != null) {
            getDialogHelper().showErrorDialog(error);
        } else {
            getDialogHelper().showConnectionErrorDialog();
        }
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
}
