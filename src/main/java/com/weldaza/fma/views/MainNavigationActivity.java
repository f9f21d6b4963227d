/*
 * Hosts the studio's screens as a fragment stack under a toolbar with a left drawer. The drawer is
 * rebuilt from CredentialsManager whenever the studio or login state may have changed: at
 * creation, when the login activity returns, and after a forced logout. Each entry that opens a
 * screen gets an id from MENU_SCREENS upward and a Bundle in the screens map that holds its
 * fragment class name and arguments. A click looks that Bundle up and builds the fragment, which
 * either replaces the root (schedule tabs) or opens over it. Fixed ids below MENU_SCREENS handle
 * settings, studio change, login and logout directly. For its lifetime the activity also holds the
 * MBAuth logout listener, and it lends a slot in the action bar to fragments.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.galrelor.contracts.interfaces.TaskCallback;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.LocationPickerFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.ProfileMyAccountFragment;
import com.weldaza.fma.views.fragments.ProfileMyAppointmentsFragment;
import com.weldaza.fma.views.fragments.ProfileMyAttendanceFragment;
import com.weldaza.fma.views.fragments.ProfileMyClassesFragment;
import com.weldaza.fma.views.fragments.ProfileMyPurchasesFragment;
import com.weldaza.fma.views.fragments.PromosPagerFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentsFragment;
import com.weldaza.fma.views.fragments.ScheduleClassesFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentsFragment;
import com.weldaza.fma.views.fragments.ScheduleMainAbstract;
import com.weldaza.fma.views.fragments.adapters.MenuDrawerExpandableArrayAdapter;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the studio's screens in a stack, reached through the drawer menu.
 */
public class MainNavigationActivity extends FMAActionBarActivity implements FMAActionBarCustomViewInterface {

    /**
     * Request code for the login activity. onActivityResult ignores the result code, so a
     * completed or a cancelled login both rebuild the drawer.
     */
    static final int REQUEST_LOGIN = 47801;

    /**
     * Fixed ids handled directly in onMenuItemClick. They stay below MENU_SCREENS, so they cannot
     * clash with screen ids. The logo and the headers use id 0, which matches no case and no
     * screen, so their clicks return false.
     */
    static final int MENU_SETTINGS = 1;
    static final int MENU_CHANGE_STUDIO = 2;
    static final int MENU_LOGIN = 3;
    static final int MENU_LOGOUT = 4;
    /** Entries that open a screen get ids from here on. */
    static final int MENU_SCREENS = 100;
    /**
     * Key under which each screen Bundle stores its fragment class name. That Bundle later becomes
     * the fragment's arguments, so the key travels with it.
     */
    private static final String SCREEN_CLASS = "MainNavigationActivity.SCREEN_CLASS";
    /** A schedule tab replaces the root screen; the other entries open over it. */
    private static final String SCREEN_IS_ROOT = "MainNavigationActivity.SCREEN_IS_ROOT";

    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private FrameLayout actionBarCustomExtra;
    /**
     * Top-level drawer groups in display order. Group click positions index straight into this
     * list. updateMenuTabs clears and refills it in place and then notifies the adapter.
     */
    private final ArrayList<MenuDrawerItem> menuItems = new ArrayList<>();
    private MenuDrawerExpandableArrayAdapter menuAdapter;
    /** The screen of each entry: its fragment class and arguments. */
    private final SparseArray<Bundle> screens = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout is inflated into the container supplied by the base class, so the
        // views looked up below come from that inflation.
        getLayoutInflater().inflate(R.layout.activity_main_navigation, getContainer());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.left_drawer);

        // The toggle ties the toolbar's navigation button to the drawer. syncState runs after the
        // toggle is registered as a listener, so the indicator matches the drawer's current open
        // or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                (Toolbar) findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        ActionBar actionBar = getSupportActionBar();
        // The custom view sits in the action bar. actionBarCustomExtra is the frame inside it that
        // fragments fill through setActionBarCustomView.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_custom_layout);
        actionBarCustomExtra = (FrameLayout) actionBar.getCustomView().findViewById(R.id.actionbar_extra);

        menuAdapter = new MenuDrawerExpandableArrayAdapter(this, menuItems);
        drawerList.setAdapter(menuAdapter);
        // Headers and the logo are groups too, so their clicks also reach onMenuItemClick. With id
        // 0 they return false, which leaves the list to expand or collapse the group itself.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return onMenuItemClick(menuItems.get(groupPosition));
            }
        });
        // The child position indexes the submenu of the tapped group, as filled by updateMenuTabs.
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return onMenuItemClick(menuItems.get(groupPosition).getSubmenu().get(childPosition));
            }
        });

        // A forced logout (a refused token refresh) may come from a network thread.
        MBAuth.setLogoutListener(new TaskCallback<Void>() {
            @Override
            public void onTaskComplete() {
                // Everything below touches views and the fragment stack, so it is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored credentials are cleared before the anonymous login and the drawer
                        // rebuild, so the rebuild reflects the logged-out state.
                        CredentialsManager.getInstance().logout();
                        // As at start without a client: an anonymous token for the studio's calls.
                        new ClientViewDomain(CredentialsManager.getInstance(), MainNavigationActivity.this, null).login(null, null);
                        updateMenuTabs();
                        // The client's screens go: back to the schedule.
                        popFragmentStackToRoot();
                    }
                });
            }
        });

        // The drawer is built before the first screen. When savedInstanceState is present, the
        // framework restores the fragment stack and no root is switched in.
        updateMenuTabs();
        if (savedInstanceState == null) {
            // If the studio has no schedule tabs, no root screen is set here.
            switchToScheduleFragment();
            // A check-in notification opens the client's classes on that visit.
            if (getIntent().hasExtra(NotificationFactory.EXTRA_VISIT_CHECK_IN)) {
                // All of the launch extras, the visit included, become the fragment's arguments.
                // The fragment is pushed over the schedule root set just above.
                addFragmentToStack(Fragment.instantiate(this, ProfileMyClassesFragment.class.getName(), getIntent().getExtras()));
            }
        }
        // This runs on every creation, recreation included. The preference flag it clears keeps
        // the dialog to a single showing.
        askToResetNotifications();
        // setPackage limits the broadcast to this app's own receiver.
        sendBroadcast(new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER).setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops MBAuth from calling back into this destroyed activity on a
        // later forced logout.
        MBAuth.setLogoutListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked. The drawer and the geofences are refreshed whether the
        // login succeeded or not.
        if (requestCode == REQUEST_LOGIN) {
            updateMenuTabs();
            sendBroadcast(new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER).setPackage(getPackageName()));
        }
    }

    public boolean isMenuOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Makes the studio's first schedule tab the root screen.
     */
    public void switchToScheduleFragment() {
        // Only the first tab becomes the root. With an empty list, whatever root is already shown
        // stays.
        ArrayList<MBOTab> tabs = CredentialsManager.getInstance().getScheduleTabs();
        if (!tabs.isEmpty()) {
            switchFragment(Fragment.instantiate(this, scheduleScreen(tabs.get(0)).getName(), scheduleArgs(tabs.get(0))));
        }
    }

    private static Class<? extends Fragment> scheduleScreen(MBOTab tab) {
        // The type string is matched exactly and case-sensitively. Any other value, unknown types
        // included, gets the classes screen.
        switch (tab.getScheduleType()) {
            case "Enrollment":
                return ScheduleEnrollmentsFragment.class;
            case "Appointment":
                return ScheduleAppointmentsFragment.class;
            default:
                return ScheduleClassesFragment.class;
        }
    }

    private static Bundle scheduleArgs(MBOTab tab) {
        Bundle args = new Bundle();
        args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA, tab);
        return args;
    }

    /**
     * Rebuilds the drawer for the chosen studio and the login state.
     */
    public void updateMenuTabs() {
        CredentialsManager credentialsManager = CredentialsManager.getInstance();
        GymSettings settings = credentialsManager.getGymSettings();
        // Logged in requires both a non-anonymous user and a loaded client. If either is missing,
        // the drawer offers login and omits the user row, the account section and the loyalty
        // entry.
        boolean loggedIn = !credentialsManager.isAnonymousUser() && credentialsManager.getClient() != null;
        // The title changes only when the studio has contact details; otherwise the previous title
        // stays.
        if (credentialsManager.getGymInfo() != null && credentialsManager.getGymInfo().getContact() != null) {
            setTitle(credentialsManager.getGymInfo().getContact().getTitle());
        }

        menuItems.clear();
        // The logo is always group 0, with id 0.
        menuItems.add(menuItem(MenuDrawerItem.MenuDrawerItemType.logo, 0, null, null));
        if (loggedIn) {
            MenuDrawerItemClient user = new MenuDrawerItemClient();
            user.setMboClient(credentialsManager.getClient());
            // The photo is hidden only when settings exist and ask for it. The membership card is
            // hidden in every case.
            user.setHideUserPhoto(settings != null && settings.getHideUserPhoto());
            user.setHideMembershipCard(true);
            menuItems.add(user);
        }

        // Cleared together with menuItems so ids restart at MENU_SCREENS and no Bundle from the
        // previous menu can still be opened.
        screens.clear();
        List<MenuDrawerItem> scheduleItems = new ArrayList<>();
        for (MBOTab tab : credentialsManager.getScheduleTabs()) {
            MenuDrawerItem tabItem = screenItem(tab.getName(), FontAwesomeIcons.fa_calendar, scheduleScreen(tab), scheduleArgs(tab));
            // screenItem stores the very Bundle that scheduleArgs built, so the flag lands on the
            // stored entry. Each tab has its own Bundle, so the flag marks only tab entries, which
            // makes a tab click replace the root.
            screens.get(tabItem.getMenuID()).putBoolean(SCREEN_IS_ROOT, true);
            scheduleItems.add(tabItem);
        }
        MenuDrawerItem scheduleHeader = menuItem(MenuDrawerItem.MenuDrawerItemType.header, 0, getString(R.string.menu_header_schedule), null);
        scheduleHeader.setSubmenu(scheduleItems);
        menuItems.add(scheduleHeader);

        // The account section exists only when logged in. Its five entries pass null arguments, so
        // each stored Bundle holds just the class name.
        if (loggedIn) {
            List<MenuDrawerItem> accountItems = new ArrayList<>();
            accountItems.add(screenItem(getString(R.string.menu_my_account), FontAwesomeIcons.fa_user, ProfileMyAccountFragment.class, null));
            accountItems.add(screenItem(getString(R.string.menu_my_classes), FontAwesomeIcons.fa_check_square_o, ProfileMyClassesFragment.class, null));
            accountItems.add(screenItem(getString(R.string.menu_my_appointments), FontAwesomeIcons.fa_clock_o, ProfileMyAppointmentsFragment.class, null));
            accountItems.add(screenItem(getString(R.string.menu_my_attendance), FontAwesomeIcons.fa_history, ProfileMyAttendanceFragment.class, null));
            accountItems.add(screenItem(getString(R.string.menu_my_purchases), FontAwesomeIcons.fa_shopping_bag, ProfileMyPurchasesFragment.class, null));
            MenuDrawerItem accountHeader = menuItem(MenuDrawerItem.MenuDrawerItemType.header, 0, getString(R.string.menu_header_my_account), null);
            accountHeader.setSubmenu(accountItems);
            menuItems.add(accountHeader);
        }

        List<MenuDrawerItem> studioItems = new ArrayList<>();
        GymInfo gymInfo = credentialsManager.getGymInfo();
        // One entry per promos group, in list order. Each entry carries its own group in its
        // arguments.
        if (gymInfo != null && gymInfo.getPromosGroups() != null) {
            for (PromosGroup group : gymInfo.getPromosGroups()) {
                Bundle args = new Bundle();
                args.putSerializable(PromosPagerFragment.ARG_PROMOS_GROUP, group);
                studioItems.add(screenItem(group.getName(), FontAwesomeIcons.fa_tags, PromosPagerFragment.class, args));
            }
        }
        if (settings != null && settings.getEnableBuyServicesTab()) {
            // This fragment is built only to learn which class and arguments the helper picks for
            // the web-payments setting. A new instance is created on each click, and null
            // arguments become a fresh Bundle in screenItem.
            Fragment buyServices = NavigationActivityHelper.getBuyServicesFragment(new Bundle(),
                    ((Application) getApplication()).isWebPaymentsEnabledForSelectedGym());
            studioItems.add(screenItem(getString(R.string.menu_buy_services), FontAwesomeIcons.fa_shopping_cart,
                    buyServices.getClass(), buyServices.getArguments()));
        }
        // The messages entry is added in every state, logged in or not.
        studioItems.add(screenItem(getString(R.string.menu_messages), FontAwesomeIcons.fa_envelope_o, NotificationFragment.class, null));
        // The loyalty entry needs both a logged-in client and a configured business id.
        if (loggedIn && settings != null && settings.getPerkvilleBusinessID() != null) {
            studioItems.add(screenItem(getString(R.string.pkv_menu_title), FontAwesomeIcons.fa_star, PerkvilleMainFragment.class, null));
        }
        if (gymInfo != null && gymInfo.getContact() != null) {
            Contact contact = gymInfo.getContact();
            // The website entry is skipped when the address is empty. Extra links are added as
            // given, with no such check.
            if (!StringUtil.isEmpty(contact.getWebsite())) {
                studioItems.add(linkItem(getString(R.string.menu_website), contact.getWebsite()));
            }
            if (contact.getExtraLinks() != null) {
                for (ExtraLink link : contact.getExtraLinks()) {
                    studioItems.add(linkItem(link.getLabel(), link.getUrl()));
                }
            }
        }
        MenuDrawerItem studioHeader = menuItem(MenuDrawerItem.MenuDrawerItemType.header, 0, getString(R.string.menu_header_studio), null);
        studioHeader.setSubmenu(studioItems);
        menuItems.add(studioHeader);

        List<MenuDrawerItem> appItems = new ArrayList<>();
        appItems.add(menuItem(MenuDrawerItem.MenuDrawerItemType.primary, MENU_SETTINGS, getString(R.string.menu_settings), FontAwesomeIcons.fa_cog));
        // The studio change entry appears only when the app serves more than one studio.
        if (!((Application) getApplication()).hasOneGym()) {
            appItems.add(menuItem(MenuDrawerItem.MenuDrawerItemType.primary, MENU_CHANGE_STUDIO, getString(R.string.menu_change_studio), FontAwesomeIcons.fa_map_marker));
        }
        // Exactly one of logout and login is offered, matching loggedIn.
        if (loggedIn) {
            appItems.add(menuItem(MenuDrawerItem.MenuDrawerItemType.primary, MENU_LOGOUT, getString(R.string.menu_logout), FontAwesomeIcons.fa_sign_out));
        } else {
            appItems.add(menuItem(MenuDrawerItem.MenuDrawerItemType.primary, MENU_LOGIN, getString(R.string.menu_login), FontAwesomeIcons.fa_sign_in));
        }
        MenuDrawerItem appHeader = menuItem(MenuDrawerItem.MenuDrawerItemType.header, 0, getString(R.string.menu_header_app), null);
        appHeader.setSubmenu(appItems);
        menuItems.add(appHeader);

        // The adapter is notified before groups are expanded, so it already reports the new group
        // count. Every group is then expanded, so each section's entries show without a tap.
        menuAdapter.notifyDataSetChanged();
        for (int i = 0; i < menuItems.size(); i++) {
            drawerList.expandGroup(i);
        }
    }

    /**
     * An entry that opens a screen over the root one.
     */
    private MenuDrawerItem screenItem(String title, FontAwesomeIcons icon, Class<? extends Fragment> screen, Bundle args) {
        // The next id is the map's size before the put, so ids run from MENU_SCREENS with no gaps.
        // For example, with three schedule tabs (100 to 102), the first account entry gets 103.
        int menuID = MENU_SCREENS + screens.size();
        // A given Bundle is used itself, so the class name is written into the caller's Bundle.
        // updateMenuTabs relies on this for the root flag.
        Bundle entry = args != null ? args : new Bundle();
        entry.putString(SCREEN_CLASS, screen.getName());
        screens.put(menuID, entry);
        return menuItem(MenuDrawerItem.MenuDrawerItemType.primary, menuID, title, icon);
    }

    private MenuDrawerItem linkItem(String title, String url) {
        // The fragment is created only for the arguments it builds from the url. The link then
        // opens like any other stacked screen.
        return screenItem(title, FontAwesomeIcons.fa_external_link, BrowserFragment.class,
                BrowserFragment.getFragment(url).getArguments());
    }

    /**
     * Headers and the logo pass a null title or icon as needed, together with id 0.
     */
    private static MenuDrawerItem menuItem(MenuDrawerItem.MenuDrawerItemType type, int menuID, String title, FontAwesomeIcons icon) {
        MenuDrawerItem item = new MenuDrawerItem();
        item.setType(type);
        item.setMenuID(menuID);
        item.setTitle(title);
        item.setAwesomeIcon(icon);
        return item;
    }

    /**
     * @return whether the click was handled
     */
    private boolean onMenuItemClick(MenuDrawerItem item) {
        // Fixed ids are handled first. Every other id is looked up in screens.
        switch (item.getMenuID()) {
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case MENU_CHANGE_STUDIO:
                // The picker is pushed on top of the current stack without popping it first.
                addFragmentToStack(new LocationPickerFragment());
                break;
            case MENU_LOGIN:
                // No drawer work here; onActivityResult rebuilds the drawer with REQUEST_LOGIN.
                startActivityForResult(new Intent(this, AuthenticationActivity.class), REQUEST_LOGIN);
                break;
            case MENU_LOGOUT:
                MBAuth.logout();
                break;
            default:
                Bundle entry = screens.get(item.getMenuID());
                // Id 0 and any id missing from screens return false without closing the drawer.
                if (entry == null) {
                    return false;
                }
                // The stored Bundle, SCREEN_CLASS key included, serves as the new fragment's
                // arguments.
                Fragment screen = Fragment.instantiate(this, entry.getString(SCREEN_CLASS), entry);
                if (entry.getBoolean(SCREEN_IS_ROOT)) {
                    switchFragment(screen);
                } else {
                    // Other screens open over the root after a pop back to it, rather than on top
                    // of whatever is showing.
                    popFragmentStackToRoot();
                    addFragmentToStack(screen);
                }
        }
        // The drawer closes only for handled clicks. Returning true stops the list from toggling
        // the group.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * After an update found notifications turned off, asks once whether to turn them back on.
     */
    private void askToResetNotifications() {
        final SharedPreferences settings = getSharedPreferences(Application.APPLICATION_PREFS_NAME, MODE_PRIVATE);
        // The flag lives in the app's own preference file. It is cleared before the dialog shows,
        // so any answer, or leaving the dialog unanswered, ends the prompt.
        if (settings.getBoolean(Application.APPLICATION_RESET_NOTIFICATION_KEY, false)) {
            settings.edit().putBoolean(Application.APPLICATION_RESET_NOTIFICATION_KEY, false).apply();
            new DialogHelper(this).showAlertYesNoDialog(getString(R.string.dialog_reset_notification_title),
                    getString(R.string.dialog_reset_notification_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button writes the setting, to the default
                            // preferences. Any other answer leaves notifications off.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                PreferenceManager.getDefaultSharedPreferences(MainNavigationActivity.this).edit()
                                        .putBoolean(getString(R.string.preference_key_notification), true).apply();
                            }
                        }
                    });
        }
    }

    @Override
    public View getActionBarCustomView() {
        // Fragments get the inner frame, not the whole custom action bar view.
        return actionBarCustomExtra;
    }

    @Override
    public void setActionBarCustomView(View customView) {
        // The frame holds at most one view: the previous one is removed first, and null just
        // leaves it empty.
        actionBarCustomExtra.removeAllViews();
        if (customView != null) {
            actionBarCustomExtra.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setActionBarCustomView(int customViewResource) {
        // Zero means no view. The layout is inflated against the frame for its layout params but
        // not attached, because the overload above attaches it with match-parent params.
        setActionBarCustomView(customViewResource != 0
                ? getLayoutInflater().inflate(customViewResource, actionBarCustomExtra, false) : null);
    }

    @Override
    public void showActionBarCustomView() {
        // Only visibility changes; the view inside the frame is kept.
        actionBarCustomExtra.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideActionBarCustomView() {
        actionBarCustomExtra.setVisibility(View.GONE);
    }
}
