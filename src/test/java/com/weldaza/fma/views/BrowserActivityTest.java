/*
 * Runs the in-app browser under Robolectric against the local test server. One case opens the FAQ
 * page from Settings. The other pushes a live-edit class page onto the main screen. Both check the
 * URL the WebView last loaded, and then check that the action bar's share button starts a view
 * intent for that same URL. setUp runs before each case, so the server and the tutorial flag are
 * in place before any activity is built.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;

import com.google.gson.Gson;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.LiveEditBrowserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Before
    public void setUp() {
        // The asserted pages are served from localhost, so the server must be up before any
        // activity loads one.
        Screens.startServer();
        Application.getInstance().setTutorialViewed();
    }

    /** Clicks the action bar's external link button, with a browser app on the phone for the url. */
    private static Intent openExternally(Activity activity, View button, String url) {
        // Robolectric's package manager knows no apps by default. Registering a browser for this
        // same ACTION_VIEW intent gives the click an activity to resolve to.
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "org.example.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browserApp);
        button.performClick();
        // Returns the intent the click started, or null if nothing was started; callers read its
        // data string.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aSettingsLinkOpensItsPageInTheBrowser() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference faq = settings.findPreference(settings.getString(R.string.preference_key_faq));
        // Calls the preference's listener directly instead of clicking through the list. Its
        // started intent is then taken from the settings shadow and used to build the browser.
        faq.getOnPreferenceClickListener().onPreferenceClick(faq);

        // The lifecycle is driven in steps, so the page's animation can be read after start and
        // before postCreate and resume.
        ActivityController<BrowserActivity> opening = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(settings).getNextStartedActivity()).create().start();
        BrowserFragment page = (BrowserFragment) opening.get().getSupportFragmentManager().findFragmentByTag("ROOT");
        // The root fragment's view must carry an animation at this point in the lifecycle.
        assertNotNull("the page slides in", page.getView().getAnimation());
        BrowserActivity browser = opening.postCreate(null).resume().visible().get();
        String url = "http://localhost:8089/pages/faq.html";
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());

        // The schedule_share view in the custom action bar works as the external-link button, and
        // it must be visible.
        View external = browser.getActionBarCustomView().findViewById(R.id.schedule_share);
        assertTrue(external.isShown());
        assertEquals(url, openExternally(browser, external, url).getDataString());
    }

    @Test
    public void liveEditShowsTheClassPageAndOpensItExternally() {
        // The gym id is set before the main screen is built, so that screen starts at gym1.
        CredentialsManager.getInstance().setGymId("gym1");
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        GymLiveEdit liveEdit = new Gson().fromJson("{\"scheduleDirectURL\": "
                + "\"http://localhost:8089/pages/class.html?schedule=%d&class=%d&client=%s\"}", GymLiveEdit.class);

        // The numbers do not fill the %d slots in argument order. The template's schedule slot
        // gets 42 and its class slot gets 7, with the client string last, giving the URL asserted
        // below.
        LiveEditBrowserFragment page = (LiveEditBrowserFragment) LiveEditBrowserFragment.getFragment(liveEdit, 7, 42, "100015");
        main.addFragmentToStack(page);
        // The fragment is added through a transaction, so the test waits for it to resume before
        // reading its WebView.
        Screens.waitFor(page::isResumed);

        String url = "http://localhost:8089/pages/class.html?schedule=42&class=7&client=100015";
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        View external = main.getActionBarCustomView().findViewById(R.id.schedule_share);
        assertEquals(url, openExternally(main, external, url).getDataString());
    }
}
