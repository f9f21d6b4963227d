/*
 * Signs a client in to the MindBody API and reports the outcome to a ClientViewDomainListener.
 * login first fetches an app access token, then either reports an anonymous result when the
 * username or password is empty, or logs the subscriber in, stores the returned token under the
 * gym's site id, starts a validate-login request and fetches the client record. The fetched record
 * decides between success and an inactive-client error. reValidateClient restores a stored site
 * token and skips the password step when MBAuth then reports a login. Login and client-fetch
 * failures all pass through onLoginError; password reset and a deprecated Facebook path report
 * separately.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncSendNewPasswordRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.StringUtil;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;

import java.util.ArrayList;

import org.json.JSONObject;

import timber.log.Timber;

public class ClientViewDomain extends ViewDomain {

	/**
	 * When a client is found, validationSubscriberFinished gets the client and a null exception.
	 * On failure it gets an exception, and the client only when that client is inactive.
	 */
	public interface ClientViewDomainListener {
		public void validationWillStart();

		public void validationAnonymous();

		public void validationSubscriberFinished(Client client, Exception e);
	}
	
	public interface ClientViewDomainFacebookListener {
		public void facebookLoginWillStart();
	}
	
    /**
     * Checked when each reply arrives rather than when the request starts, so clearing it in
     * onPause drops replies that come back after the pause.
     */
    public interface ResetPasswordListener {
    	public void onSendNewPasswordComplete();
    	public void onSendNewPasswordError(Exception error);
    }

	/**
	 * Dereferenced without null checks by the login methods; onResume fills it from the singleton
	 * if a constructor was given null.
	 */
	private CredentialsManager mCredentialsManager;
	private ClientViewDomainListener mValidateClientListener;
	private Fragment mFragment;
	private Activity mActivity;
	/**
	 * Tracks at most one client fetch: a new fetch cancels it, completion nulls it, and onPause
	 * cancels it.
	 */
	private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncSendNewPasswordRequest asyncSendNewPasswordRequest;

    private ClientViewDomainFacebookListener clientViewDomainFacebookListener;

    private ResetPasswordListener resetPasswordListener;

	private CallbackManager callbackManager = CallbackManager.Factory.create();

	/**
	 * A successful Facebook login moves to the Graph lookup, an error is reported as a subscriber
	 * failure with no client, and a cancel is only logged.
	 */
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			onFacebookTokenFetch(loginResult.getAccessToken());
		}

		@Override
		public void onCancel() {
			Timber.d("Facebook logged out...");
		}

		@Override
		public void onError(FacebookException e) {
			onSubscriberLoginError(null, e);
		}
	};

	/**
	 * Shared by the public constructors, each of which then sets one of mFragment or mActivity,
	 * leaving the other null.
	 */
	private ClientViewDomain(CredentialsManager pCredentialsManager,
			ClientViewDomainListener pListener) {
		this.mCredentialsManager = pCredentialsManager;
		this.mValidateClientListener = pListener;
	}

	public ClientViewDomain(CredentialsManager pCredentialsManager,
			Fragment pFragment, ClientViewDomainListener pListener) {
		this(pCredentialsManager, pListener);
		this.mFragment = pFragment;
	}

	public ClientViewDomain(CredentialsManager pCredentialsManager,
			Activity pActivity, ClientViewDomainListener pListener) {
		this(pCredentialsManager, pListener);
		this.mActivity = pActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCredentialsManager == null) {
			mCredentialsManager = CredentialsManager.getInstance();
		}
	}

	// MindBody AccessToken might have expired and need to have it refetched.
	public void reValidateClient() {
		// Looks up a token saved earlier for the current gym site; with no gym credentials or no
		// saved token, MBAuth keeps whatever token it already had.
		String currentSiteId = null;
		if (mCredentialsManager.getGymCredentials() != null) {
			currentSiteId = mCredentialsManager.getGymCredentials().getSiteid();
		}

		if (currentSiteId != null) {
			Token tokenForSite = mCredentialsManager.getTokenForSubscriber(currentSiteId);
			if (tokenForSite != null) {
				MBAuth.setToken(tokenForSite);
			}
		}

		// If the restored token counts as a login, no password is needed. Otherwise the stored
		// credentials are replayed, and if either is empty, login reports anonymous.
		if (MBAuth.isLoggedIn()) {
			// This call handles logging in the user with the currently loaded MBO access token.
			new AsyncValidateLoginRequest("", "", null, null).execute();
			// See if the current subscriber has been marked ClientIsActive=false
			fetchSubscriberClient();
		} else {
			String username = mCredentialsManager.getClientUsername();
			String password = mCredentialsManager.getClientPassword();
			login(username, password);
		}
	}

	public void login(final String username, final String password) {
		// Fires before the token request, so it is also sent on the anonymous and error paths.
		if (mValidateClientListener != null) {
			mValidateClientListener.validationWillStart();
		}

		// MindBody API calls require a valid AccessToken to make requests.
		MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {
			@Override
			public void onResponse(Token accessToken) {
				// Stored before branching so that the subscriber login that follows runs with this
				// access token.
				MBAuth.setAccessToken(accessToken);
				boolean hasMBLogin = false;

				// Example: username "anna" with an empty password clears the stored client and
				// reports anonymous without calling the subscriber login.
				if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
					mCredentialsManager.setClient(null);
					onAnonymousResult();
				} else {
					validateSubscriberLogin(username, password, hasMBLogin);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mCredentialsManager.setClient(null);
				onLoginError(error);
			}
		});
	}

	private void validateSubscriberLogin(final String username, final String password,
			final boolean hasMBLogin) {

		// Requires gym credentials to be present; the site id also keys the token saved on
		// success.
		final String subscriberID = mCredentialsManager.getGymCredentials().getSiteid();
		MBAuth.subscriberLogin(username, password, subscriberID,
				new Response.Listener<Token>() {
					@Override
					public void onResponse(Token subscriberToken) {
						mCredentialsManager.setClientUsername(username);
						// Clear any old passwords from the previous login system
						mCredentialsManager.setClientPassword(null);
						// Saving the token per site lets reValidateClient restore it later.
						// Setting it on MBAuth before the follow-up requests makes them run as
						// this subscriber.
						mCredentialsManager.setTokenForSite(subscriberID, subscriberToken);
						MBAuth.setToken(subscriberToken);

						// From here we are assuming the login is valid and proceed with complete login flow
						new AsyncValidateLoginRequest(username, password, null, null).execute();

                        // See if the current subscriber has been marked ClientIsActive=false
                        fetchSubscriberClient();
                    }
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A rejected login clears the stored client and both stored credentials,
						// then maps the error for the listener.
						mCredentialsManager.setClient(null);
						// Clear the stored credentials
						mCredentialsManager.setClientUsername(null);
						mCredentialsManager.setClientPassword(null);
						onLoginError(error);
					}
				});
	}

	/**
	 * The activity is preferred, then the fragment's activity, then the application context, which
	 * also stands in when the fragment is detached and has no activity.
	 */
	private Context getContext() {
		return mActivity != null ? mActivity : (mFragment != null && mFragment.getActivity() != null ? mFragment.getActivity() : Application
				.getInstance().getApplicationContext());
	}

	private void onAnonymousResult() {
		if (mValidateClientListener != null) {
			mValidateClientListener.validationAnonymous();
		}
	}

	private void onClientFetchComplete(Client mboClient) {
		// An inactive client is reported as an error that carries the client, and it is not
		// stored; an active client is stored before success is reported.
		if (mboClient.getInactive())
		{
			if (mValidateClientListener != null) {
				// Inactive users cause the login flow to always fail
				onSubscriberLoginError(mboClient, new ApplicationException(getContext().getString(R.string.dialog_inactive_login_message)));
			}
		} else {
			mCredentialsManager.setClient(mboClient);
			if (mValidateClientListener != null) {
				mValidateClientListener.validationSubscriberFinished(mboClient, null);
			}
		}
	}

	private void onSubscriberLoginError(Client client, Exception exception) {
		if (mValidateClientListener != null) {
			mValidateClientListener.validationSubscriberFinished(client, exception);
		}
	}

	/**
	 * Maps a Volley error to a user-facing exception. A NoConnectionError becomes the network
	 * message. Statuses 401, 101, 106 and AsyncValidateLoginRequest.INVALID_PASSWORD_STATUS_CODE
	 * become the invalid-login message. Any other status keeps Volley's message plus the status as
	 * text; a failure with no network response uses -1.
	 */
	private void onLoginError(VolleyError error) {
		mCredentialsManager.setClient(null);
		final Exception exception;
		if (error instanceof NoConnectionError) {
			exception = new ApplicationException(
					getContext().getString(R.string.network_operation_error));
		} else {
			int statusCode = -1;
			if (error.networkResponse != null) {
				statusCode = error.networkResponse.statusCode;
			}
			if (statusCode == 401
					|| statusCode == AsyncValidateLoginRequest.INVALID_PASSWORD_STATUS_CODE
					|| statusCode == 101
					|| statusCode == 106) {
				exception = new ApplicationException(
						getContext().getString(R.string.dialog_invalid_login_message), error);
			} else {
				exception = new ApplicationException(error.getMessage(), error,
						String.valueOf(statusCode), error.getMessage());
			}
		}
		onSubscriberLoginError(null, exception);
	}

	@Deprecated
	public void loginWithFacebook() {
		// If logged in from before then do not ask for their user information again.
		AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
		// An unexpired cached Facebook token skips the login dialog; otherwise login starts from
		// the activity if there is one, else from the fragment, with an empty permission list.
		if (facebookAccessToken != null && !facebookAccessToken.isExpired()) {
			onFacebookTokenFetch(facebookAccessToken);
		} else {
			// Get Social ID from user
			if (mActivity != null) {
				LoginManager.getInstance().logInWithPublishPermissions(mActivity, new ArrayList<String>());
			} else {
				LoginManager.getInstance().logInWithPublishPermissions(mFragment, new ArrayList<String>());
			}
		}
	}

	@Deprecated
	private void onFacebookTokenFetch(AccessToken facebookToken) {
		if (clientViewDomainFacebookListener != null) {
			clientViewDomainFacebookListener.facebookLoginWillStart();
		}
		Timber.d("Facebook logged in...");
		// Asks the Graph API for only the id and name fields; a null user object is reported as a
		// network error.
		GraphRequest graphRequest = GraphRequest.newMeRequest(facebookToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (object != null)
				{
					loginWithFacebookUserID(object);
				}
				else {
					onSubscriberLoginError(null, new ApplicationException(getContext().getString(R.string.network_operation_error)));
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		graphRequest.setParameters(parameters);
		graphRequest.executeAsync();
	}

	@Deprecated
	private void loginWithFacebookUserID(final JSONObject object) {
		// Facebook login is disabled; nothing is done with the user here.
	}

	public void fetchSubscriberClient() {
		fetchSubscriberClient(false);
	}

	/**
	 * Cancelling the previous fetch leaves only the newest request tracked, so an older reply
	 * cannot overwrite the client stored by a newer one.
	 */
	public void fetchSubscriberClient(boolean requestCCInfo) {
		if (this.asyncGetClientsRequest != null) {
			this.asyncGetClientsRequest.cancel();
		}

		asyncGetClientsRequest = new AsyncGetClientsRequest(requestCCInfo,
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Cleared before the error is handled so that a later onPause does not cancel a
				// request that has already finished.
				asyncGetClientsRequest = null;
				onLoginError(error);
			}
		},

		new Response.Listener<GetClientsResponse>() {
			@Override
			public void onResponse(GetClientsResponse getClientsResponse) {
				// Cleared before the client is handled, for the same reason as on the error path.
				asyncGetClientsRequest = null;
				onClientFetchComplete(getClientsResponse.getClient());
			}
		});

		asyncGetClientsRequest.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause() {
		// Only the client fetch is tracked here; validate-login and password-reset requests
		// started earlier are not cancelled.
		if (asyncGetClientsRequest != null) {
			asyncGetClientsRequest.cancel();
			asyncGetClientsRequest = null;
		}
		setResetPasswordListener(null);
	}

	public void setClientViewDomainFacebookListener(ClientViewDomainFacebookListener clientViewDomainFacebookListener) {
		this.clientViewDomainFacebookListener = clientViewDomainFacebookListener;
	}

	public ResetPasswordListener getResetPasswordListener() {
		return resetPasswordListener;
	}

	public void setResetPasswordListener(ResetPasswordListener resetPasswordListener) {
		this.resetPasswordListener = resetPasswordListener;
	}

	/**
	 * A transport failure passes the raw VolleyError to the listener. A reply counts as complete
	 * only when isSuccess is true, and the request is not cancelled by onPause.
	 */
	public void requestNewPassword(String email) {
		asyncSendNewPasswordRequest = new AsyncSendNewPasswordRequest(
				email,
				new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							asyncSendNewPasswordRequest = null;
							if (resetPasswordListener != null) {
								resetPasswordListener.onSendNewPasswordError(error);
							}
						}
					},
				new Response.Listener<BaseMindBodyResponse>() {
						@Override
						public void onResponse(BaseMindBodyResponse response) {
							if (response.isSuccess()) {
								if (resetPasswordListener != null) {
									resetPasswordListener.onSendNewPasswordComplete();
								}
							}
							else {
								// Report an unsuccessful response as an invalid e-mail
								if (resetPasswordListener != null) {
									ApplicationException appException = new ApplicationException(Application.getInstance().getString(R.string.forgot_password_invalid_email));
									resetPasswordListener.onSendNewPasswordError(appException);
								}
							}
						}
				}
				);

		asyncSendNewPasswordRequest.execute();
}


}
