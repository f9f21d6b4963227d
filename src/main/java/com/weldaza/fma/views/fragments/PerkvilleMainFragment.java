/*
 * Shows the client's rewards balance and how far it is from the next redeemable perk, with buttons
 * into the perks, invite, vouchers and redeem screens. onResume hides the main view behind a
 * loading view and starts a chain of requests. fetchPerks loads the perk list, drops those
 * PerkFilters.filterValues rejects and picks nextPerk from the REDEEM perks. Its response listener
 * then calls fetchUserBalance, even when the perks response was not a success. An active balance
 * entity leads to showMainScreen, which fills the texts and animates the progress bar; an inactive
 * one or a failed balance response switches to PerkvilleSubscribeFragment. onPause cancels both
 * requests.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetBalanceResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.GetPKVBalanceRequest;
import com.weldaza.fma.server.api.json.perkville.GetPerksRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvilleMainFragment extends FMAFragment {
    /**
     * Perk list left after filtering and handed to the perks, invite and redeem screens. It keeps
     * its previous value, null on the first load, when a perks response is not a success.
     */
    private ArrayList<Perk> perks;
    /**
     * First REDEEM perk after sorting with the POINT_ASC comparator, or null when none remain;
     * showMainScreen measures progress against it.
     */
    private Perk nextPerk;
    /**
     * Entity from the last successful balance response; showMainScreen and the redeem screen read
     * it.
     */
    private PKVEntity pkvUserEntity;

    private ViewGroup loadingScreen;
    private ViewGroup mainScreen;

    private ProgressBar perksProgress;
    private TextView perkProgressPoints;
    private TextView perkPoints;

    private TextView userName;
    private TextView email;
    private TextView nextAvailablePerk;
    private IconTextView awesomeIcon;
    private ImageView pkvArrow;

    private Button buttonRedeem;

    private DialogHelper dialogHelper;
    /**
     * Requests in flight. Each fetch method cancels the previous one before replacing it, and
     * onPause cancels and clears both.
     */
    private GetPKVBalanceRequest getPKVBalanceRequest;
    private GetPerksRequest getPerksRequest;

    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = (credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null);
        // Same settings lookup as the invite screen: missing gym info or settings leave the
        // username and password null, while the business ID is never null.
        perkvilleBusinessID = (settings != null ? settings.getPerkvilleBusinessID() + "" : "");
        perkvilleUsername = (settings != null ? settings.getPerkvilleUsername() : null);
        perkvillePassword = (settings != null ? settings.getPerkvillePassword() : null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_main, container, false);

        loadingScreen = (ViewGroup) v.findViewById(R.id.perkville_loading);
        mainScreen = (ViewGroup) v.findViewById(R.id.perkville_main);
        perksProgress = (ProgressBar) v.findViewById(R.id.pkv_progress);
        perkProgressPoints = (TextView) v.findViewById(R.id.pkv_progress_points);
        perkPoints = (TextView) v.findViewById(R.id.pkv_points);
        userName = (TextView) v.findViewById(R.id.pkv_name);
        email = (TextView) v.findViewById(R.id.pkv_email);
        nextAvailablePerk = (TextView) v.findViewById(R.id.pkv_available_perk);
        pkvArrow = (ImageView) v.findViewById(R.id.pkv_arrow);
        awesomeIcon = (IconTextView) v.findViewById(R.id.pkv_success);

        int successColor = getResources().getColor(R.color.successAction);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton((Button) v);
            }
        };

        Button earning = (Button) v.findViewById(R.id.earning);
        FMAButtonHelper.setButtonBackgroundColor(earning, successColor);
        earning.setOnClickListener(buttonClickListener);

        Button referAFriend = (Button) v.findViewById(R.id.refer_friends);
        FMAButtonHelper.setButtonBackgroundColor(referAFriend, successColor);
        referAFriend.setOnClickListener(buttonClickListener);


        Button vouchers = (Button) v.findViewById(R.id.vouchers);
        FMAButtonHelper.setButtonBackgroundColor(vouchers, successColor);
        vouchers.setOnClickListener(buttonClickListener);


        buttonRedeem = (Button) v.findViewById(R.id.redeem);
        FMAButtonHelper.setButtonBackgroundColor(buttonRedeem, successColor);
        buttonRedeem.setOnClickListener(buttonClickListener);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both requests are cancelled and cleared here; onResume starts a fresh load.
        if (getPKVBalanceRequest != null) {
            getPKVBalanceRequest.cancel();
            getPKVBalanceRequest = null;
        }

        if(getPerksRequest != null) {
            getPerksRequest.cancel();
            getPerksRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume shows the loading view again and reloads perks and balance from scratch, so
        // returning from a child screen refreshes the numbers.
        mainScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.VISIBLE);

        fetchPerks();
    }

    private void fetchUserBalance() {
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        String email = credentialsManager.getClient().getEmail();
        if (getPKVBalanceRequest != null) {
            getPKVBalanceRequest.cancel();
        }

        getPKVBalanceRequest = new GetPKVBalanceRequest(perkvilleBusinessID, email, perkvilleUsername, perkvillePassword, new Response.Listener<GetBalanceResponse>() {
            @Override
            public void onResponse(GetBalanceResponse response) {
                // Cleared first, so onPause has nothing left to cancel once this response has
                // arrived.
                getPKVBalanceRequest = null;

                boolean isSuccess = false;
                if(response.isSuccess()) {
                    pkvUserEntity = response.getEntity();
                    // A successful response is not enough: the entity must also be active before
                    // the main screen is shown.
                    if(pkvUserEntity.isActive()) {
                        isSuccess = true;
                        showMainScreen();
                    }
                }

                // Covers both a failed response and an inactive entity; the cast requires the host
                // to be a MainNavigationActivity.
                if(!isSuccess) {
                    MainNavigationActivity activity = (MainNavigationActivity)getActivity();
                    activity.switchFragment(PerkvilleSubscribeFragment.class.getName());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport error only a dialog is shown, and the loading view stays up.
                dialogHelper.showErrorDialog(error);
            }
        });
        getPKVBalanceRequest.execute();
    }

    private void fetchPerks() {
        if(getPerksRequest != null) {
            getPerksRequest.cancel();
        }
        getPerksRequest = new GetPerksRequest(perkvilleBusinessID, perkvilleUsername, perkvillePassword, new Response.Listener<PKVGetPerksResponse>() {
            @Override
            public void onResponse(PKVGetPerksResponse response) {
                if(response.isSuccess() && response.getPerks() != null) {
                    // Copied into a new list, so entries can be removed without altering the
                    // response's own list.
                    perks = new ArrayList(response.getPerks());
                    // Drop filtered perks and collect the redeemable ones
                    List<Perk> redeem = new ArrayList();
                    for(Iterator<Perk> iter = perks.iterator(); iter.hasNext(); ) {
                        Perk perk = iter.next();
                        // Removal goes through the iterator; removing from perks directly inside
                        // this loop would throw ConcurrentModificationException.
                        if(PerkFilters.filterValues(perk)) {
                            iter.remove();
                        } else {
                            if(PerkFilters.filterByType(perk, "REDEEM")) {
                                redeem.add(perk);
                            }
                        }
                    }
                    // After sorting with the POINT_ASC comparator, the first entry becomes
                    // nextPerk; an empty redeem list clears it.
                    Collections.sort(redeem, PerkSortOrder.POINT_ASC.getComparator());
                    if(redeem.size() > 0) {
                        nextPerk = redeem.get(0);
                    } else {
                        nextPerk = null;
                    }
                }
                // Runs after any perks response, successful or not; only the error listener below
                // stops the chain before the balance is fetched.
                fetchUserBalance();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogHelper.showErrorDialog(error);
            }
        });

        getPerksRequest.execute();
    }

    private void handleButton(Button b) {
        MainNavigationActivity activity = (MainNavigationActivity)getActivity();
        switch (b.getId()) {
            case R.id.earning:
                // The earning and refer-a-friend screens receive the filtered perks list; the
                // redeem screen also receives the balance entity.
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvillePerksFragment(perks));
                break;
            case R.id.refer_friends:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleInviteFragment(perks));
                break;
            case R.id.vouchers:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleVouchersFragment());
                break;
            case R.id.redeem:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleRedeemPointsFragment(perks, pkvUserEntity));
                break;
        }
    }


    /**
     * Sets the bar value and uses the same number as the points label's LinearLayout weight, e.g.
     * progress 60 gives weight 60.
     */
    private void setPerkProgress(int progress) {
        perksProgress.setProgress(progress);
        int weight = progress;
        // Below 20 the weight drops to 0, e.g. progress 15 leaves the label at weight 0 instead of
        // 15.
        if(progress < 20) {
            weight = 0;
        }
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) perkProgressPoints.getLayoutParams();
        p.weight = weight;
        // Changing the weight in the existing LayoutParams does not re-measure the label by
        // itself, so a layout pass is requested.
        perkProgressPoints.requestLayout();
    }

    final Handler mHandler = new Handler();
    /**
     * Custom Animation that calls setPerkProgress on every frame instead of transforming the view;
     * it runs on perksProgress to get those frame callbacks.
     */
    private void animatePerkProgress(int progress) {
        Animation progressAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime runs from 0 to 1 through the DecelerateInterpolator, so with a
                // target of 80 a frame at 0.5 sets 40 and the last frame sets 80.
                setPerkProgress((int) (progress*interpolatedTime));
            }
        };
        // fillAfter keeps the final state; the whole animation lasts 1500 ms.
        progressAnimation.setFillAfter(true);
        progressAnimation.setInterpolator(new DecelerateInterpolator());
        progressAnimation.setDuration(1500);
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The check icon appears only when the target is exactly 100, which showMainScreen
                // passes when the balance already covers the next perk.
                if(progress == 100) {
                    awesomeIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        perksProgress.startAnimation(progressAnimation);
    }

    /**
     * Called from the balance response once pkvUserEntity is set. It swaps the loading view for
     * the main one and hides the check icon until an animation to 100 shows it again.
     */
    protected void showMainScreen() {
        mainScreen.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);
        awesomeIcon.setVisibility(View.GONE);

        int nextPerkPoints = 0;
        if(nextPerk != null) {
            nextPerkPoints = nextPerk.getPoints();
        }
        int balance = pkvUserEntity.getBalance();

        // Worked case: a next perk of 120 points and a balance of 30 give missingPoints 90 and
        // percentaje 25, so the bar animates to 25 and the text names 90 points until that perk.
        int missingPoints = nextPerkPoints - balance;
        float percentaje = (((float) balance) / ((float) nextPerkPoints)) * 100;

        perkPoints.setText(String.valueOf(balance));
        userName.setText(String.format("%1$s %2$s", pkvUserEntity.getFirstName(), pkvUserEntity.getLastName()));
        email.setText(pkvUserEntity.getEmail());
        perkProgressPoints.setText(getString(R.string.pkv_perks_pts, String.valueOf(balance)));

        // Three branches: no redeemable perk (bar at 0, no arrow or redeem button); balance
        // already enough, with zero or negative missing points (bar to 100 and redeem button
        // shown); or still short (arrow shown and bar to the truncated percentage).
        if(nextPerk == null) {
            setPerkProgress(0);
            pkvArrow.setVisibility(View.GONE);
            nextAvailablePerk.setText(R.string.pkv_no_perks_available);
            buttonRedeem.setVisibility(View.GONE);
        } else if(missingPoints <= 0) {
            nextAvailablePerk.setText(getString(R.string.pkv_enough_to_redeem));
            pkvArrow.setVisibility(View.GONE);
            buttonRedeem.setVisibility(View.VISIBLE);
            animatePerkProgress(100);
        } else {
            nextAvailablePerk.setText(getString(R.string.pkv_perks_pts_until, String.valueOf(missingPoints), nextPerk.getTitle()));
            pkvArrow.setVisibility(View.VISIBLE);
            buttonRedeem.setVisibility(View.GONE);
            animatePerkProgress((int) percentaje);
        }
    }
}
