/*
 * Launches SplashActivity the way the device launcher would and checks how a studio gets chosen.
 * The first launch starts TutorialActivity and fills a country spinner. Each choice then loads the
 * next spinner, and saving stores the chosen studio's id in CredentialsManager. Each test edits
 * the studio list in Store before launching, then uses Screens.waitFor because spinner contents
 * and dialogs only appear after their answers arrive.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.views.widgets.SmartSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Set fresh in setUp for each test; its shadow is what records the activities the splash
     * starts.
     */
    private Application application;

    @Before
    public void setUp() {
        // The server starts before every test, so each launch below has something to load the
        // studios from.
        Screens.startServer();
        application = RuntimeEnvironment.getApplication();
    }

    private SplashActivity launch() {
        // ACTION_MAIN with the LAUNCHER category matches a cold start from the home screen, and
        // setup() takes the activity through create, start and resume before get() hands it back.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private static List<String> names(SmartSpinner spinner) {
        List<String> names = new ArrayList<>();
        // The count includes the prompt row at position 0, so a spinner with two choices yields
        // three names.
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i).toString());
        }
        return names;
    }

    private static SmartSpinner spinner(SplashActivity splash, int id) {
        // The spinner may not exist yet when the activity resumes, so the test waits for it first.
        // Without this wait, the lookup below could return null and the test would fail on a
        // missing view rather than on its assertion.
        Screens.waitFor(() -> splash.findViewById(id) != null);
        return (SmartSpinner) splash.findViewById(id);
    }

    @Test
    public void launchShowsTheTutorialThenTheStudiosOfTheOwner() {
        SplashActivity splash = launch();

        Intent tutorial = shadowOf(application).getNextStartedActivity();
        // The tutorial is the first activity this launch started, which proves a fresh install
        // shows it before anything else.
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(Arrays.asList("Select a country", "Canada", "United States"), names(spinner(splash, R.id.country)));
    }

    @Test
    public void pickingCountryStateAndStudioSavesTheStudio() {
        SplashActivity splash = launch();
        SmartSpinner country = spinner(splash, R.id.country);
        SmartSpinner state = spinner(splash, R.id.state);
        SmartSpinner studio = spinner(splash, R.id.studio);
        Button save = (Button) splash.findViewById(R.id.save_location);

        // Position 0 is the prompt, so position 2 is the second country. Its states load
        // asynchronously, and the wait for a count of 3 covers the prompt plus two states.
        country.setSelection(2);
        Screens.waitFor(() -> state.getCount() == 3);
        assertEquals(Arrays.asList("Select a state", "Oregon", "Washington"), names(state));
        // Position 1 is the first state after the prompt. Studio position 2 is the second studio
        // listed for it, which is why the saved id checked below is gym2.
        state.setSelection(1);
        Screens.waitFor(() -> studio.getCount() == 3);
        studio.setSelection(2);
        // Save stays disabled until a studio is picked, so clicking before this wait would do
        // nothing.
        Screens.waitFor(save::isEnabled);
        save.performClick();

        assertEquals("gym2", CredentialsManager.getInstance().getGymId());
    }

    @Test
    public void theTutorialIsShownOnlyUntilItIsDone() {
        launch();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.tutorial_done).performClick();
        assertTrue(tutorial.isFinishing());
        // Drops the tutorial intent left by the first launch. After the second launch, the null
        // check then sees only what that launch started, and null means the tutorial was skipped.
        shadowOf(application).clearNextStartedActivities();

        launch();

        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aSingleStudioIsSavedWithoutAPick() {
        // With only gym3 left there is nothing to choose. The activity saves it by itself, so the
        // test waits on the saved id instead of touching any spinner.
        Store.get().studios.removeIf(studio -> !studio.id.equals("gym3"));

        launch();

        Screens.waitFor(() -> CredentialsManager.getInstance().getGymId() != null);
        assertEquals("gym3", CredentialsManager.getInstance().getGymId());
    }

    @Test
    public void aStudioListThatFailsToLoadShowsAnErrorWhoseButtonCloses() {
        // An empty studio list is what makes the load fail and the error dialog appear.
        Store.get().studios.clear();

        SplashActivity splash = launch();

        // The error's dialog, not the progress shown while loading.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the error dialog closes the splash screen. The wait on
        // isFinishing fails the test if the button leaves it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(splash::isFinishing);
    }
}
