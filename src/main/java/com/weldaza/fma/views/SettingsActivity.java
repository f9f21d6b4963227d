package com.weldaza.fma.views;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;

/**
 * The app's settings: language, notifications and their sound, check-in reminders, email
 * confirmations. A new language applies at once.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_settings);
        findPreference(getString(R.string.preference_key_language)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((Application) getApplication()).updateLanguage((String) newValue);
                        recreate();
                        return true;
                    }
                });
    }
}
