/*
 * Shows one scheduled class and drives every action a client can take on it, such as booking,
 * joining or leaving a waitlist, cancelling, late cancel, self check-in, recurring booking, live
 * edit, adding to a calendar and sharing. Each network action is handed to a
 * BookingClassesViewDomain, which reports back through the listener methods overridden near the
 * end. Most of those callbacks patch classData in place and call updateClassData, which rebuilds
 * the text, header, buttons and enabled state from classData and the gym settings. onResume
 * chooses between reloading the class, fetching the client's visit or checking online capacity,
 * using the refreshClassVisits and autoSignUp flags. Those flags are set before login or
 * sub-screens and read when the fragment resumes. A modal progress dialog is shown before each
 * request and hidden by the matching callback.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.EngageGeoFence;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.OnlineCapacityCheckResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the domain's listener, so every request started here ends in one of the
 * overridden callbacks below, on this same instance.
 */
public class ScheduleClassDetail extends FMAFragment implements BookingClassesViewDomain.BookingClassesDomainListener {

    /**
     * ClassData must be serializable
     */
    public static final String ARGS_CLASS = "ScheduleClassDetail.ARGS_CLASS";

    /**
     * onSaveInstanceState stores the current classData under this key, and onCreateView reads the
     * same key whenever a saved state is passed in.
     */
    public static final String SAVED_INSTANCE_CLASS = "ScheduleClassDetail.SAVED_INSTANCE_CLASS";

    /**
     * Read in onCreate and then removed from the arguments, so a later onCreate with the same
     * arguments does not arm auto-booking again.
     */
    public static final String ARGS_AUTO_BOOK = "ScheduleClassDetail.ARGS_AUTO_BOOK";

    /**
     * Created in onCreate only when still null, bound to this fragment as listener again on every
     * onResume, and paused in onPause.
     */
    private BookingClassesViewDomain mBookingClassesViewDomain;

    private Button classButton;

    private Button bookMultipleButton;

    /**
     * The class on display. Callbacks mutate it in place, and getClassAvailabilityCheckFinished
     * may swap it for a copy. Click listeners built in updateClassButton capture the instance that
     * was current when they were attached.
     */
    private ClassData classData;

    /**
     * When true, the next time availability is settled (updateClassAvailability or
     * getClassAvailabilityCheckFinished) the class button is clicked in code and the flag is
     * cleared, so one arming produces at most one click.
     */
    private boolean autoSignUp = false;

    /**
     * Decides in onResume whether to reload the whole class from the server or only the client's
     * visit, and in asyncUpdateClassWithVisits it forces the reload even for a NOT_BOOKABLE class.
     */
    private boolean refreshClassVisits;

    private TextView classDescription;

    private ClassHeaderWithStaffHelper classHeader;

    /**
     * These three request codes tell onActivityResult which action started the login flow, so the
     * matching action can be resumed afterwards; they must stay distinct.
     */
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK = 47802;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT = 47803;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE = 47804;
    /**
     * Assigned in onResume. The live edit branch of updateClassButton and the click handlers read
     * it, so they depend on onResume having run first.
     */
    private CredentialsManager credentialsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent; classData then stays null until restored, and updateClassData
        // would fail on it.
        Bundle args = getArguments();
        if (args != null) {
            classData = (ClassData) args.getSerializable(ARGS_CLASS);
            autoSignUp = args.getBoolean(ARGS_AUTO_BOOK, false);
            // Removing the key makes auto-booking one-shot even though the arguments Bundle
            // outlives this call.
            if (args.containsKey(ARGS_AUTO_BOOK)) {
                args.remove(ARGS_AUTO_BOOK);
            }
        }

        if (mBookingClassesViewDomain == null) {
            mBookingClassesViewDomain = new BookingClassesViewDomain(this, (getFMAApplication()).getCredentialsManager(), this);
        }
        // A newly created fragment starts by fetching the visit or capacity, not by reloading the
        // class.
        refreshClassVisits = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);

        // Saved state, when present, replaces the class taken from the arguments in onCreate.
        if (savedInstanceState != null) {
            classData = savedInstanceState.getParcelable(SAVED_INSTANCE_CLASS);
        }

        classButton = (Button) v.findViewById(R.id.class_button);
        bookMultipleButton = (Button) v.findViewById(R.id.book_multiple);
        classDescription = (TextView) v.findViewById(R.id.class_detail);
        // The helper keeps references into this view; updateClassData later fills it through
        // setupWithClassData and enables or disables it through setElementsEnabled.
        classHeader = new ClassHeaderWithStaffHelper(this, v);

        FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.neutralAction));

        View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        classDetailBackground.setBackgroundDrawable(
                new ColorDrawable(
                        ColorHelper.adjustAlpha(
                                ContextCompat.getColor(getContext(), R.color.classDetailTextBackground),
                                0.8f)
                )
        );

        //set custom nav
        final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);

        // The share button lives in the custom action bar view, so it can only be looked up after
        // setActionBarCustomView has installed that layout.
        IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButtonClick();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taken before updateClassData runs below, because the live edit branch of
        // updateClassButton reads this field.
        credentialsManager = getFMAApplication().getCredentialsManager();

        Bundle args = getArguments();
        // onRequestPermissionsResult sets this flag when calendar permission is refused. While the
        // key is present, this resume only consumes it: with true the fragment is popped, and with
        // false nothing else happens.
        if(args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPopFragment = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if(shouldPopFragment) {
                ((MainNavigationActivity)getActivity()).popFragmentStack();
            }
        } else {
            // The listener is bound again before any request is sent, so callbacks reach this live
            // instance.
            mBookingClassesViewDomain.onResume();
            mBookingClassesViewDomain.setListener(this);

            // Renders the data already held, so the screen is filled while the requests below are
            // still running.
            updateClassData();

            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            activity.showActionBarCustomView();

            // A request sent before the pause is still running, so only the progress dialog is
            // restored; its callback will carry on the flow instead of new requests being started.
            if (mBookingClassesViewDomain.isRequestPending()) {
                getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
            }
            else {
                // A fragment result of 4095 from the activity is consumed by resetting it to 0,
                // and it arms auto sign-up; the click itself happens once availability has been
                // settled.
                if (activity.getFragmentResult() == 4095) {
                    activity.setFragmentResult(0);
                    autoSignUp = true;
                }

                // After login or a sub-screen the whole class is reloaded; otherwise only the
                // visit or capacity is fetched, through fetchClientVisit.
                if (refreshClassVisits) {
                    asyncUpdateClassWithVisits(classData);
                } else {
                    fetchClientVisit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null check kept for a pause that comes without a completed onCreate.
        if (mBookingClassesViewDomain != null) {
            mBookingClassesViewDomain.onPause();
        }
        // Hidden so the dialog does not outlive the visible screen; onResume shows it again if a
        // request is still pending.
        getDialogHelper().hideModalProgressDialog();
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.hideActionBarCustomView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current classData, including fields patched by callbacks, under
        // SAVED_INSTANCE_CLASS.
        outState.putSerializable(SAVED_INSTANCE_CLASS, classData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored completely, so any flags set before login started stay as
        // they were.
        if (resultCode != Activity.RESULT_CANCELED) {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();

            switch (requestCode) {
                case LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT:
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK:
                    if (resultCode == Activity.RESULT_OK) {
                        activity.updateMenuTabs();
                        // Combined with autoSignUp, this makes onResume reload the class with the
                        // logged-in client's data before the automatic click.
                        refreshClassVisits = true;
                        // A successful login for a single booking or live edit does not book right
                        // away. It sets autoSignUp, so the next onResume reloads the class with the
                        // client's visits and then clicks the class button.
                        autoSignUp = true;
                    }
                    break;
                // Recurring booking resumes at once, because onMultipleBookButtonClick checks
                // isAnonymousUser again and now pushes the signup fragment.
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE:
                    if (resultCode == Activity.RESULT_OK) {
                        activity.updateMenuTabs();
                        onMultipleBookButtonClick();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 273 is the request code that addClassesToCalendar passes when it asks for
            // WRITE_CALENDAR.
            case 273: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The classes were stored in the arguments just before the permission request.
                    // This call passes popFragmentAfter false, so the screen stays open after the
                    // calendar dialog.
                    ArrayList<ClassData> classes = getArguments().getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    addClassesToCalendar(classes, false);
                } else {
                    //not having permission to add class to calendar-- close fragment
                    Bundle fragmentArguments = getArguments();
                    if (fragmentArguments == null) {
                        fragmentArguments = new Bundle();
                        setArguments(fragmentArguments);
                    }
                    fragmentArguments.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }
                break;
            }
            // Requested from the neutral button of the booking success dialog. Only a grant sends
            // the geofence registration broadcast; a refusal does nothing.
            case EngageGeoFence.PERMISSIONS_REQUEST_GEOFENCE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendGeofenceBroadcast();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Rebuilds the whole screen from classData and the current gym settings. It is called after
     * every change to the class, and it expects classData, the view fields and credentialsManager
     * to be set.
     */
    private void updateClassData() {
        boolean available = true;
        GymSettings settings = CredentialsManager.getInstance().getGymInfo().getSettings();
        LocationMBOSettings mboSettings = CredentialsManager.getInstance().getMBOSettings();
        ClassDescription classDesc = classData.getClassDescription();

        boolean allowMobileSignup = false;
        // isAllowMobileSignup returns a Boolean, and null counts as not allowed.
        if (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup()) {
            allowMobileSignup = true;
        }

        ClassData.ClassRowState state = classData.getClassState(allowMobileSignup);
        boolean classCanceled = (state == ClassData.ClassRowState.CANCELED);
        // Missing location settings count as subs not shown in red.
        boolean isSubsInRed = (mboSettings != null && mboSettings.getSubsInRed());

        //display the class details
        SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();

        // The text is built in a fixed order: a cancel notice, the studio name, the prerequisites,
        // then the description heading and body.
        if (classCanceled) {
            classDescriptionText
                .append(getString(R.string.class_has_been_canceled))
                .append("\n");
        }

        /**
         * Adding studio name
         */
        Application app = getFMAApplication();
        // The studio name is added only when the app serves more than one gym; with a single gym
        // it would tell the user nothing new.
        if (!app.hasOneGym()) {
            String studioName = classData.getLocation().getName();
            classDescriptionText.append(Html.fromHtml(getString(R.string.class_location, studioName))).append("\n");
        }

        /**
         * Adding Prerequisite text
         */
        if (classDesc != null && !StringUtil.isEmpty(classDesc.getPrereq())) {
            // A blank line is put in front only when something precedes the prerequisites. For
            // example, in a one-gym app with a class that is not cancelled, the prerequisites
            // heading starts the text with no leading newline.
            classDescriptionText
                    .append(classDescriptionText.length() > 0 ? "\n" : "")
                    .append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.prerequisiteNotesTitle))))
                    .append("\n")
                    .append(Html.fromHtml(classDesc.getPrereq()))
                    .append("\n");
        }

        // Separates the earlier blocks from the description heading, which is always added. For a
        // cancelled class with no prerequisites in a one-gym app, the text is the notice, a
        // newline, this newline and then the heading.
        if (classDescriptionText.length() > 0) {
            classDescriptionText.append("\n");
        }

        classDescriptionText.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.classDescriptionTitle))));

        // With no ClassDescription only the heading is shown, and no link handling is installed.
        if (classDesc != null) {
            classDescriptionText
                .append("\n")
                .append(Html.fromHtml(classDesc.getDescription()));

            // LinkMovementMethod makes the links in the HTML description tappable.
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }
        classDescription.setText(classDescriptionText);

        classHeader.setupWithClassData(classData, settings, isSubsInRed);

        updateClassButton(classData);

        // available is true at this point, so the result depends only on the state. For example,
        // RESERVED gives enabled, while CANCELED or NOT_AVAILABLE gives disabled.
        boolean uiElementIsEnabled = available && !(classCanceled || state == ClassData.ClassRowState.NOT_AVAILABLE);
        // This runs after updateClassButton, so its setEnabled calls override the setEnabled(true)
        // calls made inside the switch.
        enableUIElements(uiElementIsEnabled);
    }

    /**
     * Sets the enabled flag of the header, the description and both buttons together.
     */
    private void enableUIElements(boolean enabled) {
        classHeader.setElementsEnabled(enabled);

        //Update class description
        classDescription.setEnabled(enabled);
        classButton.setEnabled(enabled);
        bookMultipleButton.setEnabled(enabled);
    }

    /**
     * Each call first resets to one visible main button and a hidden second button, so a button
     * shown for an earlier state does not linger. Every branch then installs a new click listener.
     */
    private void updateClassButton(final ClassData data) {
        classButton.setVisibility(View.VISIBLE);
        bookMultipleButton.setVisibility(View.GONE);

        final GymSettings settings = CredentialsManager.getInstance().getGymInfo().getSettings();
        final boolean isLiveEdit = (settings != null && settings.getEnableLiveEdit());

        boolean allowMobileSignup = false;
        // A null signup setting counts as false, the same as in updateClassData.
        if (settings != null && settings.isAllowMobileSignup() != null) {
            allowMobileSignup = settings.isAllowMobileSignup();
        }

        ClassData.ClassRowState state = data.getClassState(allowMobileSignup);

        switch (state) {
            // AVAILABLE turns the main button into sign-up, or into live edit when the gym has
            // live edit enabled.
            case AVAILABLE: {
                classButton.setText(R.string.class_signup_button);

                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));

                // With live edit the label and action come from the gym's live edit data, and the
                // recurring-booking button is never offered.
                if (isLiveEdit) {
                    final GymLiveEdit liveEditData = credentialsManager.getGymInfo().getLiveEdit();
                    classButton.setText(liveEditData.getButtonName());
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onLiveEditButtonClick(liveEditData);
                        }
                    });
                } else {
                    // Enrollment classes are identified by the exact schedule type "Enrollment". A
                    // null type counts as not enrollment.
                    boolean classIsEnrollment = false;
                    ClassDescription cDesc = data.getClassDescription();
                    if (cDesc != null) {
                        String classType = cDesc.getProgram().getScheduleType();
                        if (classType != null) {
                            classIsEnrollment = "Enrollment".equals(classType);
                        }
                    }

                    // The recurring-booking button appears only when the gym allows recurring
                    // reservations and the class is not an enrollment.
                    if (settings != null && settings.isRecurringReservations() && !classIsEnrollment) {
                        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.neutralAction));

                        bookMultipleButton.setText(R.string.class_signup_book_recurring_classes);
                        bookMultipleButton.setVisibility(View.VISIBLE);
                        bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onMultipleBookButtonClick();
                            }
                        });
                    }

                    classButton.setEnabled(true);
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSignUpButtonClick(data, false);
                        }
                    });

                }
                break;
            }

            // Joining a waitlist uses the same sign-up path with isWaitList set to true.
            case HAS_WAITLIST: {
                classButton.setText(R.string.class_waitlist_button);
                classButton.setEnabled(true);

                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));

                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignUpButtonClick(data, true);
                    }
                });
                break;
            }


            // RESERVED gives a cancel button, plus a check-in button when the class is close
            // enough to its start.
            case RESERVED: {
                classButton.setText(R.string.class_cancel_button);
                classButton.setEnabled(true);

                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));

                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelClass(data.getId());
                    }
                });

                // With no minutes configured the allowance defaults to 10 minutes.
                final boolean hasTimeAllowance = settings != null && settings.getSelfCheckinAlarmMin() != null;
                final int geofenceTimeAllowance = hasTimeAllowance ? settings.getSelfCheckinAlarmMin() : 10;

                // Classes whose time is TBD have no start time to compare against, so they never
                // get a check-in button.
                if (!classData.isClassTimeTBD()) {
                    //check the self check-in time allowance
                    long millisUntilStart = classData.getStartDateTime().getTime() - System.currentTimeMillis();
                    // The long literal keeps the product in long arithmetic. For example, 10
                    // minutes gives 600000 ms, and a class starting in 8 minutes (480000 ms) falls
                    // inside the window. A class that has already started gives a negative
                    // remaining time, which also counts as inside.
                    long allowanceInMilliseconds = 60000L * geofenceTimeAllowance;
                    boolean selfCheckinTimeAllowance = millisUntilStart < allowanceInMilliseconds; //is it within time allowance?

                    List<Visit> classVisits = classData.getVisits();
                    boolean hasVisits = classVisits != null && !classVisits.isEmpty();
                    // Only the first visit is checked, and a null signed-in value counts as not
                    // signed in.
                    boolean isSignedIn = hasVisits && Boolean.TRUE.equals(classVisits.get(0).getSignedIn());

                    // Check-in requires GPS sign-in to be enabled, the start to be inside the time
                    // window and the client not yet signed in. A null settings object means no
                    // button.
                    if ((settings != null && !settings.getDisableGPSSignIn()) && selfCheckinTimeAllowance && !isSignedIn) {
                        bookMultipleButton.setText(R.string.class_check_me_in_button);

                        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.successAction));

                        bookMultipleButton.setVisibility(View.VISIBLE);

                        bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCheckMeInButtonClick();
                            }
                        });
                    }
                }
                break;
            }

            case WAITLISTED: {
                classButton.setText(R.string.class_cancel_waitlist_button);
                classButton.setEnabled(true);

                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));

                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelWaitList();
                    }
                });
                break;
            }
            // NOT_BOOKABLE offers only adding the class to the calendar, unless the gym disables
            // it. A null setting counts as not disabled.
            case NOT_BOOKABLE: {
                boolean isAddToCalendarDisabled = (settings != null && settings.getDisableAddToCalendar() != null && settings.getDisableAddToCalendar());
                if (!isAddToCalendarDisabled) {
                    classButton.setText(R.string.class_add_to_calendar);
                    classButton.setVisibility(View.VISIBLE);
                    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    classButton.setEnabled(true);
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddClassToCalendarClick(data);
                        }
                    });
                } else {
                    classButton.setVisibility(View.GONE);
                }
                break;
            }
            // INVISIBLE hides the button but keeps its space in the layout, unlike the GONE used
            // above.
            case FULL: {
                classButton.setVisibility(View.INVISIBLE);
                break;
            }
            // Any other state, such as CANCELED or NOT_AVAILABLE, hides the main button in the
            // same way.
            default: {
                classButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The flag is set before branching, so both a finished login and a return from the live edit
     * browser reload the class in onResume.
     */
    protected void onLiveEditButtonClick(final GymLiveEdit liveEditData) {
        refreshClassVisits = true;
        if (credentialsManager.isAnonymousUser()) {
            // Anonymous users log in first; onActivityResult then arms autoSignUp so the button is
            // clicked again after the reload.
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT);
        }
        else {
            ((MainNavigationActivity)getActivity()).addFragmentToStack(LiveEditBrowserFragment.getFragment(liveEditData, classData.getId(), classData.getClassScheduleId(), credentialsManager.getClientId()));
        }
    }

    /**
     * popFragmentAfter is true here, so this screen closes once the calendar dialog is clicked,
     * but only when permission was already granted.
     */
    protected void onAddClassToCalendarClick(ClassData currentClass) {
        ArrayList<ClassData> selectedClasses = new ArrayList<>();
        selectedClasses.add(currentClass);
        addClassesToCalendar(selectedClasses, true);
    }

    protected void onSignUpButtonClick(final ClassData currentClass, final boolean isWaitList) {
        // The waitlist flag is not carried through login. After login, the automatic click runs
        // whichever listener the reloaded state installs, sign-up or waitlist.
        if (credentialsManager.isAnonymousUser()) {
            refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK);
        }
        else
        {
            // A single-element id array is passed; the result arrives in bookClassesFinished or
            // bookingFinishedWithErrors.
            asyncAddClientsToClasses(new Integer[]{currentClass.getId()}, isWaitList);
        }
    }

    /**
     * The flag is set in both branches, so returning from the signup screen or from login reloads
     * the class.
     */
    protected void onMultipleBookButtonClick() {
        refreshClassVisits = true;
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE);
        }
        else
        {
            ((MainNavigationActivity)getActivity()).addFragmentToStack(NavigationActivityHelper.getScheduleClassSignupFragment(getActivity(), classData));
        }
    }

    /**
     * With a null class the Bundle stays empty. The gym's web-payments setting chooses which
     * buy-services fragment is built.
     */
    private void goToBuyServices(ClassData unpaidClass, boolean isWaitlist) {
        Bundle arg = new Bundle();
        if(unpaidClass != null) {
            arg.putBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST", isWaitlist);
            arg.putSerializable("BuyServicesFragment.ARG_CLASS", unpaidClass);
        }
        Fragment buyServices = NavigationActivityHelper.getBuyServicesFragment(arg, getFMAApplication().isWebPaymentsEnabledForSelectedGym());
        ((MainNavigationActivity)getActivity()).addFragmentToStack(buyServices);
    }

    /**
     * Only the positive button acts; any other choice just closes the dialog.
     */
    protected void cancelWaitList() {
        String message = getString(R.string.class_remove_waitlist_warning_msg, classData.getClassDescription().getName());
        String title = getString(R.string.dialog_attention_title);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The entry ID comes from the waitlist entry stored on classData, which
                        // getWaitListEntriesFinished fills after a waitlist booking.
                        asyncRemoveWaitlistRequest(classData.getWaitlistEntry().getID());
                        break;
                }
            }
        };
        getDialogHelper().showAlertYesNoDialog(title, message, dialogClickListener);
    }

    /**
     * The progress dialog is shown before the request and hidden by removeFromWaitlistFinished or
     * its error callback.
     */
    protected void asyncRemoveWaitlistRequest(Long waitlistID) {
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
        Integer classID = classData.getId();
        mBookingClassesViewDomain.removeFromWaitlist(classID, waitlistID);
    }

    /**
     * classId is captured from the RESERVED listener, so it names the class that was shown when
     * the button was built.
     */
    protected void cancelClass(final Integer classId) {
        String message = getString(R.string.class_cancel_warning_msg, classData.getClassDescription().getName());
        String title = getString(R.string.dialog_attention_title);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        asyncRemoveClientFromClassRequest(classId, false);
                        break;
                }
            }
        };
        getDialogHelper().showAlertYesNoDialog(title, message, dialogClickListener);
    }

    /**
     * Email confirmation defaults to true when the user never set the preference. The result
     * arrives in removeClientFromClassFinished, its error callback, or
     * removeClientFromClassRequestLateCancel.
     */
    protected void asyncRemoveClientFromClassRequest(Integer classId, boolean isLateCancel) {
        String clientID = credentialsManager.getClientId();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);
        mBookingClassesViewDomain.removeClientFromClass(clientID, classId, isLateCancel, sendEmailPreference);
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    /**
     * Reads the same email preference, with the same default of true, as the removal path.
     */
    protected void asyncAddClientsToClasses(Integer[] classIds, boolean isWaitList) {
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefEmailConfirmation = getString(R.string.preference_key_email_confirmation);
        boolean sendEmailPreference = preference.getBoolean(prefEmailConfirmation, true);
        mBookingClassesViewDomain.bookClasses(classIds, isWaitList, sendEmailPreference);
    }

    /**
     * A NOT_BOOKABLE class is reloaded only when refreshClassVisits is set; otherwise this returns
     * without any request or dialog. Unlike updateClassButton, settings is not null-checked here.
     */
    protected void asyncUpdateClassWithVisits(final ClassData classData) {
        GymSettings settings = CredentialsManager.getInstance().getGymInfo().getSettings();
        ClassData.ClassRowState state = classData.getClassState(settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());

        if (state != ClassData.ClassRowState.NOT_BOOKABLE || refreshClassVisits) {
            asyncGetClass(classData);
        }
    }

    /**
     * The result arrives in retrieveClassDataFinished, or in retrieveClassDataFinishedWithErrors
     * on failure.
     */
    protected void asyncGetClass(ClassData classData) {
        getDialogHelper().showModalProgressDialog(R.string.progress_dialog_checking_sign_up_message);
        mBookingClassesViewDomain.retrieveClassData(classData);
    }

    private void shareButtonClick() {
        // Builds the share intent from the current classData and the credentials fetched in
        // onResume.
        getActivity().startActivity(ShareIntentHelper.createShareClassIntent(getActivity(), credentialsManager, classData));
    }

    private void fetchClientVisit() {
        // Uses the no-argument state check. A reserved class needs its visit, for check-in status,
        // and goes to fetchClientVisitFinished; any other class goes on to the capacity check.
        if (classData.getClassState() == ClassData.ClassRowState.RESERVED) {
            getDialogHelper().showModalProgressDialog();
            String clientID = credentialsManager.getClientId();
            Date classStartTime = classData.getStartDateTime();
            mBookingClassesViewDomain.fetchClientVisit(clientID, classStartTime);
        } else {
            updateClassAvailability();
        }
    }

    private void onCheckMeInButtonClick() {
        // The check-in targets the first visit; with no visits the click does nothing.
        if (classData.getVisits() != null && !classData.getVisits().isEmpty()) {
            long visitId = classData.getVisits().get(0).getId();
            getDialogHelper().showModalProgressDialog();
            mBookingClassesViewDomain.checkInVisit(visitId);
        }
    }

    /**
     * When capacity is unknown the server is asked first, and getClassAvailabilityCheckFinished
     * repeats the render-and-click steps below once it answers.
     */
    private void updateClassAvailability() {
        if (!classData.hasCapacityInfo()) {
            asyncGetClassAvailabilityCheck();
        } else {
            updateClassData();
            if (autoSignUp) {
                // The flag is cleared before the click, so the click cannot start the automatic
                // sign-up again.
                refreshClassVisits = true;	//okay so if we're going to automatically perform a sign up to this class, we want to refresh the Visit data after it finishes.
                autoSignUp = false;
                // performClick runs the listener that updateClassData just attached. For example,
                // AVAILABLE signs up, HAS_WAITLIST joins the waitlist and RESERVED opens the
                // cancel dialog.
                classButton.performClick();
            }
        }
    }

    private void asyncGetClassAvailabilityCheck() {
        getDialogHelper().showModalProgressDialog();
        mBookingClassesViewDomain.asyncGetClassAvailabilityCheck(classData.getId());
    }

    /**
     * Without permission, the classes are stored in the arguments and the request goes out with
     * code 273. onRequestPermissionsResult then finishes the work but passes popFragmentAfter
     * false.
     */
    private void addClassesToCalendar(ArrayList<ClassData> classesToAddToCalendar, final boolean popFragmentAfter) {
        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        if (hasWriteCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted- request it
            Bundle fragmentArguments = getArguments();
            if (fragmentArguments == null) {
                fragmentArguments = new Bundle();
                setArguments(fragmentArguments);
            }
            fragmentArguments.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", classesToAddToCalendar);

            // When a rationale is due, the request is sent only after the explanation dialog has
            // been dismissed.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showInfoDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
            }
        } else {
            // The pop depends on popFragmentAfter and happens only after the calendar helper's
            // dialog is clicked.
            CalendarHelper.addClassesToCalendar(getActivity(), classesToAddToCalendar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (popFragmentAfter) {
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                    }
                }
            });
        }
    }

    private void sendGeofenceBroadcast() {
        // Registration is left to GeofenceRegistrationReceiver through an Intent action; nothing
        // here waits for it.
        Intent registerGeofence = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
        getActivity().sendBroadcast(registerGeofence);
    }

    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }

    @Override
    public void retrieveClassDataFinished(List<ClassData> classList) {
        getDialogHelper().hideModalProgressDialog();
        if(classList.size() > 0 ) {
            classData.setClassData(classList.get(0));
            fetchClientVisit();
        } else {
            ApplicationException exception = new ApplicationException(getString(R.string.server_data_error));
            getDialogHelper().showErrorDialog(exception);
        }
        updateClassAvailability();
    }

    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }

    @Override
    public void removeFromWaitlistFinished() {
        getDialogHelper().hideModalProgressDialog();
        classData.setWaitlistEntry(null);
        updateClassData();
        String message = getString(R.string.dialog_has_been_removed_waitlist_message, classData.getClassDescription().getName());
        getDialogHelper().showSuccessDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                asyncUpdateClassWithVisits(classData);
            }
        });
    }

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        if (error != null) {
            getDialogHelper().showErrorDialog(error);
        }
        else {
            getDialogHelper().showConnectionErrorDialog();
        }
    }

    @Override
    public void removeClientFromClassFinished(ClassData returnedClass, boolean lateCancel) {
        getDialogHelper().hideModalProgressDialog();

        classData.setIsEnrolled(false);
        classData.setWaitlistEntry(null);

        classData.setIsWaitlistAvailable(returnedClass.getIsWaitlistAvailable());
        classData.setIsAvailable(returnedClass.getIsAvailable());
        classData.setActive(returnedClass.getActive());
        updateClassData();

        DialogInterface.OnClickListener successDialogCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = getString(R.string.dialog_success_title);
                String message = getString(R.string.dialog_class_has_been_canceled_message, classData.getClassDescription().getName());
                getDialogHelper().showSuccessDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        asyncUpdateClassWithVisits(classData);
                    }
                });
            }
        };
        List<ClassData> classes = new ArrayList<ClassData>();
        classes.add(classData);

        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        // With calendar permission the class is also removed from the calendar, and the helper
        // calls the success callback. Without permission the callback is called directly.
        if(hasWriteCalendarPermission == PackageManager.PERMISSION_GRANTED) {
            CalendarHelper.removeClassesFromCalendar(getActivity(), classes, successDialogCallback);
        } else {
            // The null dialog and 0 are harmless because the callback ignores both arguments.
            successDialogCallback.onClick(null, 0);
        }
    }

    @Override
    public void removeClientFromClassRequestLateCancel() {
        getDialogHelper().hideModalProgressDialog();
        String message = getString(R.string.class_late_cancel_warning_msg, classData.getClassDescription().getName());

        ApplicationException exception = new ApplicationException(message);

        SparseArray<CharSequence> buttonLabels;
        buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(
                getString(android.R.string.no),
                getString(android.R.string.yes),
                null
        );

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        asyncRemoveClientFromClassRequest(classData.getId(), true);
                        break;
                }
            }
        };
        getDialogHelper().showErrorDialog(exception, buttonLabels, dialogClickListener);
    }

    @Override
    public void bookClassesFinished(Integer[] classIds, final boolean isWaitList, AddClientsToClassesResponse response) {
        getDialogHelper().hideModalProgressDialog();

        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("classIDs", TextUtils.join(",", classIds));
        parameters.put("isWaitList", String.valueOf(isWaitList));
        parameters.put("API response Status", response.getStatus());

        if (response.isSuccess()) {
            // The success message names the first class the server returns.
            final ArrayList<ClassData> bookedClasses = new ArrayList<ClassData>(response.getClasses());
            ClassData clazz = bookedClasses.get(0);
            String addCalendarButtonLabel = getString(R.string.booking_add_reminder);
            SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(
                    getString(R.string.close),
                    addCalendarButtonLabel,
                    null
            );

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // do nothing
                            break;
                        // The positive choice adds every booked class to the calendar and keeps
                        // this screen open.
                        case DialogInterface.BUTTON_POSITIVE:
                            addClassesToCalendar(bookedClasses, false);
                            break;
                        // The neutral choice is the geofence path. It sends the broadcast when
                        // location permission is already held, and otherwise requests it,
                        // optionally after a rationale.
                        case DialogInterface.BUTTON_NEUTRAL:
                            int hasFineLocationPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
                            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    String title = getString(R.string.permissions_request_title);
                                    String message = getString(R.string.permissions_request_location, getString(R.string.app_name));
                                    getDialogHelper().showInfoDialog(title, message, FontAwesomeIcons.fa_location_arrow, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, EngageGeoFence.PERMISSIONS_REQUEST_GEOFENCE);
                                        }
                                    });
                                } else {
                                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, EngageGeoFence.PERMISSIONS_REQUEST_GEOFENCE);
                                }
                            } else {
                                sendGeofenceBroadcast();
                            }
                            break;
                    }
                }
            };
            EngageDialog.OnShareButtonClickListener shareButtonListener = new EngageDialog.OnShareButtonClickListener() {
                @Override
                public void onShareButtonClick(DialogInterface dialog) {
                    shareButtonClick();
                }
            };

            // Display message
            String message;
            // A waitlist booking then fetches the client's waitlist entries, because
            // cancelWaitList needs the entry's ID. A plain booking reloads the class instead.
            if (isWaitList) {
                getDialogHelper().showModalProgressDialog(R.string.progress_dialog_processing_message);
                String clientID = credentialsManager.getClientId();
                mBookingClassesViewDomain.asyncGetWaitlistEntries(clientID);
                message = getString(R.string.dialog_client_added_to_wait_list_message, clazz.getClassDescription().getName());
            } else {
                message = getString(R.string.dialog_now_you_registered_message, clazz.getClassDescription().getName());
                asyncUpdateClassWithVisits(classData);
            }

            getDialogHelper().showSuccessDialog(
                    message,
                    buttonLabels,
                    listener,
                    shareButtonListener);
        } else {
            // Failures are handled in order of preference: first the buy-services screen for a
            // missing payment option, then a humanized message, then the server's merged messages.
            int messageResource = response.getHumanizedMessageResource();	//let's attempt to get a humanized version of the error message
            GymSettings settings = CredentialsManager.getInstance().getGymInfo().getSettings();
            // The buy-services route requires the gym's buy-services tab and the app's checkout
            // customization to allow it.
            if (messageResource == R.string.class_error_no_payment_options && settings.getEnableBuyServicesTab() && !ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {
                final ArrayList<ClassData> unpaidClasses = new ArrayList<ClassData>(response.getClassesWithNeedsPaymentError());
                // The first class that needs payment is passed on. With none, buy-services opens
                // with no class.
                goToBuyServices(unpaidClasses.size() > 0 ? unpaidClasses.get(0) : null, isWaitList);
            } else if (messageResource != R.string.empty_message ) {
                ApplicationException exception = new ApplicationException(getString(messageResource));
                getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), exception);
            } else {
                ApplicationException exception = new ApplicationException(getString(R.string.class_signup_error_message, response.getMergedErrorMessages()));
                getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), exception);
            }

            parameters.put("ErrorMessage", response.getMergedErrorMessages());
        }

        AnalyticsManager.getInstance().trackEvent("AddClientsToClasses", parameters);
    }

    @Override
    public void retrieveClassScheduleSuccess(ClassSchedule schedule) {

    }

    @Override
    public void checkInSucceed(Visit updatedVisit) {

        classData.getVisits().clear();
        classData.getVisits().add(updatedVisit);

        updateClassData();
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void checkInFailed(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }

    @Override
    public void getClassAvailabilityCheckFinished(OnlineCapacityCheckResponse response) {

        // Capacity is marked full only when the check succeeds and says explicitly that no online
        // space remains; a null answer leaves the class as it is.
        if (response.isSuccess() && Boolean.FALSE.equals(response.getResponse().getOnlineSpaceAvail())) {

            //no online space available: mark the class as full

            //clone the data so the original instance stays unchanged
            ClassData clonedData = new ClassData();
            // The copy replaces the field, so later patches and renders work on the copy.
            clonedData.setClassData(classData);
            classData = clonedData;

            // Each booked count is set equal to its capacity, 1 of 1, for both total and web.
            classData.setTotalBooked(1);
            classData.setWebCapacity(1);
            classData.setMaxCapacity(1);
            classData.setWebBooked(1);
        }

        getDialogHelper().hideModalProgressDialog();
        updateClassData();
        // The same one-shot automatic click as in updateClassAvailability, run after a capacity
        // check.
        if (autoSignUp) {
            refreshClassVisits = true;	//okay so if we're going to automatically perform a sign up to this class, we want to refresh the Visit data after it finishes.
            autoSignUp = false;
            classButton.performClick();
        }
    }

    @Override
    public void getClassAvailabilityCheckFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        updateClassData();
    }

    @Override
    public void fetchClientVisitFinished(List<Visit> visits) {
        if (visits != null) {
            for(Visit visit : visits) {
                if (classData.getId().equals(visit.getClassID())) {
                    List<Visit> classVisits = new ArrayList<Visit>();
                    classVisits.add(visit);
                    classData.setVisits(classVisits);
                    break;
                }
            }
        }

        updateClassData();
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void fetchClientVisitFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
    }

    @Override
    public void bookingFinishedWithErrors(Exception exception) {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("classID", String.valueOf(classData.getId()));
        parameters.put("isWaitList", String.valueOf(classData.getIsWaitlistAvailable()));

        parameters.put("ErrorMessage", exception.getMessage());

        AnalyticsManager.getInstance().trackEvent("AddClientsToClasses", parameters);

        // Network errors from Volley show the generic connection dialog; any other exception is
        // shown with its own message.
        if (exception instanceof VolleyError) {
            getDialogHelper().hideModalProgressDialog();
            getDialogHelper().showConnectionErrorDialog();
        } else {
            getDialogHelper().hideModalProgressDialog();
            getDialogHelper().showErrorDialog(exception);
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

    @Override
    public void getWaitListEntriesFinishedWithErrors(Exception error) {
        getDialogHelper().hideModalProgressDialog();
        getDialogHelper().showConnectionErrorDialog();
    }

    @Override
    public void getWaitListEntriesFinished(List<WaitlistEntry> waitlistEntries) {

        for (WaitlistEntry waitlistEntry : waitlistEntries) {
            Integer classID = waitlistEntry.getClassID();
            if (classID.equals(classData.getId())) {
                classData.setWaitlistEntry(waitlistEntry);
                break;
            }
        }

        updateClassData();
        getDialogHelper().hideModalProgressDialog();
    }
}
