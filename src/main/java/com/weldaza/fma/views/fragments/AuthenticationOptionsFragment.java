/*
 * Shows three buttons for logging in, creating an account or cancelling, and sends each click to
 * the host activity. onCreateView inflates the layout, keeps the buttons in fields, registers this
 * fragment as their shared click listener and tints them. onClick compares the clicked view
 * against those fields, so it relies on onCreateView having run first. The login and
 * create-account branches cast getActivity(), so the host must be an AuthenticationActivity.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.AuthenticationActivity;

public class AuthenticationOptionsFragment extends FMAFragment implements
		View.OnClickListener {

	private Button mButtonLogin;
	private Button mButtonCreateAccount;
	private Button mButtonCancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_authentication_options,
				container, false);

		mButtonLogin = (Button) v.findViewById(R.id.login);
		mButtonCreateAccount = (Button) v.findViewById(R.id.create_account);
		mButtonCancel = (Button) v.findViewById(R.id.cancel);

		mButtonLogin.setOnClickListener(this);
		mButtonCreateAccount.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);

		// Login gets the success colour and the other two buttons get the neutral colour.
		FMAButtonHelper.setButtonBackgroundColor(mButtonLogin, getResources()
				.getColor(R.color.successAction));
		FMAButtonHelper.setButtonBackgroundColor(mButtonCreateAccount,
				getResources().getColor(R.color.neutralAction));
		FMAButtonHelper.setButtonBackgroundColor(mButtonCancel, getResources()
				.getColor(R.color.neutralAction));

		return v;
	}

	@Override
	public void onClick(View v) {
		// Reference equality works because each field holds the exact view the listener was
		// registered on.
		if (v == mButtonCancel) {
			getActivity().finish();
			return;
		} else if (v == mButtonCreateAccount) {
			((AuthenticationActivity) getActivity())
					.switchToCreateAccount(false);
			return;
		} else if (v == mButtonLogin) {
			((AuthenticationActivity) getActivity())
					.addFragmentToStack(NavigationActivityHelper.getLoginFragment());
			return;
		}
	}

}
