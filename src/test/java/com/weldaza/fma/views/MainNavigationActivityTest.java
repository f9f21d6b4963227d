/*
 * Checks how the main screen is built from a studio's data: its settings, locations and schedule
 * tabs, its title, and which drawer entries appear for a studio and for a logged-in client. Other
 * cases make a studio's info fail during the splash screen, trim the store to a single studio, and
 * apply a language chosen in Settings. Each test changes the shared in-memory store or the
 * credentials before building the activity that reads them.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ExpandableListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationActivityTest {

    private Application application;

    @Before
    public void setUp() {
        Screens.startServer();
        application = Application.getInstance();
        application.setTutorialViewed();
    }

    @Test
    public void aChosenStudioIsLoadedAndItsMainScreenOpens() {
        MainNavigationActivity main = Screens.openStudio("gym3");

        CredentialsManager credentials = CredentialsManager.getInstance();
        // gym3 must load as site 11002 with two locations and these settings flags.
        assertEquals("11002", credentials.getGymInfo().getContact().getSiteid());
        assertEquals(2, credentials.getLocations().size());
        assertFalse(credentials.getMBOSettings().getApptDirectConfirm());
        assertTrue(credentials.getMBOSettings().getSubsInRed());
        List<String> tabs = new ArrayList<>();
        for (MBOTab tab : credentials.getScheduleTabs()) {
            // Each tab is flattened to name, schedule type and program ids, so the whole list can
            // be compared in one assertion, program ids included.
            tabs.add(tab.getName() + ":" + tab.getScheduleType() + ":" + tab.getProgramIDs());
        }
        // The tab order is part of the check.
        assertEquals(Arrays.asList("Classes:Class:21,26", "Workshops:Enrollment:22", "Appointments:Appointment:23"), tabs);
        assertEquals("Emerald Yoga Seattle", main.getTitle().toString());
        assertTrue(Screens.drawer(main).contains(main.getString(R.string.menu_login)));
    }

    @Test
    public void aStudioWhoseInfoFailsShowsAnErrorWhoseButtonCloses() {
        CredentialsManager.getInstance().setGymId("gym3");
        // Clearing gym3's info before the splash starts makes loading that studio fail.
        standin.Store.get().studios.stream().filter(studio -> studio.id.equals("gym3")).findFirst().get().info = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The error's dialog, not the progress shown while loading.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The error's positive button must close the splash screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(splash::isFinishing);
    }

    @Test
    public void changeStudioIsOfferedOnlyWithSeveralStudios() {
        CredentialsManager.getInstance().setGymId("gym3");
        // Every studio except gym3 is removed before the splash runs, so only one studio is
        // available.
        standin.Store.get().studios.removeIf(studio -> !studio.id.equals("gym3"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The main screen is built only after the splash has set the locations.
        Screens.waitFor(() -> CredentialsManager.getInstance().getLocations() != null);
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();

        assertFalse(Screens.drawer(main).contains(main.getString(R.string.menu_change_studio)));
    }

    @Test
    public void theLoyaltyAndBuyServicesEntriesShowOnlyAtAStudioThatHasThem() {
        MainNavigationActivity main = Screens.openStudio("gym1");
        // The drawer is refreshed after login so its entries reflect the client at gym1.
        Screens.logIn(main, "jane@example.com", "secret1");
        main.updateMenuTabs();
        assertTrue(Screens.drawer(main).containsAll(Arrays.asList(main.getString(R.string.pkv_menu_title),
                "Classes", "Workshops", "Appointments")));
        assertFalse(Screens.drawer(main).contains(main.getString(R.string.menu_buy_services)));

        // Switching to gym2 without logging out keeps the client's name in the drawer, drops the
        // loyalty entry and adds buy services.
        main = Screens.openStudio("gym2");

        assertFalse(Screens.drawer(main).contains(main.getString(R.string.pkv_menu_title)));
        assertTrue(Screens.drawer(main).contains(main.getString(R.string.menu_buy_services)));
        assertTrue(Screens.drawer(main).contains("Jane Doe"));
    }

    @Test
    public void settingsApplyTheChosenLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        @SuppressWarnings("deprecation")
        ListPreference language = (ListPreference) settings.findPreference(settings.getString(R.string.preference_key_language));

        // Calls the change listener directly with the language code; the process-wide default
        // locale must then be French.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");

        assertEquals(Locale.FRENCH.getLanguage(), Locale.getDefault().getLanguage());
    }
}
