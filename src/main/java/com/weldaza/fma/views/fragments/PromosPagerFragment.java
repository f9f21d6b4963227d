/*
 * Pages through all promotions of one PromosGroup with a ViewPager and prev/next action-bar
 * buttons. The group comes from the arguments or saved state in onCreateView. Each onResume
 * requests the group's promos for the current gym, and onPause cancels a pending request. The
 * response installs a PromoFragmentAdapter that builds a PromoFragment for each promo. Page
 * changes and the response invalidate the options menu, so onCreateOptionsMenu rebuilds the
 * buttons to match the current page, and a missing group shows a data error that leads back to the
 * schedule.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.server.api.json.GetPromosRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

/**
 * This fragment displays all of the promotions using a pager
 */
public class PromosPagerFragment extends FMAFragment
{
   private static final String TAG = PromosPagerFragment.class.getSimpleName();

   /**
    * Argument key for the group to display; SAVED_PROMOS_GROUP holds the same group across
    * recreation.
    */
   public static final String ARG_PROMOS_GROUP = "PromosFragment.ARG_PROMOS_GROUP";
   public static final String SAVED_PROMOS_GROUP = "PromosFragment.SAVED_PROMOS_GROUP";

   private ViewPager mPager;
   private DialogHelper dialogHelper;
   /**
    * Non-null only while a request is in flight; both callbacks clear it, so onPause cancels only
    * a pending one.
    */
   private GetPromosRequest asyncGetPromoRequest;
   private PromosGroup promoGroup;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      dialogHelper = new DialogHelper(getActivity());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_promos_pager, container, false);
      mPager = (ViewPager) v.findViewById(R.id.pager);
      // Draws pages in reverse order, so the page being revealed stays under the page sliding out.
      mPager.setPageTransformer(true, new DepthPageTransformer());
      mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         // Each page change rebuilds the menu so the buttons' enabled state follows the new
         // position.
         @Override
         public void onPageSelected(int position) {
            // Refresh the prev/next buttons for the selected page
            getActivity().supportInvalidateOptionsMenu();
         }
      });

      // Retrieve the promo group from the arguments or saved instance state
      Bundle args = getArguments();
      // Saved state is read after the arguments, so a saved group replaces the one from the
      // arguments.
      if (args != null && args.containsKey(ARG_PROMOS_GROUP)) {
         promoGroup = (PromosGroup) args.getSerializable(ARG_PROMOS_GROUP);
      }
      if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PROMOS_GROUP)) {
         promoGroup = (PromosGroup) savedInstanceState.getSerializable(SAVED_PROMOS_GROUP);
      }

      // Without this, onCreateOptionsMenu is never called and no pager buttons appear.
      setHasOptionsMenu(true);
      return v;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);

      // Skip the pager buttons while the navigation menu is open
      if (getActivity() instanceof MainNavigationActivity
            && ((MainNavigationActivity) getActivity()).isMenuOpen()) {
         // While the navigation menu is open, the pager buttons are left out of the menu.
         return;
      }

      // Action bar back/next buttons
      PagerAdapter mPagerAdapter = mPager.getAdapter();
      // Titles are empty because the buttons show only the caret icons set below.
      MenuItem itemPrev = menu.add(Menu.NONE, R.id.action_prev, Menu.NONE, R.string.empty_message);
      MenuItem itemNext = menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.empty_message);
      itemPrev.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_caret_left)
            .colorRes(R.color.navigationBarText).actionBarSize());
      itemNext.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_caret_right)
            .colorRes(R.color.navigationBarText).actionBarSize());

      // Before the adapter is set, isLastItem is false and page 0 counts as first, so only next is
      // enabled; with 3 promos on page 2, next is disabled.
      boolean isLastItem = mPagerAdapter != null && mPager.getCurrentItem() == mPagerAdapter.getCount() - 1;
      boolean isFirstItem = mPager.getCurrentItem() == 0;

      // Disable/Enable the buttons if they can be clicked
      MenuItemCompat.setShowAsAction(itemPrev, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
      // Prev is disabled on the first page and next on the last, so the steps below stay within
      // the pages.
      MenuItemCompat.setShowAsAction(itemNext, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
      itemPrev.setEnabled(!isFirstItem);
      itemNext.setEnabled(!isLastItem);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle action bar item clicks here
      int id = item.getItemId();
      boolean handled = true;
      switch (id) {
         case R.id.action_next:
            // Moves one page; the page-change listener then refreshes the buttons.
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            break;
         case R.id.action_prev:
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            break;
         default:
            // Items other than the two pager buttons go to the superclass.
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Save the promo group
      super.onSaveInstanceState(outState);
      // Saving the group lets onCreateView restore it after recreation.
      outState.putSerializable(SAVED_PROMOS_GROUP, promoGroup);
   }

   @Override
   public void onResume() {
      super.onResume();
      CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
      String gymId = credentialsManager.getGymId();

      // The request is rebuilt on every resume, so the promos are fetched again each time the
      // fragment returns.
      if (promoGroup != null) {
         // Create a request to get all of the promos
         asyncGetPromoRequest = new GetPromosRequest(gymId, promoGroup.getId(), new Response.Listener<List<Promo>>() {
            @Override
            public void onResponse(List<Promo> response) {
               // The reference is cleared before handling, so a later onPause does not cancel a
               // finished request.
               asyncGetPromoRequest = null;
               onGetPromosRequestComplete(response);
            }
         }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               asyncGetPromoRequest = null;
               dialogHelper.showConnectionErrorDialog();
            }
         });
         asyncGetPromoRequest.execute();

      } else {
         // Show a 'data error' if the promo group was not retrieved
         ApplicationException appException = new ApplicationException(getString(R.string.server_data_error));
         // Confirming the data error leaves this screen for the schedule, but only inside
         // MainNavigationActivity; otherwise the dialog just closes.
         dialogHelper.showErrorDialog(appException, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (getActivity() instanceof MainNavigationActivity) {
                  MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();
                  mainActivity.switchToScheduleFragment();
               }
            }
         });
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      if (asyncGetPromoRequest != null) {
         // Only an unfinished request is cancelled; the next onResume replaces the reference
         // anyway.
         asyncGetPromoRequest.cancel();
      }
   }

   protected void onGetPromosRequestComplete(List<Promo> promos) {
      // Once promos are retrieved, the fragments can be added to the adapter
      mPager.setAdapter(new PromoFragmentAdapter(getChildFragmentManager(), promos));
      // Each response installs a new adapter on the child fragment manager, starts at the first
      // page and rebuilds the buttons.
      mPager.setCurrentItem(0);
      getActivity().supportInvalidateOptionsMenu();
   }

   /**
    * Hidden views use INVISIBLE, which keeps their layout space, unlike GONE.
    */
   protected void setVisibility(View view, boolean visible) {
      if (visible) {
         view.setVisibility(View.VISIBLE);
      }
      else {
         view.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Creates each page's PromoFragment from the promo list as the pager needs it.
    */
   private class PromoFragmentAdapter extends FragmentStatePagerAdapter {
      private List<Promo> promos;
      public PromoFragmentAdapter(FragmentManager fm, List<Promo> promos) {
         super(fm);
         this.promos = promos;
      }

      @Override
      public Fragment getItem(int position) {
         // Each position gets a new PromoFragment carrying the promo at that index.
         return PromoFragment.getFragment(promos.get(position));
      }

      @Override
      public int getCount() {
         return promos.size();
      }

      /**
       * Returning null keeps the adapter from saving page state, so pages are rebuilt from the
       * promos.
       */
      @Override
      public Parcelable saveState() {
         // Do not store state
         return null;
      }
   }

   /**
    * The page on the left slides away normally, while the page on the right stays in place, fading
    * and shrinking as it is uncovered.
    */
   public class DepthPageTransformer implements ViewPager.PageTransformer {
      private static final float MIN_SCALE = 0.75f;

      public void transformPage(View view, float position) {
         int pageWidth = view.getWidth();

         // Positions are in page widths relative to the centre: 0 is centred, -1 is one page left,
         // and 1 is one page right.
         if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

         } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            // Resets values a page may keep from an earlier pass through the right-hand branch.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

         } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE
                  + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // At position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875, with alpha 0.5 and
            // translation of minus half a width, which cancels the slide.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

         } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
         }
      }
   }
}
