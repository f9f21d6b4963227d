package com.weldaza.fma;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelor.data.services.http.services.MbDataService;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.server.MBAuth;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the stand-in, waiting for the app's answers on the main
 * looper, and reading what a screen shows.
 */
public final class Screens {

    /**
     * Holds static helpers only.
     */
    private Screens() {
    }

    /**
     * Starts the stand-in with its seed data, and forgets what the app keeps in memory between
     * tests (Robolectric gives each test new preferences, not new singletons).
     */
    public static void startServer() {
        // Order matters. The server's data is reset, then requests still queued from the last test
        // are cancelled before the singletons holding them are dropped, so no late answer reaches
        // this test.
        StandInServer.start();
        standin.Store.reset();
        MbDataService.getServiceInstance().getRequestQueue().cancelAll(request -> true);
        forget(CredentialsManager.class, "instance");
        forget(MBAuth.class, "token");
        forget(MBAuth.class, "logoutCallback");
        forget(MbDataService.class, "serviceInstance");
        forget(Application.getInstance(), "credentialsManager");
        Application.getInstance().getCredentialsManager();
    }

    /**
     * owner is either a Class, for a static field set with no receiver, or an instance. Only
     * fields declared on that exact class are found. A renamed field fails the test with an
     * AssertionError.
     */
    private static void forget(Object owner, String field) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches as a returning user who chose the studio (tutorial seen), follows the splash to the
     * main screen and returns it.
     */
    public static MainNavigationActivity openStudio(String gymId) {
        Application.getInstance().setTutorialViewed();
        CredentialsManager.getInstance().setGymId(gymId);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] main = new Intent[1];
        // getNextStartedActivity hands out each started intent once, so the latest non-null one is
        // kept across passes. Activities started on the way to the main screen are passed over.
        waitFor(() -> {
            Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
            main[0] = next != null ? next : main[0];
            return main[0] != null && main[0].getComponent().getClassName().equals(MainNavigationActivity.class.getName());
        });
        // Built from the intent the splash sent, so its extras reach the main screen.
        return Robolectric.buildActivity(MainNavigationActivity.class, main[0]).setup().get();
    }

    /** Logs a client in through the app's own domain, as the login screen does; fails if refused. */
    public static Client logIn(Activity activity, String email, String password) {
        // Slot 0 holds the client and slot 1 the error. The array lets the listener write results
        // the lambda below can read.
        Object[] outcome = new Object[2];
        new ClientViewDomain(CredentialsManager.getInstance(), activity, new ClientViewDomain.ClientViewDomainListener() {
            public void validationWillStart() {
            }

            public void validationAnonymous() {
            }

            public void validationSubscriberFinished(Client client, Exception e) {
                outcome[0] = client;
                outcome[1] = e;
            }
        }).login(email, password);
        // An answer with neither a client nor an error makes this time out after ten seconds.
        waitFor(() -> outcome[0] != null || outcome[1] != null);
        // An error fails the log-in even if a client came with it.
        if (outcome[1] != null) {
            throw new AssertionError("log-in refused", (Exception) outcome[1]);
        }
        return (Client) outcome[0];
    }

    /** The fragment on top of an FMAActivity's stack, once there is one. */
    public static Fragment shown(FragmentActivity activity) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The main screen's drawer entries: titles, and the client's name on the user row. */
    public static List<String> drawer(MainNavigationActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        List<String> entries = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Object group = adapter.getGroup(g);
            // The user row contributes the client's name. Group titles are not listed, only child
            // titles, group by group.
            if (group instanceof MenuDrawerItemClient) {
                Client client = ((MenuDrawerItemClient) group).getMboClient();
                entries.add(client.getFirstName() + " " + client.getLastName());
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                entries.add(((MenuDrawerItem) adapter.getChild(g, c)).getTitle());
            }
        }
        return entries;
    }

    /** Taps a drawer entry by its title; false when the drawer has no such entry. */
    public static boolean tapMenu(MainNavigationActivity main, String title) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (title.equals(((MenuDrawerItem) adapter.getChild(g, c)).getTitle())) {
                    // performItemClick takes a flat list position, so the group and child pair is
                    // packed and converted first.
                    long packed = ExpandableListView.getPackedPositionForChild(g, c);
                    return drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before each check, so queued work is done even when the condition
            // already holds.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not settle");
            }
            try {
                // The pause gives background threads time to post their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts an activity and its latest dialog show, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            texts.add(((Spinner) view).getSelectedItem().toString());
        }
        // A Spinner's children are not walked, so its selection is not counted twice.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
