/*
 * Lets the signed-in client invite a friend by email to the gym's rewards program. onCreate reads
 * the rewards account settings from the credentials manager and picks the refer-a-friend perk out
 * of the perks passed under ARGS_PERKS. onCreateView builds the form and shows how many points
 * that perk earns, or a default text when there is none. The send button stays disabled until the
 * email field has text. A tap runs sendInvite, which posts the client's email, the friend's email
 * and a location ID, then shows a success dialog that closes the screen or an error dialog.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVGenericResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.PerkvilleInviteRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Locale;

public class PerkvilleInviteFragment extends FMAFragment {
    /**
     * Bundle key under which callers pass an ArrayList of Perk; onCreate reads it back with
     * getSerializable.
     */
    public static final String ARGS_PERKS = "PerkvilleInviteFragment.ARGS_PERKS";

    private EditText email;
    private Button buttonSendEmail;
    private DialogHelper dialogHelper;

    /**
     * First perk in the ARGS_PERKS list accepted by PerkFilters.filterByTitleReferAFriend. It is
     * null when the key is missing, the list is null or no perk matches, and onCreateView picks
     * its points text from this.
     */
    private Perk referFriendPerk;

    /**
     * Rewards account values copied once in onCreate and sent with every invite; without gym info
     * or settings, the username and password stay null.
     */
    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = (credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null);
        // Appending an empty string turns whatever getPerkvilleBusinessID returns into a String,
        // so this field is never null.
        perkvilleBusinessID = (settings != null ? settings.getPerkvilleBusinessID() + "" : "");
        perkvilleUsername = (settings != null ? settings.getPerkvilleUsername() : null);
        perkvillePassword = (settings != null ? settings.getPerkvillePassword() : null);

        Bundle args = getArguments();
        referFriendPerk = null;
        if(args != null && args.containsKey(ARGS_PERKS)) {
            // Unchecked cast; the loop stops at the first match, so any later matching perk is
            // ignored.
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            if (perks != null) {
                for (Perk perk : perks) {
                    if (PerkFilters.filterByTitleReferAFriend(perk)) {
                        referFriendPerk = perk;
                        break;
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_invite, container, false);

        email = (EditText) v.findViewById(R.id.invite_email);
        TextView pointsToEarn = (TextView) v.findViewById(R.id.pkv_points_to_earn);

        int successColor = ContextCompat.getColor(getContext(), R.color.successAction);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton((Button) v);
            }
        };

        buttonSendEmail = (Button) v.findViewById(R.id.send_email);
        FMAButtonHelper.setButtonBackgroundColor(buttonSendEmail, successColor);
        buttonSendEmail.setOnClickListener(buttonClickListener);
        // Starts disabled because the field begins empty; the TextWatcher below enables it once
        // text is typed.
        buttonSendEmail.setEnabled(false);

        // Envelope icon drawn at 16dp in the email field's default text color and placed at the
        // start of the field.
        IconDrawable awesomeIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                    .color(email.getTextColors().getDefaultColor())
                    .sizeDp(16);
        email.setCompoundDrawablesWithIntrinsicBounds(awesomeIcon, null, null, null);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables sending, even a single character; the address is not
                // otherwise checked here.
                buttonSendEmail.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Gym selectedGym = getFMAApplication().getSelectedGym();
        String locationName = selectedGym.getName();
        // With a refer-a-friend perk worth 50 points, the message gets "50" and the gym name;
        // otherwise it gets only the name.
        if(referFriendPerk != null) {
            pointsToEarn.setText(getString(R.string.pkv_invite_you_earn, String.valueOf(referFriendPerk.getPoints()), locationName));
        } else {
            pointsToEarn.setText(getString(R.string.pkv_invite_you_earn_default, locationName));
        }

        return v;
    }

    private void sendInvite() {
        InputMethodManager inputMethodManager =
                (InputMethodManager)getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened by the email field before the request goes out.
        inputMethodManager.hideSoftInputFromWindow(email.getWindowToken(), 0);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // This local email is the signed-in client's own address. The friend's address comes from
        // the field, reached through this.email because the local name shadows it.
        String email = credentialsManager.getClient().getEmail();

        String friendEmail = this.email.getText().toString();
        // Site ID and location ID are joined with no separator, e.g. site 12 and location 3 give
        // "123". Locale.US keeps the formatting independent of the device locale.
        String locationID = String.format(Locale.US, "%1$s%2$s", credentialsManager.getGymCredentials().getSiteid(), credentialsManager.getGymCredentials().getLocationid());

        PerkvilleInviteRequest perkvilleInviteRequest = new PerkvilleInviteRequest(email, friendEmail, locationID, perkvilleBusinessID,
                perkvilleUsername, perkvillePassword, new Response.Listener<PKVGenericResponse>() {
            @Override
            public void onResponse(PKVGenericResponse response) {
                // An answer that arrives after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                // Three outcomes: success, a failure carrying at least one error code, or anything
                // else, which falls back to the generic failed-invite text.
                if (response.isSuccess()) {
                    dialogHelper.showSuccessDialog(getString(R.string.pkv_invite_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing the dialog button pops this screen off the stack; the cast
                            // requires the host to be a MainNavigationActivity.
                            MainNavigationActivity activity = (MainNavigationActivity)getActivity();
                            activity.popFragmentStack();
                        }
                    });
                } else if(response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0) {
                    // Only the first error's message is shown, wrapped in a Throwable because
                    // showErrorDialog takes one.
                    PKVErrorCode error = response.getErrors().get(0);
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), new Throwable(error.getMessage()));
                } else {
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), new Throwable(getString(R.string.pkv_invite_failed)));
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same detached-fragment guard for transport errors, which go through the
                        // VolleyError overload of showErrorDialog.
                        if (!isAdded()) {
                            return;
                        }
                        dialogHelper.showErrorDialog(error);
                    }
                });
        perkvilleInviteRequest.execute();
    }

    /**
     * Dispatches by view ID; send_email is the only handled case, and other IDs do nothing.
     */
    private void handleButton(Button b) {
        switch (b.getId()) {
            case R.id.send_email:
                sendInvite();
                break;
        }
    }
}
