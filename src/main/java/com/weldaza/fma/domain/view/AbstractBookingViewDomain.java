/*
 * Runs the checks before a booking. startFetchingInfo starts two asynchronous fetches, the
 * subscriber's client record and the required account fields, and arms a one-count latch. When
 * client validation reports back, a background thread waits up to ten seconds for the
 * required-fields callback to release that latch. It then posts the decision back to the handler's
 * thread, which checks the required fields and billing and either calls the subclass's
 * proceedWithBooking or reports to the listener. The pending flag is cleared on every outcome
 * except proceeding.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * L is the listener type that getListener returns, so subclasses can use their own listener's
 * extra callbacks.
 */
public abstract class AbstractBookingViewDomain<T, L extends AbstractBookingViewDomain.BookingViewDomainListener> 
		extends ViewDomain implements ClientViewDomain.ClientViewDomainListener, CreateAccountViewDomain.CreateAccountViewListener {

	private L mListener;
	private ClientViewDomain mClientViewDomain;
	protected CreateAccountViewDomain mCreateAccountViewDomain;
	/**
	 * A new latch is made for each fetch round, and either required-fields callback releases it.
	 */
	private CountDownLatch countdown;
	/**
	 * Bound to the looper of the thread that constructs this object, so the posted decision runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * This class only ever clears the flag, and setting it is left to the protected setter.
	 */
	private boolean requestPending;
	private CredentialsManager mCredentialsManager;

	public AbstractBookingViewDomain(Activity pActivity, CredentialsManager credMgr, L listener) {
		mListener = listener;
		mClientViewDomain = new ClientViewDomain(credMgr, pActivity, this);
		mCreateAccountViewDomain = new CreateAccountViewDomain(credMgr, this);
		mCredentialsManager = credMgr;
	}
	
	/**
	 * Differs from the Activity constructor only in the host given to ClientViewDomain.
	 */
	public AbstractBookingViewDomain(Fragment pFragment, CredentialsManager credMgr, L listener) {
		mListener = listener;
		mClientViewDomain = new ClientViewDomain(credMgr, pFragment, this);
		mCreateAccountViewDomain = new CreateAccountViewDomain(credMgr, this);
		mCredentialsManager = credMgr;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mClientViewDomain != null) {
			mClientViewDomain.onResume();
		}
		// Falls back to the application-wide manager if none was given at construction.
		if (mCredentialsManager == null) {
			mCredentialsManager = CredentialsManager.getInstance(Application.getInstance());
		}
        if (mCreateAccountViewDomain != null) {
            mCreateAccountViewDomain.onResume();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping the listener on pause means results that arrive while paused reach no one, so
		// the listener must be set again after resuming.
		setListener(null);
	}
	
	public L getListener() {
		return mListener;
	}

	public void setListener(L mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * Must run before any validation callback, because the latch these callbacks use is created
	 * here.
	 */
	protected void startFetchingInfo() {
		fetchSubscriberInfo();
	}

	private void fetchSubscriberInfo() {
		// The latch is armed before either fetch starts, so a fast required-fields reply counts
		// down this round's latch.
		countdown = new CountDownLatch(1);
		fetchClientFromSubscriber();
		fetchSubscriberRequiredFields();
	}

	private void fetchClientFromSubscriber() {
		mClientViewDomain.fetchSubscriberClient(true);
	}
	
	private void fetchSubscriberRequiredFields() {
		mCreateAccountViewDomain.fetchCreateAccountInfo();
	}
	
	private boolean hasAllRequiredFields() {
		// Copies the client's current values into the fields first, so validation checks the
		// fetched client and not stale input.
		mCreateAccountViewDomain.updateFieldValuesWithClient();
		return mCreateAccountViewDomain.validateFields();
	}
	
	private boolean hasBillingInfo() {
		// Billing passes when it is not required or when a card is already on file.
		return !mCredentialsManager.isBillingInformationRequired() || mCredentialsManager.isClientCreditCardOnFile();
	}
	
	private void promptForUpdateMissingRequiredFields() {
		setRequestPending(false);
		if (mListener != null) {
			mListener.userHasMissingRequiredFields();
		}
	}
	
	protected CredentialsManager getCredentialsManager() {
		return mCredentialsManager;
	}

	@Override
	public void validationWillStart() {
	}

	@Override
	public void validationSubscriberFinished(final Client mboClient, final Exception exception) {
	    // update cached client
	    Application.getInstance().getCredentialsManager().setClient(mboClient);
	    
		// wait for the fetch for the required fields
		// before notifying the listener that we
		// have finished
		new Thread(new Runnable() {
			public void run() {
				try {
					// The timeout result is ignored: after ten seconds the check goes ahead with
					// whatever fields have loaded, and an interrupt is only printed.
					countdown.await(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mHandler.post(new Runnable() {
					public void run() {
						boolean editProfileEnabled = false;
						GymSettings settings = null;
						if (mCredentialsManager.getGymInfo() != null) {
							settings = mCredentialsManager.getGymInfo().getSettings();
						}
						if (settings != null) {
				        	editProfileEnabled = settings.getAllowEditProfile();
				        }
						// An error or a null client, including the anonymous case, ends in
						// bookingFinishedWithErrors.
						if (exception != null || mboClient == null) {
				        	setRequestPending(false);

				        	if (mListener != null) {
			        			mListener.bookingFinishedWithErrors(exception);
				        	}
						}
						else {
				        		    // With the fields complete and billing present, the booking
				        		    // proceeds. With billing missing, the listener gets the
				        		    // disabled-account error when profile editing is off, or
				        		    // userHasMissingBillingInfo when it is on. With fields
				        		    // missing, the same setting chooses between that error and the
				        		    // missing-fields prompt.
				        		    if (hasAllRequiredFields()) {
				        	        if (hasBillingInfo()) {
				        		        proceedWithBooking();
				        	        } else {
				        	        		setRequestPending(false);
				        	        		if (!editProfileEnabled) {
				        		        String noAccountDisabledMessage = Application.getInstance().getString(R.string.booking_create_account_disabled);
				        		        ApplicationException subscriberException = new ApplicationException(noAccountDisabledMessage);
				        	            if (mListener != null) {
				        	                mListener.bookingFinishedWithErrors(subscriberException);
				        	            }
				        	        }
				        	        	else {
				        	        		if (mListener != null) {
						        	        	mListener.userHasMissingBillingInfo();
						        	        }
				        	        	}
				        	        }
				        		} else {
				        			if (!editProfileEnabled) {
				        		        String noAccountDisabledMessage = Application.getInstance().getString(R.string.booking_create_account_disabled);
				        		        ApplicationException subscriberException = new ApplicationException(noAccountDisabledMessage);
				        		        setRequestPending(false);
				        	            if (mListener != null) {
				        	                mListener.bookingFinishedWithErrors(subscriberException);
				        	            }
				        	        }
				        	        else {
				        	        		// This also clears the pending flag before prompting.
				        	        		promptForUpdateMissingRequiredFields();
				        	        }
				        		}
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void validationAnonymous() {
		// Anonymous users go through the same waiting path with a null client, so they receive an
		// error carrying the empty_message string.
		Exception anonymousException = new ApplicationException(Application.getInstance().getString(R.string.empty_message));
		validationSubscriberFinished(null, anonymousException);
	}

	@Override
	public void requiredFieldsFetched(List<CreateAccountViewDomain.CreateAccountFields> fields) {
		// Either the success callback or the error callback releases the waiting thread, so a
		// failed fetch does not cause the full ten-second wait.
		countdown.countDown();
	}

	@Override
	public void requiredFieldsEndedWithErrors(Exception exception) {
		countdown.countDown();
	}

	public boolean isRequestPending() {
		return requestPending;
	}

	protected void setRequestPending(boolean requestPending) {
		this.requestPending = requestPending;
	}

	@Override
	public void asyncAddOrUpdateClientsRequestFinished(
			AddOrUpdateClientResponse response) {
		// Do nothing
	}

	@Override
	public void asyncAddOrUpdateClientsRequestFinishedWithErrors(
			Exception exception) {
		// Do nothing
	}

	/**
	 * Called on the handler's thread only after both checks pass, and the pending flag is left
	 * unchanged for the subclass to manage.
	 */
	protected abstract void proceedWithBooking();

	public interface BookingViewDomainListener {
		void userHasMissingRequiredFields();
		void userHasMissingBillingInfo();
		void bookingFinishedWithErrors(Exception e);
	}

}
