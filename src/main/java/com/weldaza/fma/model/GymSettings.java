/*
 * Holds the studio's app switches and limits with no logic, and each getter returns its field as
 * read. The mix of boxed and primitive types decides what a missing setting reads as: null for the
 * boxed ones, false for the primitive ones.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The studio's app settings from the studio app service, read from its JSON by field name. A setting
 * the service leaves out reads as null for the nullable ones and false for the others.
 */
public class GymSettings implements Serializable {

    /**
     * This is the fixed stream version for Java serialization. Changing it makes settings
     * serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These four settings are boxed Booleans, so a missing value stays null and callers can tell
     * "not sent" from false. Unboxing one straight into a boolean condition throws
     * NullPointerException when it is null.
     */
    private Boolean enableCreateAccount;
    private Boolean allowAppointmentsSignUp;
    private Boolean allowMobileSignup;
    private Boolean disableAddToCalendar;
    /**
     * These are boxed Integers that stay null when left out. No range check is done here.
     */
    private Integer selfCheckinAlarmMin;
    private Integer selfCheckinRadius;
    /**
     * These are primitive booleans, so any setting the service omits reads as false.
     */
    private boolean disableForgotPassword;
    private boolean forceWebPayments;
    private boolean disableGPSSignIn;
    private boolean allowEditProfile;
    private boolean showWorkshopsInClassesTab;
    private boolean sendLocationIDOnCheckout;
    private boolean instructorNameAvailable;
    private boolean hideWaitlistConfirmInfo;
    private boolean classDurationAvailable;
    private boolean enableBuyServicesTab;
    private boolean enableLiveEdit;
    private boolean recurringReservations;
    private boolean disableCCPayments;
    private boolean hideUserPhoto;
    /**
     * The business id is boxed and null when absent, and the two strings are null when absent. The
     * class has no setters, so field names must match the JSON keys exactly; renaming a field
     * changes which key fills it.
     */
    private Integer perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    public Boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public Boolean getAllowAppointmentsSignUp() {
        return allowAppointmentsSignUp;
    }

    /**
     * Despite the "is" prefix, this returns a boxed Boolean that may be null, so check it before
     * using it in a condition.
     */
    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    public Integer getSelfCheckinRadius() {
        return selfCheckinRadius;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    public boolean getForceWebPayments() {
        return forceWebPayments;
    }

    public boolean getDisableGPSSignIn() {
        return disableGPSSignIn;
    }

    public boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    public boolean getSendLocationIDOnCheckout() {
        return sendLocationIDOnCheckout;
    }

    public boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public boolean getHideWaitlistConfirmInfo() {
        return hideWaitlistConfirmInfo;
    }

    public boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }

    public boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    public boolean isRecurringReservations() {
        return recurringReservations;
    }

    public boolean getDisableCCPayments() {
        return disableCCPayments;
    }

    public boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public Integer getPerkvilleBusinessID() {
        return perkvilleBusinessID;
    }

    public String getPerkvilleUsername() {
        return perkvilleUsername;
    }

    public String getPerkvillePassword() {
        return perkvillePassword;
    }
}
