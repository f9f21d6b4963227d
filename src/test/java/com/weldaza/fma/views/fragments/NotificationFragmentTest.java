/*
 * Opens gym1's main screen on a device registered for push messages, then checks the messages
 * screen. It checks that the studio's messages for the device are listed, that they are fetched
 * page by page as the user scrolls, and what a refresh does while a page is still loading. Extra
 * messages are added to the studio in Store, addressed to the device's registration id, before the
 * screen opens.
 */
package com.weldaza.fma.views.fragments;

import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.NotificationMessage;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Store;
import standin.Studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private MainNavigationActivity main;

    /** Opens the main screen of gym1 on a device registered for its messages. */
    @Before
    public void setUp() {
        Screens.startServer();
        // Marking the tutorial as seen and setting the gym id first lets MainNavigationActivity
        // open gym1 directly, with no splash or tutorial.
        Application.getInstance().setTutorialViewed();
        CredentialsManager.getInstance().setGymId("gym1");
        main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        GCMHelper.registerDevice(main, "", false);
        // Registration finishes asynchronously. Once Store has a device, its registration id
        // exists for the messages to be addressed to.
        Screens.waitFor(() -> !Store.get().devices.isEmpty());
    }

    private NotificationFragment openMessages() {
        Screens.tapMenu(main, main.getString(R.string.menu_messages));
        // The adapter is set only after the first page arrives, so the fragment is returned only
        // once it has rows to read.
        Screens.waitFor(() -> Screens.shown(main) instanceof NotificationFragment
                && ((NotificationFragment) Screens.shown(main)).getListAdapter() != null);
        return (NotificationFragment) Screens.shown(main);
    }

    @Test
    public void theStudiosMessagesToTheDeviceAreListed() {
        openMessages();

        assertTrue(Screens.texts(main).containsAll(Arrays.asList(
                "Closed on Memorial Day", "The studio is closed on Monday, May 27.", "New evening classes")));
    }

    /** Adds nine messages to the device's two, so that the last one is on the second page. */
    private void addNineMessages() {
        Studio gym1 = Store.get().studios.get(0);
        for (int i = 1; i <= 9; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("title", "Message " + i);
            message.addProperty("deviceid", GCMHelper.getRegistrationId(main));
            gym1.messages.add(message);
        }
    }

    @Test
    public void scrollingDownFetchesThePagesUpToTheLastMessage() {
        addNineMessages();
        NotificationFragment messages = openMessages();
        // The first page holds 10 of the 11 messages: the two already there plus the nine added.
        assertEquals(10, messages.getListAdapter().getCount());

        ListView list = messages.getListView();
        // Selecting the last row reaches the end of the list, which fetches the next page. That
        // page brings the 11th message, at index 10.
        list.setSelection(messages.getListAdapter().getCount() - 1);
        Screens.waitFor(() -> messages.getListAdapter().getCount() == 11);
        // The added messages come after the studio's own two, so the last one, "Message 9", ends
        // up at index 10.
        assertEquals("Message 9", ((NotificationMessage) messages.getListAdapter().getItem(10)).getTitle());
    }

    @Test
    public void aRefreshWhileAPageIsLoadingStartsTheListAgain() throws Exception {
        addNineMessages();
        NotificationFragment messages = openMessages();

        messages.loadMoreResults();
        Thread.sleep(500); // the second page's answer is on its way to the screen
        messages.refreshLayout.setRefreshing(true); // the user pulls the list down
        // A refresh is started while the second page is still arriving.
        messages.asyncGetMessages(true);

        Screens.waitFor(() -> !messages.refreshLayout.isRefreshing());
        // After the refresh, the list starts again from the first of the studio's own messages.
        assertEquals("Closed on Memorial Day", ((NotificationMessage) messages.getListAdapter().getItem(0)).getTitle());
    }
}
