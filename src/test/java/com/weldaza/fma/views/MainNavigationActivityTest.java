package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ExpandableListView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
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

    /** Launches as a returning user of the studio and follows the splash to the main screen. */
    private MainNavigationActivity openStudio(String gymId) {
        CredentialsManager.getInstance().setGyms(null);
        CredentialsManager.getInstance().setGymId(gymId);
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<Intent> started = new ArrayList<>();
        Screens.waitFor(() -> {
            Intent next = shadowOf(application).getNextStartedActivity();
            return next != null && started.add(next)
                    && next.getComponent().getClassName().equals(MainNavigationActivity.class.getName());
        });
        return Robolectric.buildActivity(MainNavigationActivity.class, started.get(started.size() - 1)).setup().get();
    }

    private static List<String> menu(MainNavigationActivity main) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            MenuDrawerItem group = (MenuDrawerItem) drawer.getExpandableListAdapter().getGroup(g);
            titles.add(group.getTitle());
            for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(g); c++) {
                titles.add(((MenuDrawerItem) drawer.getExpandableListAdapter().getChild(g, c)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void aChosenStudioIsLoadedAndItsMainScreenOpens() {
        MainNavigationActivity main = openStudio("gym3");

        CredentialsManager credentials = CredentialsManager.getInstance();
        assertEquals("11002", credentials.getGymInfo().getContact().getSiteid());
        assertEquals(2, credentials.getLocations().size());
        assertEquals("Emerald Yoga Seattle", main.getTitle().toString());
        assertTrue(menu(main).contains(main.getString(R.string.menu_login)));
    }

    @Test
    public void aStudioWhoseInfoFailsShowsAnErrorWhoseButtonCloses() {
        CredentialsManager.getInstance().setGymId("gym3");
        standin.Store.get().studios.stream().filter(studio -> studio.id.equals("gym3")).findFirst().get().info = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(splash::isFinishing);
    }

    @Test
    public void changeStudioIsOfferedOnlyWithSeveralStudios() {
        CredentialsManager.getInstance().setGymId("gym3");
        standin.Store.get().studios.removeIf(studio -> !studio.id.equals("gym3"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Screens.waitFor(() -> CredentialsManager.getInstance().getLocations() != null);
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();

        assertFalse(menu(main).contains(main.getString(R.string.menu_change_studio)));
    }

    @Test
    public void settingsApplyTheChosenLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        @SuppressWarnings("deprecation")
        ListPreference language = (ListPreference) settings.findPreference(settings.getString(R.string.preference_key_language));

        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");

        assertEquals(Locale.FRENCH.getLanguage(), Locale.getDefault().getLanguage());
    }
}
