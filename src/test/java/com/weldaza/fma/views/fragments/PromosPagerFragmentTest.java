/*
 * Robolectric tests of a studio's promotion pager, opened from the drawer item "Offers" on gym1
 * without logging in. open() waits until the pager screen is shown and resumed, and pager() waits
 * until the promotions have given the ViewPager an adapter. page() then gets a page's
 * PromoFragment from that adapter. The tests cover paging through the menu, opening a promotion's
 * link in the in-app browser, tapping a promotion that has no link, and a failed load that is
 * caused by removing the promotions from the studio data.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.Screens;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromosPagerFragmentTest {

    /**
     * Set by setUp; top() reads the fragment shown on it.
     */
    private MainNavigationActivity main;

    /** Loads gym1 through the splash and opens its main screen. */
    @Before
    public void setUp() {
        Screens.startServer();
        main = Screens.openStudio("gym1");
    }

    /** Opens the studio's promotion group from the drawer. */
    private PromosPagerFragment open() {
        assertTrue(Screens.tapMenu(main, "Offers"));
        // The screen must also be resumed, because the tests go on to read its views.
        Screens.waitFor(() -> top() instanceof PromosPagerFragment && top().isResumed());
        PromosPagerFragment promos = (PromosPagerFragment) top();
        return promos;
    }

    /** The promotions' pager, once they have arrived. */
    private static ViewPager pager(PromosPagerFragment promos) {
        ViewPager pager = (ViewPager) promos.getView().findViewById(R.id.pager);
        // The adapter is set only once the promotions have loaded, so reading it earlier would
        // give null.
        Screens.waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    private static PromoFragment page(ViewPager pager, int position) {
        return (PromoFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private Fragment top() {
        return Screens.shown(main);
    }

    @Test
    public void aGroupShowsItsPromotionsAndALinkOpensInTheBrowser() {
        ViewPager pager = pager(open());
        // The group has three promotions.
        assertEquals(3, pager.getAdapter().getCount());
        PromoFragment first = page(pager, 0);
        // Volley's image loader hands images on 100 ms after they arrive.
        Screens.waitFor(() -> {
            // Each poll moves the main looper's clock forward 100 ms, so the delayed image
            // delivery can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The loading indicator being GONE marks that the image is in place.
            return first.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        assertTrue(Screens.texts(main).contains("Spring offer: your first month at half price"));

        // The next and previous menu actions move the pager by one page each.
        shadowOf(main).clickMenuItem(R.id.action_next);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(main).clickMenuItem(R.id.action_prev);
        assertEquals(0, pager.getCurrentItem());

        first.getView().findViewById(R.id.promo_image).performClick();
        Screens.waitFor(() -> top() instanceof BrowserFragment);
        // The browser's WebView must have loaded the promotion's link.
        assertEquals("http://localhost:8089/pages/spring.html",
                shadowOf(((BrowserFragment) top()).getWebView()).getLastLoadedUrl());
        assertFalse("the promotions stop under the browser", first.isResumed());
    }

    @Test
    public void aPromotionWithoutALinkOpensNothing() {
        PromosPagerFragment promos = open();

        // Page 1 has no link. Idling the main looper lets any navigation the tap queued run before
        // the check.
        page(pager(promos), 1).getView().findViewById(R.id.promo_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(promos, top());
    }

    @Test
    public void aFailedLoadShowsTheConnectionError() {
        // Without promo_groups in the studio info the load fails, and the screen shows the network
        // error text.
        Store.get().studios.get(0).info.remove("promo_groups");

        open();

        Screens.waitFor(() -> Screens.texts(main).contains(main.getString(R.string.network_operation_error)));
    }
}
