package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.util.StringUtil;

/**
 * The app's settings: language, notifications and their sound, check-in reminders, email
 * confirmations, and links to the FAQ, privacy and help pages. A new language applies at once.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_settings);
        // Returning true stores the new value. The language is applied first, then recreate()
        // redraws this screen in it.
        findPreference(getString(R.string.preference_key_language)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((Application) getApplication()).updateLanguage((String) newValue);
                        recreate();
                        return true;
                    }
                });
        link(R.string.preference_key_faq, ApplicationConstants.SETTINGS_FAQ_URL);
        link(R.string.preference_key_privacy, ApplicationConstants.MINDBODY_LOGIN_TOS_URL);
        link(R.string.preference_key_help, ApplicationConstants.MINDBODY_SERVICE_CLOUD_URL);
    }

    /**
     * Makes the preference open the page in the in-app browser, or hides it when there is no page.
     */
    @SuppressWarnings("deprecation")
    private void link(int keyRes, final String url) {
        Preference preference = findPreference(getString(keyRes));
        // Without a URL the entry is removed rather than left doing nothing.
        if (StringUtil.isEmpty(url)) {
            getPreferenceScreen().removePreference(preference);
            return;
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsActivity.this, BrowserActivity.class)
                        .putExtra(BrowserActivity.EXTRA_URL, url));
                return true;
            }
        });
    }
}
