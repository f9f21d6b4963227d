/*
 * Lets the user pick one redeemable perk from a list and trade points for a voucher. The perks and
 * the user's entity arrive in the fragment arguments; only REDEEM perks are listed, sorted with
 * POINT_ASC. The redeem button stays disabled until a list click leaves a checked row; pressing it
 * opens a confirmation dialog, and only its positive button sends PerkvilleRedeemPointsRequest. A
 * modal progress dialog covers the request. The answer either shows a success dialog that leads to
 * the vouchers screen, or an error dialog built from the first returned error.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.PerkvilleRedeemPointsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.VoucherConfirmationFragmentDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerkvilleRedeemFragment extends FMAListFragment {

    /**
     * Holds the same string as PerkvillePerksFragment.ARGS_PERKS, so both fragments read perks
     * from the same bundle key.
     */
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";
    /**
     * Key for the user's PKVEntity; the list is only filled when both this key and ARGS_PERKS are
     * present.
     */
    public static final String ARGS_PKV_ENTITY = "PerkvillePerksFragment.ARGS_PKV_ENTITY";

    private DialogHelper dialogHelper;

    /**
     * Passed to the confirmation dialog; stays null if the arguments lack either key.
     */
    private PKVEntity userEntity;

    /**
     * Enabled only while the list has a checked row; see onListItemClick.
     */
    private Button redeemPoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);

        // Setup data
        Bundle args = getArguments();
        // Both keys must be present; with either missing, no adapter is set and userEntity stays
        // null.
        if (args != null && args.containsKey(ARGS_PERKS) && args.containsKey(ARGS_PKV_ENTITY)) {
            List<Perk> arg = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            processPerks(arg);

            userEntity = (PKVEntity) args.getSerializable(ARGS_PKV_ENTITY);
        }

        int successColor = ContextCompat.getColor(getContext(), R.color.successAction);
        redeemPoints = (Button) v.findViewById(R.id.pkv_redeem_points);
        FMAButtonHelper.setButtonBackgroundColor(redeemPoints, successColor);
        redeemPoints.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // getCheckedItemPosition reports INVALID_POSITION unless the list's choice mode
                // records a check. The button is only enabled after onListItemClick has seen a
                // valid checked row.
                Perk p = (Perk) getListView().getItemAtPosition(getListView().getCheckedItemPosition());
                displayConfirmationDialog(p);
            }
        });
        redeemPoints.setEnabled(false); // Disable button initially because nothing selected

        return v;
    }

    /**
     * Unlike the perks screen, the incoming list is only read here, not sorted or pruned. A null
     * list leaves the current adapter untouched.
     */
    private void processPerks(List<Perk> perks) {
        if (perks != null) {
            List<Perk> redeemPoints = new ArrayList<>();

            for (Perk perk : perks) {
                if (PerkFilters.filterByType(perk, "REDEEM")) {
                    redeemPoints.add(perk);
                }
            }

            // Reorder Redeem to ascending order
            Collections.sort(redeemPoints, PerkSortOrder.POINT_ASC.getComparator());

            PerksArrayAdapter adapter = new PerksArrayAdapter(getActivity(), null);
            adapter.addAllItems(redeemPoints);
            setListAdapter(adapter);
        }
    }

    /**
     * Shares its name with the button field, which Java allows because methods and fields are
     * looked up separately. Shows a blocking progress dialog, builds the request from the
     * signed-in client, the gym credentials and the Perkville settings, and sends it. Both
     * callbacks hide the progress dialog before showing their own.
     */
    private void redeemPoints(final Perk selectedPerk) {
        dialogHelper.showModalProgressDialog();

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        String email = credentialsManager.getClient().getEmail();
        // Joins site ID and location ID with no separator, e.g. site "12" and location "3" give
        // "123".
        String locationID = String.format("%1$s%2$s",
                credentialsManager.getGymCredentials().getSiteid(),
                credentialsManager.getGymCredentials().getLocationid());
        // String.valueOf turns the perk's ID into the text form the request takes, whatever type
        // getId returns.
        String perkID = String.valueOf(selectedPerk.getId());

        String businessID = "";
        // With settings missing the business ID stays empty; otherwise concatenating with the
        // empty string gives the stored ID's String form.
        businessID = (settings != null) ? businessID + settings.getPerkvilleBusinessID() : businessID;
        String perkvilleUsername = (settings != null) ? settings.getPerkvilleUsername() : null;
        String perkvillePassword = (settings != null) ? settings.getPerkvillePassword() : null;

        PerkvilleRedeemPointsRequest perkvilleRedeemPointsRequest = new PerkvilleRedeemPointsRequest(
                email, perkID, locationID,
                businessID, perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVRedeemPointsResponse>() {
                    @Override public void onResponse(PKVRedeemPointsResponse response) {
                        dialogHelper.hideModalProgressDialog();

                        if (response.isSuccess()) {
                            String success = getString(R.string.pkv_voucher_created);
                            dialogHelper.showSuccessDialog(success,
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                                            // Pops the fragment stack, then adds the vouchers
                                            // fragment, so the user lands on the vouchers list
                                            // once the success dialog is dismissed.
                                            activity.popFragmentStack();
                                            activity.addFragmentToStack(
                                                    NavigationActivityHelper.getPerkvilleVouchersFragment());
                                        }
                                    });
                        } else {
                            // Only the first error is used; its server message is replaced by a
                            // local text when its code type is PKVNotEnoughPointsError.
                            PKVErrorCode error = response.getErrors().get(0);
                            String message = error.getMessage();
                            if (error.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError) {
                                message = getString(R.string.pkv_voucher_message_not_enough);
                            }
                            // The message text is wrapped in a Throwable because this
                            // showErrorDialog overload takes a title and a Throwable.
                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), new Throwable(message));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(error);
                    }
                });
        perkvilleRedeemPointsRequest.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        int checkedPosition = l.getCheckedItemPosition();
        // Re-evaluated on each click, so a click that leaves no row checked disables the button
        // again.
        redeemPoints.setEnabled(checkedPosition != ListView.INVALID_POSITION);
    }

    private void displayConfirmationDialog(final Perk selectedPerk) {
        // The dialog receives the title resource, the user entity and the chosen perk, plus a
        // listener for its buttons.
        DialogFragment dialog = VoucherConfirmationFragmentDialog.newInstance(
                R.string.pkv_redeem_points, userEntity, selectedPerk,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the redemption; any other button does
                        // nothing here.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                redeemPoints(selectedPerk);
                                break;
                        }
                    }
                });
        DialogHelper.showFragmentDialog(getActivity(), dialog);
    }
}
