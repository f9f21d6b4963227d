/*
 * Holds the app's navigation calls. The start methods launch activities with intents. The get
 * methods create a fragment, put its inputs into an arguments Bundle under that fragment's own
 * keys, and return it for the caller to show. Arguments set this way are kept by the framework
 * when a fragment is recreated. The helpers keep no state, so calls can come in any order. Only
 * getPerkvilleRedeemPointsFragment depends on another helper: it needs withPerks to have set the
 * arguments before it adds to them.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.CheckoutFragment;
import com.weldaza.fma.views.fragments.PerkvilleInviteFragment;
import com.weldaza.fma.views.fragments.PerkvillePerksFragment;
import com.weldaza.fma.views.fragments.PerkvilleRedeemFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ProfileUpdateCCFragment;
import com.weldaza.fma.views.fragments.ProfileUpdateMyInfoFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetailFragment;

import java.util.ArrayList;

/**
 * Starts the app's screens and builds the fragments other screens push.
 */
public class NavigationActivityHelper {

    public static void startTutorialActivity(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        // Android will not start an activity from a context that is not an activity unless this
        // flag is set, so this works from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the main screen in a new task, so it can be called with the application context; the
     * extras are handed on to it.
     */
    public static void startMainNavigationActivity(Context context, Bundle extras) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        // CLEAR_TASK together with NEW_TASK first removes every activity in the task, so Back from
        // the main screen leaves the app instead of returning to screens opened earlier.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Null extras are allowed and add nothing.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startAuthenticationActivityForResult(Fragment fragment, int requestCode) {
        // The fragment starts the activity itself, so the result comes back to the fragment's
        // onActivityResult with this request code.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), AuthenticationActivity.class), requestCode);
    }

    public static Fragment getLoginFragment() {
        return new LoginFragment();
    }

    public static Fragment getForgotPasswordFragment() {
        return new ForgotPasswordFragment();
    }

    public static Fragment getProfileUpdateMyInfoFragment() {
        return new ProfileUpdateMyInfoFragment();
    }

    public static Fragment getProfileUpdateCCFragment() {
        return new ProfileUpdateCCFragment();
    }

    /**
     * The services to buy (args: BuyServicesFragment.ARG_*, for the class, appointment or enrollment
     * that needs payment); when the studio forces web payments, its web payment page instead.
     */
    public static Fragment getBuyServicesFragment(Bundle args, boolean webPaymentsForced) {
        // When web payments are forced, args is ignored and the studio's payment page opens in a
        // BrowserFragment.
        if (webPaymentsForced) {
            GymCredentials credentials = CredentialsManager.getInstance().getGymCredentials();
            // When no gym credentials are held, an empty string goes into the site id placeholder
            // of the URL format.
            return BrowserFragment.getFragment(String.format(ApplicationConstants.WEB_PAYMENT_URL,
                    credentials != null ? credentials.getSiteid() : ""));
        }
        Fragment fragment = new BuyServicesFragment();
        // Uses an empty Bundle when args is null, so this fragment always has arguments set.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    public static Fragment getCheckoutFragment(ArrayList<Service> services, boolean useAccountBalance, ClassData classData,
                                               Appointment appointment, ClassSchedule classSchedule) {
        Bundle args = new Bundle();
        args.putSerializable(CheckoutFragment.ARG_SERVICES, services);
        args.putBoolean(CheckoutFragment.ARG_USE_ACCOUNT_BALANCE, useAccountBalance);
        // Any of classData, appointment and classSchedule may be null; the key is still written
        // with a null value.
        args.putSerializable(CheckoutFragment.ARG_CLASS, classData);
        args.putSerializable(CheckoutFragment.ARG_APPOINTMENT, appointment);
        args.putSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE, classSchedule);
        Fragment fragment = new CheckoutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getPerkvillePerksFragment(ArrayList<Perk> perks) {
        return withPerks(new PerkvillePerksFragment(), PerkvillePerksFragment.ARGS_PERKS, perks);
    }

    public static Fragment getPerkvilleInviteFragment(ArrayList<Perk> perks) {
        return withPerks(new PerkvilleInviteFragment(), PerkvilleInviteFragment.ARGS_PERKS, perks);
    }

    public static Fragment getPerkvilleRedeemPointsFragment(ArrayList<Perk> perks, PKVEntity entity) {
        // withPerks always sets a new Bundle, so getArguments() is not null here and the entity
        // goes into that same Bundle next to the perks.
        Fragment fragment = withPerks(new PerkvilleRedeemFragment(), PerkvilleRedeemFragment.ARGS_PERKS, perks);
        fragment.getArguments().putSerializable(PerkvilleRedeemFragment.ARGS_PKV_ENTITY, entity);
        return fragment;
    }

    public static Fragment getPerkvilleVouchersFragment() {
        return new PerkvilleVouchersFragment();
    }

    /**
     * Used by the perks, invite and redeem screens. It creates a new Bundle that holds only the
     * perks list, under a key that each fragment class defines for itself.
     */
    private static Fragment withPerks(Fragment fragment, String key, ArrayList<Perk> perks) {
        Bundle args = new Bundle();
        args.putSerializable(key, perks);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getEnrollmentDetailFragment(ClassSchedule classSchedule, boolean autoBook) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleEnrollmentDetailFragment.ARGS_CLASS_SCHEDULE, classSchedule);
        // The detail screen receives autoBook as a flag together with the schedule.
        args.putBoolean(ScheduleEnrollmentDetailFragment.ARGS_AUTO_BOOK, autoBook);
        Fragment fragment = new ScheduleEnrollmentDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** A free span to book, or (with its visit) a booked appointment to cancel. */
    public static Fragment getAppointmentDetailFragment(ScheduleItem scheduleItem, Visit visit) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM, scheduleItem);
        // Both keys are always written, so a null visit is stored as null rather than left out.
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM, visit);
        Fragment fragment = new ScheduleAppointmentDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** An appointment to book at once (after its payment was bought). */
    public static Fragment getAppointmentDetailFragment(Appointment appointment) {
        Bundle args = new Bundle();
        // Only ARGS_APPOINTMENT is written here; unlike the overload above, ARGS_SCHEDULE_ITEM and
        // ARGS_VISIT_ITEM are absent from this Bundle.
        args.putSerializable(ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT, appointment);
        Fragment fragment = new ScheduleAppointmentDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getClassDetailFragment(ClassData classData) {
        // The plain detail view, with autoBook set to false.
        return getClassDetailFragment(classData, false);
    }

    /** The class detail; autoBook books the class (or joins its waitlist) once the screen has loaded it. */
    public static Fragment getClassDetailFragment(ClassData classData, boolean autoBook) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleClassDetail.ARGS_CLASS, classData);
        args.putBoolean(ScheduleClassDetail.ARGS_AUTO_BOOK, autoBook);
        Fragment fragment = new ScheduleClassDetail();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getScheduleClassSignupFragment(Context context, ClassData classData) {
        Bundle args = new Bundle();
        // The sign-up screen gets only the class, under its ARG_CLASS key.
        args.putSerializable(ScheduleClassSignupFragment.ARG_CLASS, classData);
        Fragment fragment = new ScheduleClassSignupFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
