/*
 * Drives the loyalty screens inside MainNavigationActivity. It covers the home with balance and
 * progress, subscribing, the perks list, invites, redeeming perks and vouchers, plus the
 * PerkFilters and PerkSortOrder rules. Screen tests go through home, which lands on either the
 * subscribe screen or the loaded home, then through tap, which waits for the next fragment.
 * Answers are read with dialogMessage and dismissed with press. Server side effects are checked by
 * reading Perkville.data() back. leaveBeforeTheAnswer covers the case where the user leaves before
 * a request comes back. Business 501 belongs to gym1 and 502 to gym3.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Perkville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerkvilleTest {

    /**
     * Set by home and shared by shown, the helpers and every test, so home must run first.
     */
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        Screens.startServer();
        Application.getInstance().setTutorialViewed();
    }

    /** Opens the studio's main screen, logs the client in with the app's domain and opens loyalty home. */
    private Fragment home(String gymId, String email, String password) {
        main = Screens.openStudio(gymId);
        Screens.logIn(main, email, password);
        main.addFragmentToStack(new PerkvilleMainFragment());
        // A client who is not a member is sent to the subscribe screen instead of the home. Either
        // outcome ends the wait.
        Screens.waitFor(() -> shown() instanceof PerkvilleSubscribeFragment || homeShown());
        return shown();
    }

    /** Whether the loyalty home is on top with its balance loaded. */
    private boolean homeShown() {
        // The panel becomes visible only once the balance has loaded, so being on top is not
        // enough.
        return shown() instanceof PerkvilleMainFragment && shown().getView() != null
                && shown().getView().findViewById(R.id.perkville_main).getVisibility() == View.VISIBLE;
    }

    private Fragment shown() {
        return Screens.shown(main);
    }

    /** Taps a button and waits for the fragment of the class to be resumed on top. */
    private <T extends Fragment> T tap(Fragment screen, int button, Class<T> next) {
        screen.getView().findViewById(button).performClick();
        // The next fragment is returned only once it is on top and resumed.
        Screens.waitFor(() -> next.isInstance(shown()) && shown().isResumed());
        return next.cast(shown());
    }

    /** The rows of a list as its adapter binds them: the texts of the views with the ids, joined. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built by the adapter with no view to recycle. The texts then come from
            // the binding itself, whatever rows the list has laid out. The row texts are joined
            // with spaces, for example "Yoga mat 250 pts".
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static List<String> perkRows(ListView list) {
        return rows(list, R.id.perk_title, R.id.perk_points);
    }

    /** The message of the alert showing now, once the answer that shows it has arrived. */
    private static String dialogMessage() {
        Screens.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Progress dialogs also count as alerts, so they are skipped. Only the dialog carrying
            // the answer's message passes.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.waitFor(() -> true);
    }

    /** The user leaves the screen at once, before the answer of its request has arrived; it arrives after. */
    private void leaveBeforeTheAnswer(Runnable leave) throws InterruptedException {
        leave.run();
        // The sleep lets the request's answer arrive after the screen is gone. The tests then
        // check that it still reached the server and did not pull the user back.
        Thread.sleep(500);
        Screens.waitFor(() -> true);
    }

    private static Perkville.Member member(int business, String email) {
        // Returns the first member with that business and email, or null if there is none.
        return Perkville.data().members.stream().filter(m -> m.business == business && m.email.equals(email)).findFirst().orElse(null);
    }

    @Test
    public void homeShowsTheBalanceAndTheProgressToTheNextPerk() {
        Fragment home = home("gym1", "john@example.com", "secret2");

        List<String> texts = Screens.texts(main);
        // Sixty points remain before the next perk, "Free drop-in class": 100 − 40 = 60.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("40", "John Smith", "john@example.com", "40 pts",
                "60 points until Free drop-in class")));
        // With a balance of 40, which is below the 100-point cheapest perk, the redeem button is
        // hidden.
        assertEquals(View.GONE, home.getView().findViewById(R.id.redeem).getVisibility());
    }

    @Test
    public void aClientWhoIsNotAMemberIsSentToSubscribeAndJoins() {
        home("gym3", "sam@example.com", "seattle2");
        PerkvilleSubscribeFragment subscribe = (PerkvilleSubscribeFragment) shown();
        assertTrue(Screens.texts(main).contains("sam@example.com"));

        subscribe.getView().findViewById(R.id.send_email).performClick();
        assertEquals(main.getString(R.string.pkv_subscription_success), dialogMessage());
        // Joining marks the client as an active member of business 502 before the success dialog
        // is dismissed.
        assertTrue(member(502, "sam@example.com").active);
        press(DialogInterface.BUTTON_NEUTRAL);

        Screens.waitFor(this::homeShown);
        // A new member starts at 0 points.
        assertTrue(Screens.texts(main).containsAll(Arrays.asList("Sam Lee", "0", "80 points until Smoothie at the bar")));
    }

    @Test
    public void joiningShowsTheServersFirstError() throws Exception {
        home("gym3", "sam@example.com", "seattle2");
        Perkville.Member joinedAtTheDesk = new Perkville.Member();
        joinedAtTheDesk.business = 502;
        joinedAtTheDesk.email = "sam@example.com";
        joinedAtTheDesk.active = true;
        // Adding an active membership before the tap makes the server refuse the join. The test
        // then checks that the refusal's message is the one shown.
        Perkville.data().members.add(joinedAtTheDesk);

        shown().getView().findViewById(R.id.send_email).performClick();
        assertEquals("sam@example.com is already a member", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // With the conflicting member removed, the second join succeeds even though the user has
        // moved to the schedule. The subscribe screen does not come back when the late answer
        // arrives.
        Perkville.data().members.remove(joinedAtTheDesk);
        shown().getView().findViewById(R.id.send_email).performClick();
        leaveBeforeTheAnswer(main::switchToScheduleFragment);
        assertTrue(member(502, "sam@example.com").active);
        assertFalse(shown() instanceof PerkvilleSubscribeFragment);
    }

    @Test
    public void perksListRedeemableThenEarnableAndRefresh() throws Exception {
        PerkvillePerksFragment perks = tap(home("gym1", "jane@example.com", "secret1"), R.id.earning, PerkvillePerksFragment.class);

        // Perks that can be redeemed come first, ascending by cost (100, then 250). Perks that
        // earn points follow, descending (+50, +25, +10).
        assertEquals(Arrays.asList("Free drop-in class 100 pts", "Yoga mat 250 pts", "Refer a friend who joins +50 pts",
                "Buy a class pack +25 pts", "Check in to a class +10 pts"), perkRows(perks.getListView()));

        Perkville.data().perks.removeIf(perk -> perk.title.equals("Yoga mat"));
        // SwipeRefreshLayout has no public way to fire its listener. Reading the private mListener
        // field by reflection lets the test start a refresh as a pull would. The field name
        // belongs to the support library, and a different name there would make getDeclaredField
        // throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(perks.getView().findViewById(R.id.swipe_container))).onRefresh();
        // The list reloads without "Yoga mat", which brings it down from five rows to four.
        Screens.waitFor(() -> perkRows(perks.getListView()).size() == 4);
        assertEquals("Free drop-in class 100 pts", perkRows(perks.getListView()).get(0));

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(perks.getView().findViewById(R.id.swipe_container))).onRefresh();
        // Leaving during a second refresh must still land on the loaded home once the late answer
        // arrives.
        leaveBeforeTheAnswer(main::onBackPressed);
        Screens.waitFor(this::homeShown);
    }

    @Test
    public void aMemberInvitesAFriendWhoIsNotYetAMember() throws Exception {
        PerkvilleInviteFragment invite = tap(home("gym1", "jane@example.com", "secret1"), R.id.refer_friends, PerkvilleInviteFragment.class);
        assertTrue(Screens.texts(main).contains("Earn 50 points at Rose City Yoga Downtown when a friend you invite joins."));
        TextView email = (TextView) invite.getView().findViewById(R.id.invite_email);

        email.setText("john@example.com");
        invite.getView().findViewById(R.id.send_email).performClick();
        // An address that is already a member is refused with the server's message.
        assertEquals("john@example.com is already a member", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        email.setText("amy@example.com");
        invite.getView().findViewById(R.id.send_email).performClick();
        assertEquals(main.getString(R.string.pkv_invite_success), dialogMessage());
        // Only the accepted invite was recorded, so it is the first entry.
        assertEquals("amy@example.com", Perkville.data().invitations.get(0).get("friend_email"));
        press(DialogInterface.BUTTON_NEUTRAL);
        Screens.waitFor(this::homeShown);

        invite = tap(shown(), R.id.refer_friends, PerkvilleInviteFragment.class);
        ((TextView) invite.getView().findViewById(R.id.invite_email)).setText("bea@example.com");
        invite.getView().findViewById(R.id.send_email).performClick();
        leaveBeforeTheAnswer(main::onBackPressed);
        // Two invitations were recorded: the accepted one and the one sent just before leaving.
        // The refused address added none.
        assertEquals(2, Perkville.data().invitations.size());
        Screens.waitFor(this::homeShown);
    }

    /** Picks a perk on the redeem screen and confirms; returns the answer's dialog message. */
    private String redeem(PerkvilleRedeemFragment redeem, int position) {
        ListView list = redeem.getListView();
        // Here the position passes as the ListView position unchanged, and the row view comes from
        // the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        redeem.getView().findViewById(R.id.pkv_redeem_points).performClick();
        // The confirm message is formatted with the perk's title and points, plus 150, which is
        // the balance this member starts with in the tests.
        assertEquals(main.getString(R.string.pkv_voucher_confirm_message, ((Perk) list.getItemAtPosition(position)).getTitle(),
                String.valueOf(((Perk) list.getItemAtPosition(position)).getPoints()), "150"), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        return dialogMessage();
    }

    @Test
    public void aMemberRedeemsAPerkAndSeesTheVoucher() {
        PerkvilleRedeemFragment redeem = tap(home("gym1", "jane@example.com", "secret1"), R.id.redeem, PerkvilleRedeemFragment.class);
        assertEquals(Arrays.asList("Free drop-in class 100 pts", "Yoga mat 250 pts"), perkRows(redeem.getListView()));

        assertEquals(main.getString(R.string.pkv_voucher_created), redeem(redeem, 0));
        // Redeeming the 100-point perk leaves 150 − 100 = 50.
        assertEquals(50, member(501, "jane@example.com").balance);
        press(DialogInterface.BUTTON_NEUTRAL);

        Screens.waitFor(() -> shown() instanceof PerkvilleVouchersFragment && ((PerkvilleVouchersFragment) shown()).getListAdapter() != null);
        // Vouchers are listed as two-line rows: the voucher already used comes first, then the new
        // one, dated today and active.
        assertEquals(Arrays.asList("Free drop-in class Code PKV-9001 · 2024-03-14 · USED",
                "Free drop-in class Code PKV-9002 · " + LocalDate.now() + " · ACTIVE"),
                rows(((PerkvilleVouchersFragment) shown()).getListView(), android.R.id.text1, android.R.id.text2));
        main.onBackPressed();
        Screens.waitFor(this::homeShown);
    }

    @Test
    public void redeemingMoreThanTheBalanceIsRefused() {
        PerkvilleRedeemFragment redeem = tap(home("gym1", "jane@example.com", "secret1"), R.id.redeem, PerkvilleRedeemFragment.class);

        // Position 1 is the 250-point perk, which is more than the 150 held. The server refuses
        // it, so the balance stays at 150 and the single existing voucher remains the only one.
        assertEquals(main.getString(R.string.pkv_voucher_message_not_enough), redeem(redeem, 1));
        assertEquals(150, member(501, "jane@example.com").balance);
        assertEquals(1, Perkville.data().vouchers.size());
    }

    @Test
    public void perkRulesMatchTypeAndReferralAndOrderByPoints() {
        Gson gson = new Gson();
        Perk referral = gson.fromJson("{\"id\":1,\"type\":\"earn\",\"points\":50,\"title\":\"Refer a Friend\"}", Perk.class);
        Perk redeemReferral = gson.fromJson("{\"id\":2,\"type\":\"REDEEM\",\"points\":20,\"title\":\"Refer a friend bonus\"}", Perk.class);
        Perk untyped = gson.fromJson("{\"id\":3,\"points\":-5,\"title\":\"Old\"}", Perk.class);

        // Type matching ignores case here: a perk typed "earn" passes a filter for "EARN".
        assertTrue(PerkFilters.filterByType(referral, "EARN"));
        assertTrue(PerkFilters.filterByTitleReferAFriend(referral));
        // Of two titles that both start with "refer a friend", only the earning perk passes this
        // filter.
        assertFalse(PerkFilters.filterByTitleReferAFriend(redeemReferral));
        // A perk with no type matches no type filter.
        assertFalse(PerkFilters.filterByType(untyped, "REDEEM"));
        assertTrue(PerkFilters.filterValues(untyped));
        // filterValues passes the untyped perk with −5 points and fails the redeem perk with 20.
        assertFalse(PerkFilters.filterValues(redeemReferral));

        List<Perk> perks = new ArrayList<>(Arrays.asList(redeemReferral, referral, untyped));
        // POINT_DESC orders by points 50, 20, −5, and POINT_ASC gives the reverse: −5, 20, 50.
        perks.sort(PerkSortOrder.POINT_DESC.getComparator());
        assertEquals(Arrays.asList(referral, redeemReferral, untyped), perks);
        perks.sort(PerkSortOrder.POINT_ASC.getComparator());
        assertEquals(Arrays.asList(untyped, redeemReferral, referral), perks);
    }
}
