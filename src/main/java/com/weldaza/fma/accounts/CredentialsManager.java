/*
 * Holds the app's session state in memory and mirrors most of it into the private "FitnessPref"
 * SharedPreferences. That state is the selected gym id, its info and settings, schedule tabs,
 * locations, the gym list, favorite gym ids, the signed-in client and per-site tokens; username
 * and password go to FMASecurePreferences instead. A lazily created singleton loads everything in
 * its constructor: gym data first, then client data only if a gym id was stored, then tokens. Most
 * setters update the field and then write the matching key with apply(). Objects are stored as
 * ObjectSerializer strings, and tokens as a Gson JSON map whose values are themselves JSON
 * strings.
 */
package com.weldaza.fma.accounts;

import android.content.Context;
import android.content.FMASecurePreferences;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.ObjectSerializer;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Keeps user credentials in memory and reads/writes them to SharedPreferences.
 */
public class CredentialsManager {

    /**
     * Name of the plain preferences file that holds every key below except username and password;
     * wipeoutPrefs clears the whole file.
     */
    public static final String APPLICATION_PREFS_NAME = "FitnessPref";
    public static final String APPLICATION_PREFS_GYM_ID_KEY = "gymId";
    private static final String APPLICATION_PREFS_GYMS_STRING_KEY = "gymsString";
    private static final String APPLICATION_PREFS_MBO_SETTINGS_KEY = "mbo_settings";
    private static final String APPLICATION_PREFS_MBO_TABS_KEY = "mbo_tabs";
    private static final String APPLICATION_PREFS_LOCATIONS_KEY = "mbo_locations";
    private static final String APPLICATION_PREFS_LOCATION_INFO_STRING_KEY = "locationInfoString";
    private static final String APPLICATION_PREFS_FAVORITES_KEY = "app_favorite_locations";
    private static final String APPLICATION_PREFS_CLIENT_STRING_KEY = "clientString";
    private static final String APPLICATION_PREFS_TOKEN_CONTAINER_KEY = "token_container";

    /**
     * These two keys live in FMASecurePreferences, not in APPLICATION_PREFS_NAME, and are mirrored
     * by clientUsername and clientPassword.
     */
    private static final String APPLICATION_PREFS_USERNAME_KEY = "username";
    private static final String APPLICATION_PREFS_PASSWORD_KEY = "password";

    /**
     * Created on first getInstance call; the constructor reads preferences on the calling thread.
     */
    private static CredentialsManager instance;

    /**
     * Restored from preferences only when a gym id was stored; setClient merges into this object
     * rather than replacing it once one exists.
     */
    private Client client;
    private String gymId;
    private GymInfo gymInfo;
    /**
     * Maps a site id (the gym contact's site id) to its Token; restoreTokens and logout replace it
     * with a new map, so it is non-null after construction.
     */
    private HashMap<String, Token> tokenContainer;
    /**
     * Starts empty and may be replaced by the deserialized list at startup; after that
     * setScheduleTabs changes it in place.
     */
    private ArrayList<MBOTab> scheduleTabs = new ArrayList<>();
    /**
     * Stays null when nothing was stored and no list has been set.
     */
    private ArrayList<Location> mLocations;

    private ArrayList<Gym> gyms = new ArrayList<>();

    private LocationMBOSettings locationSettings;
    /**
     * Kept in memory only; nothing writes or reads it from preferences.
     */
    private ArrayList<ClientAlert> clientAlerts;

    private String clientUsername;
    private String clientPassword;

    /**
     * Gym ids marked as favorite; the list object is final, so loading and updateFavorite change
     * its contents in place.
     */
    private final ArrayList<String> favoriteLocations = new ArrayList<>();

    // single instance
    private CredentialsManager() {
        // Gym data must load first because the client check below depends on the restored gymId.
        retrievePrefGymData();

        // client data is only loaded when a gym is selected
        if (gymId != null) {
            retrievePrefClientData();
        }

        // Tokens are restored whether or not a gym is selected.
        restoreTokens();
    }

    // get instance
    @Deprecated
    public static synchronized CredentialsManager getInstance(Context context) {
        // The context argument is ignored; the instance always uses the Application context.
        return getInstance();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance.
     */
    public static synchronized CredentialsManager getInstance() {
        if (instance == null) {
            instance = new CredentialsManager();
        }
        return instance;
    }

    /**
     * Returns false for a null id or list; matching uses gymId.equals, so a gym whose id is null
     * never matches.
     */
    private static boolean containsGym(List<Gym> gyms, String gymId) {
        if (gymId == null || gyms == null) {
            return false;
        }

        for (Gym gym : gyms) {
            if (gymId.equals(gym.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the contact of the current GymInfo, or null when no gym info is loaded.
     */
    public synchronized GymCredentials getGymCredentials() {
        GymCredentials c = null;
        GymInfo info = getGymInfo();
        if (info != null) {
            c = info.getContact();
        }
        return c;
    }

    public synchronized GymInfo getGymInfo() {
        return gymInfo;
    }

    /**
     * Persists immediately under the location info key, including when info is null (clearGym
     * relies on this).
     */
    public synchronized void setGymInfo(GymInfo info) {
        this.gymInfo = info;
        storePrefLocationInfoData();
    }

    public synchronized Client getClient() {
        return client;
    }

    /**
     * Three cases. A null client clears the field and the stored username and password. The first
     * non-null client is stored as given. A later one is copied into the existing object with
     * setClient, so references already handed out see the new data.
     */
    public synchronized void setClient(Client client) {
        if (client == null) {
            this.client = null;
            clearClientCredentials();
        } else if (this.client == null) {
            this.client = client;
        } else {
            this.client.setClient(client);
        }

        final String studioId;
        // Builds the analytics id as "site:user". For example, site id 123 and client 456 give
        // "123:456"; no gym contact gives "NULL:456"; a null client gives "123:Anonymous". The
        // user part comes from the argument, not from the merged field.
        if ((gymInfo == null) || (gymInfo.getContact() == null)) {
            studioId = "NULL";
        } else {
            studioId = gymInfo.getContact().getSiteid();
        }
        final String userId;
        if (client != null) {
            userId = client.getId();
        } else {
            userId = "Anonymous";
        }
        // Locale.US keeps the formatting independent of the device locale.
        AnalyticsManager.getInstance().setUserID(String.format(Locale.US, "%s:%s", studioId, userId));

        // Runs in every case, so a null client is written too.
        storePrefClientData();
    }

    /**
     * Login state comes from MBAuth, not from whether the client field is set.
     */
    public synchronized boolean isAnonymousUser() {
        return !MBAuth.isLoggedIn();
    }

    public synchronized String getClientId() {
        return client == null ? null : client.getId();
    }

    /**
     * Empties both the secure and the plain preference stores. setClient(null) then resets the
     * client and credential fields and writes the client key again. Gym fields and tokenContainer
     * stay as they are in memory.
     */
    public synchronized void wipeoutPrefs() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor securePrefsEditor = securePreferences.edit();
        securePrefsEditor.clear();
        securePrefsEditor.apply();

        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
        setClient(null);
    }

    /**
     * Each setter below persists its own key. The gym list, favorites and schedule tabs are left
     * untouched.
     */
    public synchronized void clearGym() {
        setGymId(null);
        setMBOSettings(null);
        setGymInfo(null);
        setLocations(null);
    }

    /**
     * Allows user to log out.
     * Removes stored tokens from SharedPreferences and clears the client.
     */
    public void logout() {
        // The gym selection is kept. setClient(null) below also removes the saved username and
        // password through clearClientCredentials, and this method is not synchronized.
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(APPLICATION_PREFS_TOKEN_CONTAINER_KEY);
        editor.apply();
        tokenContainer = new HashMap<>();
        setClient(null);
    }

    /**
     * Clears stored client credentials (username, password)
     * from preferences.
     */
    private void clearClientCredentials() {
        // Reached from setClient(null); removes both keys in one apply and then resets the cached
        // copies.
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor securePrefsEditor = securePreferences.edit();
        securePrefsEditor.remove(APPLICATION_PREFS_PASSWORD_KEY);
        securePrefsEditor.remove(APPLICATION_PREFS_USERNAME_KEY);
        securePrefsEditor.apply();
        clientUsername = null;
        clientPassword = null;
    }

    public synchronized String getGymId() {
        return gymId;
    }

    /**
     * Only the id is stored; client data and tokens are not reloaded for the new gym.
     */
    public synchronized void setGymId(String id) {
        this.gymId = id;
        storePrefGymData();
    }

    /**
     * Each value is restored only when its stored string is non-empty, otherwise the field keeps
     * its initial value (null for settings, info and locations; an empty list for tabs and gyms).
     * A deserialization failure logs the error and falls back to null or an empty list, so one
     * corrupt key does not stop the rest from loading.
     */
    private synchronized void retrievePrefGymData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        // Read directly as a plain string, with null when no gym was ever selected.
        gymId = settings.getString(APPLICATION_PREFS_GYM_ID_KEY, null);

        String gymsString = settings.getString(APPLICATION_PREFS_GYMS_STRING_KEY, null);
        String mboSettingsString = settings.getString(APPLICATION_PREFS_MBO_SETTINGS_KEY, null);
        String mboTabsString = settings.getString(APPLICATION_PREFS_MBO_TABS_KEY, null);
        String locationsString = settings.getString(APPLICATION_PREFS_LOCATIONS_KEY, null);
        String locationInfoString = settings.getString(APPLICATION_PREFS_LOCATION_INFO_STRING_KEY, null);
        String favoriteLocationsString = settings.getString(APPLICATION_PREFS_FAVORITES_KEY, null);

        if (!TextUtils.isEmpty(mboSettingsString)) {
            try {
                locationSettings = (LocationMBOSettings) ObjectSerializer.deserialize(mboSettingsString);
            } catch (IOException | ClassNotFoundException e) {
                locationSettings = null;
                Timber.e(e, "Error while trying to load locationSettings data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationInfoString)) {
            try {
                gymInfo = (GymInfo) ObjectSerializer.deserialize(locationInfoString);
            } catch (IOException | ClassNotFoundException e) {
                gymInfo = null;
                Timber.e(e, "Error while trying to load locationInfoString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(mboTabsString)) {
            try {
                scheduleTabs = (ArrayList<MBOTab>) ObjectSerializer.deserialize(mboTabsString);
            } catch (IOException | ClassNotFoundException e) {
                scheduleTabs = new ArrayList<>();
                Timber.e(e, "Error while trying to load scheduleTabsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationsString)) {
            try {
                mLocations = (ArrayList<Location>) ObjectSerializer.deserialize(locationsString);
            } catch (IOException | ClassNotFoundException e) {
                mLocations = new ArrayList<>();
                Timber.e(e, "Error while trying to load locationsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(gymsString)) {
            try {
                gyms = (ArrayList<Gym>) ObjectSerializer.deserialize(gymsString);
            } catch (IOException | ClassNotFoundException e) {
                gyms = new ArrayList<>();
                Timber.e(e, "Error while trying to load gymsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(favoriteLocationsString)) {
            try {
                // Cleared before adding so that a second load cannot duplicate ids in the final
                // list.
                favoriteLocations.clear();
                favoriteLocations.addAll((ArrayList<String>) ObjectSerializer.deserialize(favoriteLocationsString));
            } catch (IOException | ClassNotFoundException e) {
                favoriteLocations.clear();
                Timber.e(e, "Error while trying to load favoriteLocationsString data from preferences");
            }
        }
    }

    /**
     * If serialization fails, null is written, and putString with null removes the key, so the
     * next startup skips it.
     */
    private void storePrefMBOSettingsData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String locationSettingsString = null;
        try {
            locationSettingsString = ObjectSerializer.serialize(locationSettings);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString(APPLICATION_PREFS_MBO_SETTINGS_KEY, locationSettingsString);
        editor.apply();
    }

    /**
     * Serializes the current list, which setScheduleTabs has already updated in place.
     */
    private void storePrefScheduleTabsData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String scheduleString = null;
        try {
            scheduleString = ObjectSerializer.serialize(scheduleTabs);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString(APPLICATION_PREFS_MBO_TABS_KEY, scheduleString);
        editor.apply();
    }

    private void storePrefLocationsData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String locationString = null;
        try {
            locationString = ObjectSerializer.serialize(mLocations);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locations data");
        }
        editor.putString(APPLICATION_PREFS_LOCATIONS_KEY, locationString);
        editor.apply();
    }

    /**
     * Serialization errors are swallowed here; the key is then written with null, which removes
     * it.
     */
    private void storePrefLocationInfoData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String locationInfoString = null;
        try {
            locationInfoString = ObjectSerializer.serialize(gymInfo);
        } catch (IOException e) {
            // ignore
        }
        editor.putString(APPLICATION_PREFS_LOCATION_INFO_STRING_KEY, locationInfoString);
        editor.apply();
    }

    /**
     * A null gymId removes the key, so the next startup does not load client data.
     */
    private void storePrefGymData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APPLICATION_PREFS_GYM_ID_KEY, gymId);
        editor.apply();
    }

    /**
     * The username and password are read from secure preferences even when no client object is
     * stored. A stored client string is only skipped when it is null, while the gym keys are also
     * skipped when empty.
     */
    private synchronized void retrievePrefClientData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        String clientString = settings.getString(APPLICATION_PREFS_CLIENT_STRING_KEY, null);
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        clientUsername = securePreferences.getString(APPLICATION_PREFS_USERNAME_KEY, null);
        clientPassword = securePreferences.getString(APPLICATION_PREFS_PASSWORD_KEY, null);


        if (clientString != null) {
            try {
                client = (Client) ObjectSerializer.deserialize(clientString);
            } catch (IOException | ClassNotFoundException e) {
                this.client = null;
                Timber.e(e, "Error while trying to load Client data from preferences");
            }
        }
    }

    /**
     * Called from setClient after each change, so the stored client follows the in-memory one.
     */
    private void storePrefClientData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String clientString = null;
        try {
            clientString = ObjectSerializer.serialize(client);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save Client data");
        }
        editor.putString(APPLICATION_PREFS_CLIENT_STRING_KEY, clientString);
        editor.apply();
    }

    public String getClientUsername() {
        return clientUsername;
    }

    /**
     * Writes to secure preferences before updating the cached field; logout and wipeoutPrefs clear
     * both.
     */
    public void setClientUsername(String clientUsername) {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor securePrefsEditor = securePreferences.edit();
        securePrefsEditor.putString(APPLICATION_PREFS_USERNAME_KEY, clientUsername);
        securePrefsEditor.apply();
        this.clientUsername = clientUsername;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    /**
     * Same pattern as setClientUsername, on the password key.
     */
    public void setClientPassword(String clientPassword) {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor securePrefsEditor = securePreferences.edit();
        securePrefsEditor.putString(APPLICATION_PREFS_PASSWORD_KEY, clientPassword);
        securePrefsEditor.apply();
        this.clientPassword = clientPassword;
    }

    /**
     * Returns null until MBO settings are loaded or set.
     */
    public String getLocaleCode() {
        return locationSettings != null ? locationSettings.getStudioLocale() : null;
    }

    public LocationMBOSettings getMBOSettings() {
        return locationSettings;
    }

    /**
     * Persists at once; clearGym passes null here.
     */
    public void setMBOSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
        storePrefMBOSettingsData();
    }

    public ArrayList<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }

    /**
     * Not persisted, so alerts are lost on process restart.
     */
    public void setClientAlerts(ArrayList<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    /**
     * True as soon as one alert has type MISSING_BILLING_INFO; a null or empty list gives false.
     */
    public boolean isBillingInformationRequired() {
        boolean isRequired = false;
        if (clientAlerts != null) {
            for (ClientAlert clientAlert : clientAlerts) {
                if (clientAlert.getType() == ClientAlert.ClientAlertType.MISSING_BILLING_INFO) {
                    isRequired = true;
                    break;
                }
            }
        }
        return isRequired;
    }

    /**
     * Expects client to be set whenever MBAuth reports a login, since client is dereferenced
     * without a check. All four card fields must be non-null and non-empty; for example, last
     * four, holder and month present but an empty year gives false.
     */
    public boolean isClientCreditCardOnFile() {
        boolean isOnFile = false;
        if (!isAnonymousUser() && (client.getClientCreditCard() != null)) {
            ClientCreditCard creditCard = client.getClientCreditCard();

            boolean hasLastFour = (creditCard.getLastFour() != null && !creditCard.getLastFour().isEmpty());
            boolean hasCardHolder = (creditCard.getCardHolder() != null && !creditCard.getCardHolder().isEmpty());
            boolean hasExpDate = ((creditCard.getExpMonth() != null && !creditCard.getExpMonth().isEmpty())
                    && (creditCard.getExpYear() != null && !creditCard.getExpYear().isEmpty()));

            isOnFile = hasLastFour && hasCardHolder && hasExpDate;
        }
        return isOnFile;
    }

    /**
     * Returns the live list, which setScheduleTabs mutates in place.
     */
    public synchronized ArrayList<MBOTab> getScheduleTabs() {
        return scheduleTabs;
    }

    /**
     * A null argument leaves the current tabs as they are, but they are still written back.
     * Copying into the existing list keeps references from getScheduleTabs current.
     */
    public void setScheduleTabs(List<MBOTab> scheduleTabs) {
        if (scheduleTabs != null) {
            this.scheduleTabs.clear();
            this.scheduleTabs.addAll(scheduleTabs);
        }
        storePrefScheduleTabsData();
    }

    public ArrayList<Location> getLocations() {
        return mLocations;
    }

    /**
     * Stores the caller's list reference, not a copy, and persists it.
     */
    public void setLocations(ArrayList<Location> locations) {
        this.mLocations = locations;
        storePrefLocationsData();
    }

    /**
     * Defaults to enabled when no gym info or settings are loaded; otherwise it is the inverse of
     * the server's disable-GPS-sign-in flag.
     */
    public synchronized boolean isGeofenceServerEnabled() {
        GymInfo gymInfo = getGymInfo();
        boolean geofenceServerEnabled;
        if ((gymInfo == null) || (gymInfo.getSettings() == null)) {
            geofenceServerEnabled = true;
        } else {
            geofenceServerEnabled = !gymInfo.getSettings().getDisableGPSSignIn();
        }
        return geofenceServerEnabled;
    }

    /**
     * Both the server flag and the user's preference must allow geofencing; the preference
     * defaults to true when unset.
     */
    public synchronized boolean isGeofenceEnabled() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String prefGeofence = context.getString(R.string.preference_key_geofence);
        final boolean geofenceEnabledPreference = preference.getBoolean(prefGeofence, true);
        return isGeofenceServerEnabled() && geofenceEnabledPreference;
    }

    public synchronized List<Gym> getGyms() {
        return gyms;
    }

    /**
     * If the selected gym is missing from the new list, the whole gym selection is cleared. For
     * example, gymId "7" with a list of ids "3" and "5" resets the id, settings, info and
     * locations. Each gym's favorite flag is then set from favoriteLocations. A null list skips
     * both steps but is still stored.
     */
    public void setGyms(ArrayList<Gym> gyms) {
        this.gyms = gyms;

        final String gymId = getGymId();
        if (gyms != null) {
            if (gymId != null && !containsGym(gyms, gymId)) {
                clearGym();
            }
            for (Gym gym : gyms) {
                gym.setFavorite(favoriteLocations.contains(gym.getId()));
            }
        }
        storePrefGymsData();
    }

    /**
     * Serialization errors are ignored, and the resulting null removes the gyms key.
     */
    private void storePrefGymsData() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String gymsString = null;
        try {
            gymsString = ObjectSerializer.serialize(gyms);
        } catch (IOException e) {
            // ignore
        }
        editor.putString(APPLICATION_PREFS_GYMS_STRING_KEY, gymsString);
        editor.apply();
    }

    /**
     * Returns null when no gym info is loaded.
     */
    public GymSettings getGymSettings() {
        return getGymInfo() != null ? getGymInfo().getSettings() : null;
    }

    /**
     * Writes preferences only when the set actually changes; adding an id already present or
     * removing a missing one is a no-op. Flags on Gym objects already in the list are not updated
     * here, only by the next setGyms.
     */
    public void updateFavorite(String gymID, boolean favorite) {
        Context context = Application.getInstance().getApplicationContext();
        boolean dataChanged = false;
        if (favorite) {
            if (!favoriteLocations.contains(gymID)) {
                favoriteLocations.add(gymID);
                dataChanged = true;
            }
        } else {
            if (favoriteLocations.contains(gymID)) {
                favoriteLocations.remove(gymID);
                dataChanged = true;
            }
        }
        if (dataChanged) {
            SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String favoritesString = null;
            try {
                favoritesString = ObjectSerializer.serialize(favoriteLocations);
            } catch (IOException e) {
                // ignore
            }
            editor.putString(APPLICATION_PREFS_FAVORITES_KEY, favoritesString);
            editor.apply();
        }
    }

    /**
     * The stored format is a JSON object whose values are JSON-encoded Token strings, as written
     * by saveTokens. tokenContainer is reset before the null check, so a missing key yields an
     * empty map. Tokens that fail to parse are skipped, and every restored token is set to the
     * User state.
     */
    private void restoreTokens() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        String tokenContainerMapString = settings.getString(APPLICATION_PREFS_TOKEN_CONTAINER_KEY, null);
        Map tokenContainerMap = SafeGson.fromJson(tokenContainerMapString, HashMap.class);
        tokenContainer = new HashMap<>();
        if (tokenContainerMap == null) {
            return;
        }
        for (Object keyObject : tokenContainerMap.keySet()) {
            String tokenString = (String) tokenContainerMap.get(keyObject);

            Token siteToken = SafeGson.fromJson(tokenString, Token.class);
            if (siteToken != null) {
                siteToken.setState(Token.TokenState.User);
                tokenContainer.put((String) keyObject, siteToken);
            }
        }
    }

    /**
     * Encodes each token on its own and then the whole map, matching the two-level parse in
     * restoreTokens; the full map is rewritten on each call.
     */
    private void saveTokens() {
        Context context = Application.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Map<String, String> tokenContainerMap = new HashMap<>();
        for (String tokenKey : tokenContainer.keySet()) {
            Token siteToken = tokenContainer.get(tokenKey);
            String siteTokenString = SafeGson.toJson(siteToken);
            tokenContainerMap.put(tokenKey, siteTokenString);
        }
        String tokenContainerMapString = SafeGson.toJson(tokenContainerMap);
        editor.putString(APPLICATION_PREFS_TOKEN_CONTAINER_KEY, tokenContainerMapString);
        editor.apply();
    }

    /**
     * Looks up the token for the current gym's contact site id, or returns null when no gym
     * contact is loaded.
     */
    public Token getTokenForSubscriber() {
        return (getGymInfo() != null && getGymInfo().getContact() != null) ?
                getTokenForSubscriber(getGymInfo().getContact().getSiteid()) :
                null;
    }

    public Token getTokenForSubscriber(@NonNull String subscriberId) {
        return tokenContainer.get(subscriberId);
    }

    /**
     * Replaces any token for that id and persists the whole map immediately.
     */
    public void setTokenForSite(@NonNull String subscriberID, @NonNull Token subscriberToken) {
        tokenContainer.put(subscriberID, subscriberToken);
        saveTokens();
    }

}
