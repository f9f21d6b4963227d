/*
 * Presents a sign-in screen that collects an email and password, rejects blank values, and passes
 * them to a ClientViewDomain, which reports back through the listener callbacks implemented here.
 * When built by newInstance with a client, the username is locked to that client's email. While
 * resumed, the credentials manager's gym info is switched to the selected studio, and it is
 * restored to the prior studio on pause. validationSubscriberFinished routes the outcome: success
 * finishes the activity with RESULT_OK or moves on to account creation, while failure first
 * fetches a fresh anonymous token through continueAsAnonymous and then shows an error or a
 * create-account prompt. Lifecycle events, saved state and activity results are all forwarded to
 * the domain object.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;

/**
 * Acts as both the regular and the Facebook listener for its own ClientViewDomain, so validation
 * progress and results come back into this fragment.
 */
public class LoginFragment extends FMAFragment implements
        ClientViewDomain.ClientViewDomainListener,
        ClientViewDomain.ClientViewDomainFacebookListener {
    /**
     * Bundle keys written by newInstance; onViewCreated looks only for ARG_CLIENT to decide
     * whether the screen is in matched-client mode.
     */
    public static final String ARG_CLIENT = "LoginFragment.ARG_CLIENT";
    public static final String ARG_STUDIO_SELECTED = "LoginFragment.ARG_STUDIO_SELECTED";

    private Button buttonLogin;
    private Button forgotPassword;
    private IconButton facebookLogin;
    private EditText usernameText;
    private EditText passwordText;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    /**
     * Created in onCreate and given every lifecycle call this fragment receives, so it must exist
     * before any view or click callback uses it.
     */
    private ClientViewDomain mValidateDomain;

    /**
     * Non-null only in matched-client mode; it then takes over as the login username and changes
     * the success and create-account paths.
     */
    private Client matchedClient;
    /**
     * selectedStudio is pushed into the credentials manager on resume, and currentStudio, the gym
     * info found when the view was built, is put back on pause and after a successful login.
     */
    private GymInfo selectedStudio;
    private GymInfo currentStudio;

    /**
     * Both values are stored as Serializable extras, so Client and GymInfo must be serializable
     * for the arguments to survive recreation.
     */
    public static Fragment newInstance(Client pClient, GymInfo pStudioSelected) {
        Fragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLIENT, pClient);
        args.putSerializable(ARG_STUDIO_SELECTED, pStudioSelected);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CredentialsManager credentialsManager = getFMAApplication()
                .getCredentialsManager();
        mValidateDomain = new ClientViewDomain(credentialsManager,
                this, this);
        mValidateDomain.setClientViewDomainFacebookListener(this);
        // Passes the saved state on so the domain can restore whatever it wrote in
        // onSaveInstanceState.
        mValidateDomain.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Caches the widgets in fields because onViewCreated, the click listener and validation
        // all read them afterwards.
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        buttonLogin = (Button) v.findViewById(R.id.login);
        forgotPassword = (Button) v.findViewById(R.id.forgot_password);
        usernameText = (TextInputEditText) v.findViewById(R.id.username);
        passwordText = (TextInputEditText) v.findViewById(R.id.password);
        usernameLayout = (TextInputLayout) v.findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) v.findViewById(R.id.passwordInputLayout);

        facebookLogin = (IconButton) v.findViewById(R.id.fb_login);
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CredentialsManager credentialsManager = getFMAApplication()
                .getCredentialsManager();

        // Gym info or its settings may be absent; in that case the forgot-password button stays
        // visible because the flag defaults to false.
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        boolean hideFacebookLogin = true;

        boolean disableForgotPassword = (settings != null) ? settings.getDisableForgotPassword() : false;

        FMAButtonHelper.setButtonBackgroundColor(buttonLogin,
                ContextCompat.getColor(getContext(), R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(facebookLogin,
                ContextCompat.getColor(getContext(), R.color.facebook));
        FMAButtonHelper.setButtonBackgroundColor(forgotPassword,
                ContextCompat.getColor(getContext(), R.color.neutralAction));

        // set forgot password button visibility
        forgotPassword.setVisibility(disableForgotPassword ? View.GONE : View.VISIBLE);

        // Iconify reads the braced icon key as a glyph, so the Facebook icon is drawn in front of
        // the button's existing label, separated by two spaces.
        String facebookText = String.format("{%s}  %s", FontAwesomeIcons.fa_facebook.key(),
                facebookLogin.getText());
        facebookLogin.setText(facebookText);
        facebookLogin.setVisibility(hideFacebookLogin ? View.GONE : View.VISIBLE);
        createButtonsListener();

        Drawable emailIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText).sizeDp(18);
        usernameText.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);

        Drawable passwordIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock)
                .colorRes(R.color.menuPrimaryText).sizeDp(18);
        passwordText.setCompoundDrawablesWithIntrinsicBounds(passwordIcon, null, null, null);

        // Pressing Done on the keyboard runs the same path as the login button; returning false
        // lets the editor's default handling go on.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginButtonClick();
                }
                return false;
            }
        });

        usernameText.setEnabled(true);

        // Matched-client mode: the field shows StringUtil.ellipseWithSplit of the email split on
        // "@", the field is disabled so it cannot be edited, and the forgot-password button's
        // label is replaced.
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_CLIENT)) {
            selectedStudio = (GymInfo) args.getSerializable(ARG_STUDIO_SELECTED);
            // Records the studio in effect before onResume swaps in the selected one, so later
            // steps can put it back.
            currentStudio = credentialsManager.getGymInfo();
            matchedClient = (Client) args.getSerializable(ARG_CLIENT);
            if (matchedClient != null) {
                usernameText.setText(StringUtil.ellipseWithSplit(matchedClient.getEmail(), "@"));
            }
            usernameText.setEnabled(false);
            forgotPassword.setText(R.string.email_my_password);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mValidateDomain.onResume();

        // Makes the selected studio the active gym info while the screen is in front, so the login
        // request runs against it.
        if (selectedStudio != null) {
            CredentialsManager credentialsManager = getFMAApplication()
                    .getCredentialsManager();
            credentialsManager.setGymInfo(selectedStudio);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mValidateDomain.onPause();

        // Hides any progress dialog left open by a pending validation or token request so it does
        // not outlive the visible screen.
        getDialogHelper().hideModalProgressDialog();

        //reset to current studio
        if (currentStudio != null) {
            // This restore undoes the swap made in onResume, keeping the credentials manager on
            // the original studio whenever the screen is not in front.
            CredentialsManager credentialsManager = getFMAApplication()
                    .getCredentialsManager();
            credentialsManager.setGymInfo(currentStudio);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mValidateDomain.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mValidateDomain.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mValidateDomain.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener is shared by three buttons and tells them apart by comparing the clicked view
     * with the cached fields.
     */
    private void createButtonsListener() {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == forgotPassword) {
                    // Assumes the host activity is an FMAActivity; the cast fails at runtime
                    // otherwise.
                    FMAActivity activity = (FMAActivity) getActivity();
                    activity.addFragmentToStack(NavigationActivityHelper.getForgotPasswordFragment());
                } else if (v == buttonLogin) {
                    onLoginButtonClick();
                } else if (v == facebookLogin) {

                    onFacebookButtonClick();
                }

            }
        };

        facebookLogin.setOnClickListener(l);
        forgotPassword.setOnClickListener(l);
        buttonLogin.setOnClickListener(l);
    }

    protected void onFacebookButtonClick() {
        mValidateDomain.loginWithFacebook();
    }

    /**
     * In matched-client mode the field holds a transformed version of the email, so the client's
     * stored email is sent instead of the field text.
     */
    protected void onLoginButtonClick() {


        String username;
        if (matchedClient != null) {
            username = matchedClient.getEmail();
        } else {
            username = usernameText.getText().toString();
        }

        String password = passwordText.getText().toString();

        // The username is checked first, so a blank username stops there and shows one dialog
        // without checking the password; the domain login runs only when both checks pass.
        try {
            validateUsername(username);
            validatePassword(password);
            mValidateDomain.login(username, password);
        } catch (ApplicationException e) {
            getDialogHelper().showErrorDialog(getString(R.string.dialog_validation_error_title), e);
        }

    }

    /**
     * Blank after trimming counts as empty, so "   " is rejected the same as null or "".
     */
    private static boolean isEmpty(String string) {
        return string == null || "".equals(string.trim());
    }

    /**
     * Puts the message on the input layout and also throws it, so the field error and the dialog
     * show the same text.
     */
    private void validateUsername(final String username) throws ApplicationException {
        if (isEmpty(username)) {
            usernameLayout.setError(getString(R.string.dialog_invalid_username_message));
            throw new ApplicationException(getString(R.string.dialog_invalid_username_message));
        }
    }

    private void validatePassword(final String password) throws ApplicationException {
        if (isEmpty(password)) {
            passwordLayout.setError(getString(R.string.dialog_invalid_password_message));
            throw new ApplicationException(getString(R.string.dialog_invalid_password_message));
        }
    }

    /**
     * Called by the domain when validation ends; a null exception means success.
     * validationAnonymous also calls it with a synthetic exception.
     */
    @Override
    public void validationSubscriberFinished(final Client mboClient, final Exception exception) {

        final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();

        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // Missing settings or a null enable flag both leave account creation off, which suppresses
        // the create-account dialog below.
        boolean isCreateAccountEnabled = false;
        if (settings != null
                && settings.getEnableCreateAccount() != null) {
            isCreateAccountEnabled = settings.getEnableCreateAccount();
        }

        boolean hasManyStudios = getFMAApplication().hasManyStudiosWithDifferentStudioID();

        // Hidden before branching because every branch either finishes, shows a dialog or starts a
        // token request with its own progress dialog.
        getDialogHelper().hideModalProgressDialog();
        if (exception == null) {
            // Matched-client success: the original studio is restored first, then the site ids of
            // the current and selected studios are compared to choose the next step.
            if (matchedClient != null) {
                if (currentStudio != null) {
                    credentialsManager.setGymInfo(currentStudio);
                }
                // Same site: the login is complete and the activity returns RESULT_OK. Different
                // site: the client is cleared and, once a fresh anonymous token arrives, the
                // create-account screen opens for the client returned by validation.
                if (currentStudio != null &&
                        currentStudio.getContact() != null &&
                        currentStudio.getContact().getSiteid().equals(selectedStudio.getContact().getSiteid())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    credentialsManager.setClient(null);
                    continueAsAnonymous(new Runnable() {
                        @Override
                        public void run() {
                            ((AuthenticationActivity) getActivity()).popFragmentAndToStack(
                                    CreateAccountFragment.newInstance(mboClient));
                        }
                    });

                }

            } else {
                // Ordinary login success ends the activity with RESULT_OK for its caller.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

        }
        //login failed: offer to create an account
        else if (ApplicationConstants.CUSTOMIZATIONS_SHOW_CREATE_ACCOUNT_ON_LOGIN_ERROR
                && isCreateAccountEnabled && hasManyStudios) {

            // Shown only when the customization constant, the studio's create-account flag and the
            // multiple-studio check are all true; otherwise the generic error branch below runs.
            DialogHelper.getDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_invalid_login_title)
                    .setType(EngageDialog.EngageDialogType.ERROR_DIALOG)
                    .setMessage(R.string.dialog_invalid_login_message_with_prompt)
                    .setPositiveButton(R.string.create_account, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Each choice gets a fresh anonymous token first; a matched client is
                            // cleared and an empty create-account screen replaces this one, while
                            // the ordinary case asks the activity to switch to account creation.
                            if (matchedClient != null) {
                                credentialsManager.setClient(null);
                                continueAsAnonymous(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((AuthenticationActivity) getActivity()).popFragmentAndToStack(
                                                CreateAccountFragment.newInstance(null));
                                    }
                                });
                            } else {
                                continueAsAnonymous(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((AuthenticationActivity) getActivity()).switchToCreateAccount(true);
                                    }
                                });
                            }

                        }

                    })
                    .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restart anon session in background / continue as anonymous
                            continueAsAnonymous(null);
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Restart anon session in background / continue as anonymous
                            continueAsAnonymous(null);
                        }
                    })
                    .show();
        }
        //some other error
        else {
            // The error dialog is shown only after the anonymous token comes back; if the token
            // request fails, its own error dialog is shown instead.
            continueAsAnonymous(new Runnable() {
                @Override
                public void run() {
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_invalid_login_title), exception);
                }
            });
        }
    }

    @Override
    public void validationAnonymous() {
        // Turns an anonymous validation into a failed login with the invalid-login message, so it
        // goes through the same failure routing.
        final String invalidLoginText = getString(R.string.dialog_invalid_login_message);
        final Exception exception = new ApplicationException(invalidLoginText);
        validationSubscriberFinished(null, exception);
    }

    /**
     * Shows a progress dialog, requests a new access token, stores it through MBAuth, then runs
     * the callback. A null callback only refreshes the token, and on a request error the callback
     * is never run.
     */
    private void continueAsAnonymous(final Runnable callback) {
        // Start a request to get a clean anon token
        getDialogHelper().showModalProgressDialog();
        MbDataService
                .getServiceInstance()
                .loadTokenService()
                .getAccessToken(new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {
                        // The token is stored before the callback runs, so any screen the callback
                        // opens already uses the fresh anonymous token.
                        MBAuth.setAccessToken(response);
                        getDialogHelper().hideModalProgressDialog();

                        // Run callback
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getDialogHelper().hideModalProgressDialog();
                        getDialogHelper().showErrorDialog(error);
                    }

                })
        ;
    }

    @Override
    public void validationWillStart() {
        // Paired with the hide in validationSubscriberFinished and onPause, so the modal covers
        // the screen for as long as validation is running.
        getDialogHelper().showModalProgressDialog();
    }

    @Override
    public void facebookLoginWillStart() {
        // Shows the same modal as a normal login while the Facebook flow runs; it is hidden in
        // validationSubscriberFinished or onPause.
        getDialogHelper().showModalProgressDialog();
    }

}
