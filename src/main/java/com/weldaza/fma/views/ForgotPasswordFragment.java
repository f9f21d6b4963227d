/*
 * Lets the user request a new password by email. The button handler checks that the entered
 * address isn't blank, then starts an AsyncSendNewPasswordRequest and shows a modal progress
 * dialog. The request is kept in asyncSendNewPasswordRequest while it runs: both callbacks clear
 * it and hide the dialog, and onPause cancels any request still pending. A successful response
 * shows a success dialog whose button pops this fragment off the host FMAActivity's stack; a
 * failed response or network error shows an error dialog instead.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.api.xml.AsyncSendNewPasswordRequest;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.fragments.FMAFragment;

public class ForgotPasswordFragment extends FMAFragment {

    /**
     * Created in onCreate from the host activity, before onCreateView and onPause use it.
     */
    private DialogHelper dialogHelper;
    private Button retrievePassword;
    private EditText emailText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        retrievePassword = (Button) v.findViewById(R.id.next);

        emailText = (EditText) v.findViewById(R.id.user_email);

        FMAButtonHelper.setButtonBackgroundColor(retrievePassword,
                ContextCompat.getColor(getContext(), R.color.successAction));
        // Hint color is the field's default text color at 70% alpha, so hints read as a dimmer
        // version of typed text.
        emailText.setHintTextColor(ColorHelper.adjustAlpha(emailText.getTextColors()
                .getDefaultColor(), 0.7f));

        createButtonsListener();

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancelling a running request on pause keeps its callbacks from driving dialogs after the
        // fragment leaves the screen; the field is null once a callback has run, so a finished
        // request is not cancelled again.
        if (asyncSendNewPasswordRequest != null) {
            asyncSendNewPasswordRequest.cancel();
        }

        dialogHelper.hideModalProgressDialog();
    }

    private void createButtonsListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == retrievePassword) {
                    onRetrievePasswordButtonClick();
                }
            }
        };

        retrievePassword.setOnClickListener(listener);
    }

    protected void onRetrievePasswordButtonClick() {
        String emailAddress = emailText.getText().toString();

        // Only blank input is rejected here, as isValidEmailAddress checks nothing beyond that.
        if (!isValidEmailAddress(emailAddress)) {
            dialogHelper.showErrorDialog(
                    new ApplicationException(getString(R.string.forgot_password_invalid_email)));
        } else {
            asyncSendNewPassword(emailAddress);
        }
    }

    protected void asyncSendNewPassword(String email) {

        asyncSendNewPasswordRequest =
                new AsyncSendNewPasswordRequest(email, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared so a later onPause does not try to cancel a request that has
                        // already failed.
                        asyncSendNewPasswordRequest = null;
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showConnectionErrorDialog();
                    }
                }, new Response.Listener<BaseMindBodyResponse>() {
                    @Override
                    public void onResponse(BaseMindBodyResponse response) {
                        onSendNewPasswordComplete(response);
                    }
                });

        asyncSendNewPasswordRequest.execute();

        // The progress dialog is hidden again by either callback or by onPause, whichever comes
        // first.
        dialogHelper.showModalProgressDialog();
    }

    protected void onSendNewPasswordComplete(BaseMindBodyResponse response) {

        asyncSendNewPasswordRequest = null;
        dialogHelper.hideModalProgressDialog();

        // Both outcomes end in a dialog; only the success one navigates back.
        if (response.isSuccess()) {
            String message = getString(R.string.forgot_password_success);
            dialogHelper.showSuccessDialog(message,
                    new DialogInterface.OnClickListener() {
                        // Assumes the hosting activity is an FMAActivity; the cast fails for any
                        // other host.
                        public void onClick(DialogInterface dialog, int which) {
                            ((FMAActivity) getActivity()).popFragmentStack();
                        }
                    });
        } else {
            dialogHelper
                    .showErrorDialog(new ApplicationException(getString(R.string.forgot_password_failed)));
        }
    }

    private static boolean isEmpty(String string) {
        return string == null || "".equals(string.trim());
    }

    /**
     * Any text that is not empty after trimming counts as valid: "   " is rejected while "abc"
     * passes.
     */
    private static boolean isValidEmailAddress(String emailAddress) {
        return !isEmpty(emailAddress);
    }

    private AsyncSendNewPasswordRequest asyncSendNewPasswordRequest;
}
