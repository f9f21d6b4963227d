/*
 * Fetches the signed-in client's vouchers on each resume, using the studio's loyalty credentials,
 * and lists each voucher as a title line plus a detail line. The request is kept in a field so
 * that onPause can cancel it. Both callbacks clear that field when they run, so a finished request
 * is never cancelled.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.server.api.json.perkville.GetPKVVouchersRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in member's loyalty vouchers: the perk, the code to show at the studio, the day
 * it was made and its status. The list is fetched on every resume.
 */
public class PerkvilleVouchersFragment extends FMAListFragment {

    private GetPKVVouchersRequest vouchersRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // Without gym info or settings, the request is still sent, with an empty business ID and a
        // null username and password.
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        // Concatenating with the empty string turns the business ID into its text form.
        String businessID = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
        String username = settings != null ? settings.getPerkvilleUsername() : null;
        String password = settings != null ? settings.getPerkvillePassword() : null;

        vouchersRequest = new GetPKVVouchersRequest(businessID, credentialsManager.getClient().getEmail(), username, password,
                new Response.Listener<PKVGetVouchersResponse>() {
                    @Override
                    public void onResponse(PKVGetVouchersResponse response) {
                        vouchersRequest = null;
                        // A success with no vouchers and no errors changes nothing, so the
                        // previous list stays on screen. On failure, only the first error's
                        // message is shown.
                        if (response.isSuccess() && response.getVouchers() != null) {
                            setListAdapter(new VoucherAdapter(response.getVouchers()));
                        } else if (response.getErrors() != null && response.getErrors().size() > 0) {
                            getDialogHelper().showErrorDialog(new Throwable(response.getErrors().get(0).getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        vouchersRequest = null;
                        getDialogHelper().showErrorDialog(error);
                    }
                });
        vouchersRequest.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vouchersRequest != null) {
            vouchersRequest.cancel();
            vouchersRequest = null;
        }
    }

    private class VoucherAdapter extends ArrayAdapter<PKVVoucher> {

        VoucherAdapter(List<PKVVoucher> vouchers) {
            // text1 is the field the base adapter fills with each item's toString, and getView
            // overwrites it. The vouchers are copied, so the adapter's own add or remove calls
            // never touch the response's list.
            super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(vouchers));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or reuses the two-line row, so only the two texts need
            // setting here.
            View row = super.getView(position, convertView, parent);
            PKVVoucher voucher = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(voucher.getPerkTitle());
            ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.pkv_voucher_detail,
                    voucher.getCode(), voucher.getCreated(), voucher.getStatus()));
            return row;
        }
    }
}
