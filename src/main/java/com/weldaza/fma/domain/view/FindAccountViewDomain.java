/*
 * Searches for clients by first and last name with an async request and passes either the response
 * or the VolleyError to the listener. findClient cancels any earlier search before starting a new
 * one, so at most one search is tracked at a time. cancelRequests lets the owner stop and forget
 * it. A null listener means results and errors are dropped.
 */
package com.weldaza.fma.domain.view;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.GetClientsMatchingNamesResponse;
import com.weldaza.fma.server.api.xml.AsyncGetClientsMatchingNamesRequest;

public class FindAccountViewDomain extends ViewDomain {

	protected static final String TAG = FindAccountViewDomain.class.getSimpleName();

	public interface FindAccountViewDomainListener {
		public void asyncGetClientsMatchingNamesRequestRequestFinished(GetClientsMatchingNamesResponse response);
		public void asyncGetClientsMatchingNamesRequestFinishedWithErrors(Exception ex);
	}

	private AsyncGetClientsMatchingNamesRequest mAsyncGetClientsMatchingNamesRequest;

	private FindAccountViewDomainListener listener;

	public FindAccountViewDomain(FindAccountViewDomainListener pListener) {
		this.listener = pListener;
	}

	public void cancelRequests() {
		if (mAsyncGetClientsMatchingNamesRequest != null) {
			mAsyncGetClientsMatchingNamesRequest.cancel();
			mAsyncGetClientsMatchingNamesRequest = null;
		}
	}

	public void findClient(String firstName, String lastName) {
		// Cancelling first leaves only the newest search tracked, so replies from an earlier
		// search are cancelled before they can replace the newer result.
		if (mAsyncGetClientsMatchingNamesRequest != null) {
			mAsyncGetClientsMatchingNamesRequest.cancel();
		}

		mAsyncGetClientsMatchingNamesRequest = new AsyncGetClientsMatchingNamesRequest(firstName, lastName,
				new Response.ErrorListener () {
					@Override
						public void onErrorResponse(VolleyError error) {
						// The raw VolleyError is passed on unchanged, with no mapping to a
						// user-facing message.
						if (FindAccountViewDomain.this.listener != null) {
							FindAccountViewDomain.this.listener.asyncGetClientsMatchingNamesRequestFinishedWithErrors(error);
						}
					}
				},

				new Response.Listener<GetClientsMatchingNamesResponse> () {
					@Override
						public void onResponse(GetClientsMatchingNamesResponse getClientsMatchingNamesResponse) {
						if (FindAccountViewDomain.this.listener != null) {
							FindAccountViewDomain.this.listener.asyncGetClientsMatchingNamesRequestRequestFinished(getClientsMatchingNamesResponse);
						}
					}
				}

	    );

		mAsyncGetClientsMatchingNamesRequest.execute();
	}

}
