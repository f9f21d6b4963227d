package com.weldaza.fma.model;

import android.view.View;

/**
 * The client row of My Account: the client, and what a tap on the photo/edit icon and on the card
 * button opens (null hides them).
 */
public class ClientAccountItem {

    /**
     * The client is held as given, not copied.
     */
    private Client mboClient;
    /**
     * Listeners are held as given, and anything a listener refers to, a screen included, stays
     * reachable as long as this item does.
     */
    private View.OnClickListener clientEditOnClickListener;
    /** The card button's action: it opens the credit card form. */
    private View.OnClickListener memberCreditCardOnClickListener;

    public Client getMboClient() {
        return mboClient;
    }

    public void setMboClient(Client mboClient) {
        this.mboClient = mboClient;
    }

    /**
     * May be null, so check it before setting it on a view.
     */
    public View.OnClickListener getClientEditOnClickListener() {
        return clientEditOnClickListener;
    }

    public void setClientEditOnClickListener(View.OnClickListener clientEditOnClickListener) {
        this.clientEditOnClickListener = clientEditOnClickListener;
    }

    public View.OnClickListener getMemberCreditCardOnClickListener() {
        return memberCreditCardOnClickListener;
    }

    public void setMemberCreditCardOnClickListener(View.OnClickListener memberCreditCardOnClickListener) {
        this.memberCreditCardOnClickListener = memberCreditCardOnClickListener;
    }
}
