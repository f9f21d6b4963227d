package com.weldaza.fma.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.fragments.PerkvilleInviteFragment;
import com.weldaza.fma.views.fragments.PerkvillePerksFragment;
import com.weldaza.fma.views.fragments.PerkvilleRedeemFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ProfileUpdateMyInfoFragment;

import java.util.ArrayList;

/**
 * Starts the app's screens and builds the fragments other screens push.
 */
public class NavigationActivityHelper {

    public static void startTutorialActivity(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the main screen in a new task, so it can be called with the application context; the
     * extras are handed on to it.
     */
    public static void startMainNavigationActivity(Context context, Bundle extras) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startAuthenticationActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), AuthenticationActivity.class), requestCode);
    }

    public static Fragment getLoginFragment() {
        return new LoginFragment();
    }

    public static Fragment getForgotPasswordFragment() {
        return new ForgotPasswordFragment();
    }

    public static Fragment getProfileUpdateMyInfoFragment() {
        return new ProfileUpdateMyInfoFragment();
    }

    public static Fragment getPerkvillePerksFragment(ArrayList<Perk> perks) {
        return withPerks(new PerkvillePerksFragment(), PerkvillePerksFragment.ARGS_PERKS, perks);
    }

    public static Fragment getPerkvilleInviteFragment(ArrayList<Perk> perks) {
        return withPerks(new PerkvilleInviteFragment(), PerkvilleInviteFragment.ARGS_PERKS, perks);
    }

    public static Fragment getPerkvilleRedeemPointsFragment(ArrayList<Perk> perks, PKVEntity entity) {
        Fragment fragment = withPerks(new PerkvilleRedeemFragment(), PerkvilleRedeemFragment.ARGS_PERKS, perks);
        fragment.getArguments().putSerializable(PerkvilleRedeemFragment.ARGS_PKV_ENTITY, entity);
        return fragment;
    }

    public static Fragment getPerkvilleVouchersFragment() {
        return new PerkvilleVouchersFragment();
    }

    private static Fragment withPerks(Fragment fragment, String key, ArrayList<Perk> perks) {
        Bundle args = new Bundle();
        args.putSerializable(key, perks);
        fragment.setArguments(args);
        return fragment;
    }
}
