/*
 * Extends the drawer item with the data for the user entry: the signed-in client, flags that hide
 * the photo or the membership card, and the click listener for that card. Its type is fixed to
 * user.
 */
package com.weldaza.fma.model.views;

import android.view.View;

import com.weldaza.fma.model.Client;

public class MenuDrawerItemClient extends MenuDrawerItem {

	private boolean hideUserPhoto;
	private boolean hideMembershipCard;
	private Client mboClient;

	/**
	 * Null unless set, so code that wires it to the card has to check it first.
	 */
	private View.OnClickListener membershipCardOnClickListener;

	public Client getMboClient() {
		return mboClient;
	}

	public void setMboClient(Client mboClient) {
		this.mboClient = mboClient;
	}

	@Override
	public MenuDrawerItemType getType() {
		// Any value given to setType is ignored, so every instance reports user.
		return MenuDrawerItemType.user;
	}

	public View.OnClickListener getMembershipCardOnClickListener() {
		return membershipCardOnClickListener;
	}

	public void setMembershipCardOnClickListener(View.OnClickListener membershipCardOnClickListener) {
		this.membershipCardOnClickListener = membershipCardOnClickListener;
	}

	public boolean hideUserPhoto() {
		return hideUserPhoto;
	}

	public void setHideUserPhoto(boolean hideUserPhoto) {
		this.hideUserPhoto = hideUserPhoto;
	}

	public boolean hideMembershipCard() {
		return hideMembershipCard;
	}

	public void setHideMembershipCard(boolean hideMembershipCard) {
		this.hideMembershipCard = hideMembershipCard;
	}

}
