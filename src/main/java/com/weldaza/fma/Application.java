package com.weldaza.fma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StorageManager;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * We centralize here the usual role of the application in Android. We keep members with static
 * accesses here.
 */
public class Application extends android.app.Application {

    /**
     * A reference to the current version of the application.
     */
    public static String APP_VERSION;

    /**
     * The version number of the application.
     */
    public static int APP_VERSION_NUMBER;

    /**
     * A reference to the package name. Useful to generate intent and compare them.
     */
    public static String PACKAGE_NAME;

    /**
     * A reference to the current locale used on this system. Note: It can be different from
     * application locale.
     */
    public static String LOCALE;

    /**
     * The name of the preference file to store data of the application inside it.
     */
    public static final String APPLICATION_PREFS_NAME = "FMAPref";

    private static final String APPLICATION_SHOW_TUTORIAL_KEY =
            "com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY";

    private static final String APPLICATION_VERSION_NAME_KEY =
            "com.weldaza.fma.APPLICATION_VERSION_NUMBER_KEY";

    private static final String APPLICATION_CHECK_DATE_KEY =
            "com.weldaza.fma.APPLICATION_CHECK_DATE_KEY";

    private static final String APPLICATION_CHECK_CLEARNESS_KEY =
            "com.weldaza.fma.APPLICATION_CHECK_CLEARNESS_KEY";

    /**
     * In case we update the application and we want to the user to set back the notifications if
     * it was disabled prior to the update
     */
    public static final String APPLICATION_RESET_NOTIFICATION_KEY =
            "com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY";
    /**
     * The singleton instance that we keep in memory. We don't take
     * precautions now.
     */
    private static Application instance;

    /**
     * The Credentials manager used for authentication
     */
    private CredentialsManager credentialsManager;

    /**
     * Getter of the instance of the Application. Shouldn't be used to often to avoid
     * leaks and unwanted effects
     *
     * @see #instance
     *
     * @return the instance of the application.
     */
    public static Application getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before any receiver class builds its actions from it.
        PACKAGE_NAME = base.getPackageName();
        // Must come after super.attachBaseContext, so that the base context exists when the
        // secondary dex files are installed.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupLogs();
        // Set after setupLogs(), so an override of setupLogs() must not call getInstance(); it
        // would still see null.
        instance = this;
        PACKAGE_NAME = getPackageName();
        LOCALE = getResources().getConfiguration().locale.toString();

        try {
            // If this lookup fails, APP_VERSION stays null and checkForWipeOutData can fail on a
            // non-first launch.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
            APP_VERSION_NUMBER = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Something went really bad.
        }

        // Built before checkForWipeOutData and the gym helpers, which use the field directly and
        // assume it is non-null.
        getCredentialsManager();
        StorageManager.buildInstance(this);
        // Applied before the wipe check, and the wipe check's getString call then uses the chosen
        // locale.
        setApplicationLanguage();
        checkForWipeOutData();
        AnalyticsManager.getInstance();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Initialize Fabric (for crash reports)
        Fabric.with(this, new Crashlytics());

        // Initialize Iconify with Font Awesome (for icons)
        Iconify.with(new FontAwesomeModule());
    }

    /**
     * Set up logging tools; subclasses may override it.
     */
    protected void setupLogs(){};

    /**
     * Go fetch the default shared preferences and check if a language was already set.
     * This must be called early in the Application.onCreate()
     */
    public void setApplicationLanguage() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String languageSelected = appPreferences.getString(getString(R.string.preference_key_language), "");
        Timber.d("Language selected: %s", languageSelected);
        updateLanguage(languageSelected);
    }

    /**
     * Getter of credentials manager. If there's not credentialsManager, this will build it.
     *
     *
     * @return credentialsManager object
     */
    public CredentialsManager getCredentialsManager() {
        if (credentialsManager == null) {
            credentialsManager = CredentialsManager.getInstance(getApplicationContext());
        }
        return credentialsManager;
    }

    public boolean hasManyStudiosWithDifferentStudioID() {
        List<Gym> gyms = credentialsManager.getGyms();
        List<Integer> studioIDList = new ArrayList<Integer>();
        for (Gym gym : gyms) {
            if (!studioIDList.contains(gym.getStudioID())) {
                studioIDList.add(gym.getStudioID());
            }
        }
        // Counts distinct studio IDs: two gyms both with studio 5 give false, and studios 5 and 7
        // give true. A null gym list throws here, unlike in hasOneGym.
        return studioIDList.size() <= 1? false:true;
    }

    public List<Gym> getGymsWithSameStudioID() {
        List<Gym> gyms = credentialsManager.getGyms();
        List<Gym> sameStudioIDList = new ArrayList<Gym>();
        Gym selectedGym = getSelectedGym();
        for (Gym gym : gyms) {
            // getSelectedGym() may return null, which throws here when the list is not empty. This
            // relies on a gym having been selected.
            if (gym.getStudioID().equals(selectedGym.getStudioID())) {
                sameStudioIDList.add(gym);
            }
        }
        return sameStudioIDList;
    }

    public List<Gym> getGymsWithDifferentStudioID() {
        List<Gym> gyms = credentialsManager.getGyms();
        List<Gym> differentStudioIDList = new ArrayList<Gym>();
        Gym selectedGym = getSelectedGym();
        for (Gym gym : gyms) {
            if (!gym.getStudioID().equals(selectedGym.getStudioID())) {
                differentStudioIDList.add(gym);
            }
        }
        return differentStudioIDList;
    }
    /**
     * Getter of boolean variable defining if current user belongs to many studios or to one single
     * studio.
     *
     * @return true if current user belongs to only one studio, false otherwise.
     */
    public boolean hasOneGym() {
        List<Gym> gyms = credentialsManager.getGyms();
        return gyms != null && gyms.size() == 1;
    }

    /**
     * Getter of the selected gym for the current user: the gym whose id matches the stored gym id.
     *
     * @return the selected gym or null if it isn't set up.
     */
    public Gym getSelectedGym() {
        List<Gym> gyms = credentialsManager.getGyms();
        Gym selectedGym = null;

        // Returns null when there are no gyms, when no gym id is stored, or when no gym matches
        // that id; the first match wins.
        if (gyms != null && credentialsManager.getGymId() != null) {
            for (Gym gym : gyms) {
                if (credentialsManager.getGymId().equals(gym.getId())) {
                    selectedGym = gym;
                    break;
                }
            }
        }

        return selectedGym;
    }

    /**
     * Verify if web payments are forced for the selected gym, using the stored gym info.
     *
     * @return true if the gym has web payments enabled; false otherwise.
     */
    public boolean isWebPaymentsEnabledForSelectedGym() {

        GymInfo gymInfo = null;
        GymSettings gymSettings = null;

        if (credentialsManager != null) {
            gymInfo = credentialsManager.getGymInfo();
        }

        if (gymInfo != null) {
            gymSettings = gymInfo.getSettings();
        }

        return gymSettings != null && gymSettings.getForceWebPayments();
    }

    public Contact getGymContact() {
        // Calls getGymInfo() twice, so a null check and the later read see the same value only if
        // nothing changes it in between.
        return credentialsManager.getGymInfo() != null ?
                credentialsManager.getGymInfo().getContact() : null;
    }

    @Deprecated
    public Map<String, String> getFlurryParameters() {
        return AnalyticsManager.getInstance().getFlurryParameters();
    }


    /**
     * Verify if a tutorial screen must be shown to the user
     */
    public void showTutorialScreen() {
        SharedPreferences settings = getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true, so the tutorial is shown until setTutorialViewed stores false.
        if (settings.getBoolean(APPLICATION_SHOW_TUTORIAL_KEY, true)) {
            NavigationActivityHelper.startTutorialActivity(this);
        }
    }

    public void setTutorialViewed() {
        SharedPreferences settings = getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);

        // Writes only when the stored value is still true, which avoids a redundant write once the
        // tutorial has been viewed.
        if (settings.getBoolean(APPLICATION_SHOW_TUTORIAL_KEY, true)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(APPLICATION_SHOW_TUTORIAL_KEY, false);
            editor.apply();
        }
    }

    /**
     * Runs on every launch from onCreate, after StorageManager is built and the language is
     * applied. It reads APP_VERSION, so it depends on the package info lookup having succeeded; if
     * APP_VERSION is null, the split in the else branch throws.
     */
    private void checkForWipeOutData() {

        SharedPreferences settings = getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        boolean wipeOut = false;
        boolean resetDefaultNotificationSetting = false;
        SharedPreferences.Editor editor = settings.edit();

        // First launch, or the clearness flag was never written. The branch records the flag, the
        // current version and the time, then always wipes the credential prefs. The wipe happens
        // further down, after the editor is applied.
        if (!settings.getBoolean(APPLICATION_CHECK_CLEARNESS_KEY, false)) {

            editor.putBoolean(APPLICATION_CHECK_CLEARNESS_KEY, true);
            editor.putString(APPLICATION_VERSION_NAME_KEY, APP_VERSION);
            editor.putLong(APPLICATION_CHECK_DATE_KEY, Calendar.getInstance().getTimeInMillis());
            editor.apply();

            wipeOut = true;
            // Apply the default values of the settings screen
            PreferenceManager.setDefaultValues(this, R.xml.activity_settings, true);

        } else {
            // A missing stored version gives "", which splits to a single element. The length
            // check below then fails, so nothing is wiped or reset, and the stored version and
            // date are not refreshed either.
            String prefVersionNumber = settings.getString(APPLICATION_VERSION_NAME_KEY, "");
            String[] prefVersionArray = prefVersionNumber.split("\\."); // Since dots means any char, then we must scape it
            String[] actualVersionArray = APP_VERSION.split("\\.");

            // Check Notification enabled
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isNotificationEnabled = appPreferences.getBoolean(getString(R.string.preference_key_notification), false);

            // Both versions need at least three dot-separated parts. For example "3.1.1" gives {3,
            // 1, 1}, but "3.1" skips the whole comparison.
            if (prefVersionArray.length > 2 && actualVersionArray.length > 2) {
                try {

                    int prefVersionControl = Integer.valueOf(prefVersionArray[0]);
                    int actualVersionControl = Integer.valueOf(actualVersionArray[0]);

                    int prefSignificantVersionControl = Integer.valueOf(prefVersionArray[1]);
                    int actualSignificantVersionControl = Integer.valueOf(actualVersionArray[1]);

                    int prefChangeVersionControl = Integer.valueOf(prefVersionArray[2]);
                    int actualChangeVersionControl = Integer.valueOf(actualVersionArray[2]);

                    // The wipe only happens when the major part grows, or the major part is equal
                    // and the minor part grows. Going from 3.1.1 to 3.2.0 wipes, 3.1.1 to 3.1.5
                    // does not, and a downgrade never wipes.
                    if (prefVersionControl < actualVersionControl
                            || (prefVersionControl == actualVersionControl
                            && prefSignificantVersionControl < actualSignificantVersionControl)) {
                        wipeOut = true;
                    } else {
                        wipeOut = false;
                    }

                    // Any difference in the three parts, including a downgrade, counts as a
                    // version change. The user is then asked to set notifications back, but only
                    // when they are currently disabled.
                    if (prefVersionControl != actualVersionControl
                            || prefSignificantVersionControl != actualSignificantVersionControl
                            || prefChangeVersionControl != actualChangeVersionControl) {
                        if (!isNotificationEnabled) {
                            resetDefaultNotificationSetting = true;
                        }
                    } else {
                        resetDefaultNotificationSetting = false;
                    }
                } catch (NumberFormatException e) {
                    Timber.d("Cannot infer app version, we don't wipe the information");
                    wipeOut = false;
                }
                // The current version and time are stored whenever both versions had three parts,
                // even if parsing failed. This way the next launch compares against this version.
                editor.putLong(APPLICATION_CHECK_DATE_KEY, Calendar.getInstance().getTimeInMillis());
                editor.putString(APPLICATION_VERSION_NAME_KEY, APP_VERSION);
                // Written synchronously so the new version is persisted before the wipe and the
                // notification flag below act on it.
                editor.commit();
            }
        }

        // Runs after the version bookkeeping. credentialsManager must already be built, which
        // getCredentialsManager() in onCreate guarantees.
        if (wipeOut) {
            credentialsManager.wipeoutPrefs();
        }

        if (resetDefaultNotificationSetting) {
            // Reuses the same editor. The flag lives in APPLICATION_PREFS_NAME, not in the default
            // preferences that hold the notification setting.
            editor.putBoolean(APPLICATION_RESET_NOTIFICATION_KEY, true);
            editor.commit();
        }
    }

    private void updateAppLocale(Locale locale) {
        Timber.d("Locale selected: %s", locale);
        // Changes the JVM-wide default, which affects formatting everywhere in the process, not
        // just resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public void updateLanguage(String languageSelected) {
        Locale locale;
        // An empty or null selection falls back to the system locale instead of the current
        // default, which an earlier call may have changed.
        if (languageSelected != null && !"".equals(languageSelected)) {
            if (languageSelected.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (languageSelected.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (languageSelected.equals("fr_CA")) {
                locale = Locale.CANADA_FRENCH;
            } else if (languageSelected.equals("de_CH")) {
                // Some codes need an explicit country, because new Locale("de_CH") would treat the
                // whole string as the language.
                locale = new Locale("de", "CH");
            } else if (languageSelected.equalsIgnoreCase("pt_br")) {
                // Brazilian Portuguese needs the country set explicitly
                locale = new Locale("pt", "BR");
            } else {
                // Other values are used as a bare language code, for example "es". A value
                // containing a country part would not be split.
                locale = new Locale(languageSelected);
            }
            updateAppLocale(locale);
        } else {
            // Apply system default language
            locale = (Resources.getSystem().getConfiguration()).locale;
            updateAppLocale(locale);
        }
    }
}
