/*
 * Offers a one-button screen that signs the current client up with Perkville using their stored
 * email and name. The Perkville business ID and login are read from the gym settings once in
 * onCreate and kept in fields; the email shown on screen is refreshed in each onResume. Pressing
 * the send button goes through handleButton to subscribeEmail. That method sends
 * PerkvilleAddClientRequest, then shows either a success dialog that switches to
 * PerkvilleMainFragment or an error dialog.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.server.api.json.perkville.PerkvilleAddClientRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class PerkvilleSubscribeFragment extends FMAFragment {

    private DialogHelper dialogHelper;

    /**
     * Filled once in onCreate; empty string when there are no gym settings, while username and
     * password then stay null.
     */
    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    /**
     * Set in onCreateView, which runs before onResume fills it with the client's email.
     */
    private TextView email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // Concatenating with the empty string turns the stored ID into its String form whatever
        // its type.
        perkvilleBusinessID = (settings != null) ? "" + settings.getPerkvilleBusinessID() : "";
        perkvilleUsername = (settings != null) ? settings.getPerkvilleUsername() : null;
        perkvillePassword = (settings != null) ? settings.getPerkvillePassword() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);

        email = (TextView) v.findViewById(R.id.email);

        int colorButton = ContextCompat.getColor(getContext(), R.color.successAction);
        // One listener serves the screen's buttons; handleButton picks the action by view ID.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton((Button) v);
            }
        };

        Button sendEmail = (Button) v.findViewById(R.id.send_email);

        FMAButtonHelper.setButtonBackgroundColor(sendEmail, colorButton);

        sendEmail.setOnClickListener(buttonClickListener);

        // A 16dp envelope icon drawn to the left of the email text.
        IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .color(0xFF333333).sizeDp(16);
        email.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the email on each resume picks up a client change made while this screen was
        // hidden.
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        email.setText(credentialsManager.getClient().getEmail());
    }

    private void subscribeEmail() {
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        String email = credentialsManager.getClient().getEmail();
        String firstName = credentialsManager.getClient().getFirstName();
        String lastName = credentialsManager.getClient().getLastName();
        // Only the location ID is sent here, whereas the redeem request joins site and location
        // IDs.
        String locationID = credentialsManager.getGymCredentials().getLocationid();

        PerkvilleAddClientRequest perkvilleAddClientRequest = new PerkvilleAddClientRequest(
                email, firstName, lastName, locationID,
                perkvilleBusinessID, perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVAddClientResponse>() {
                    @Override
                    public void onResponse(PKVAddClientResponse response) {
                        // An answer that arrives after the user left the screen is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            String success = getString(R.string.pkv_subscription_success);
                            dialogHelper.showSuccessDialog(success,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                                            // The home replaced itself with this screen as the root,
                                            // so it comes back to show the new member.
                                            activity.switchFragment(PerkvilleMainFragment.class.getName());
                                        }
                                    });
                        } else if (response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0) {
                            PKVErrorCode error = response.getErrors().get(0);
                            dialogHelper.showErrorDialog(new Throwable(error.getMessage()));
                        } else {
                            // Covers any other response, including a failure without errors, with
                            // a generic message.
                            dialogHelper.showErrorDialog(new Throwable(getString(R.string.pkv_subscription_failed)));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Once the fragment is detached, no error dialog is shown.
                if (!isAdded()) {
                    return;
                }
                dialogHelper.showErrorDialog(error);
            }
        });

        perkvilleAddClientRequest.execute();
    }

    /**
     * Dispatches on the clicked view's ID; send_email is the only handled ID, and other IDs do
     * nothing.
     */
    private void handleButton(Button b) {
        switch (b.getId()) {
            case R.id.send_email:
                subscribeEmail();
                break;
        }
    }
}
