/*
 * Holds one card's type, number field, holder, expiry and billing address, and travels both as
 * Serializable and as Parcelable. hasValidFields decides whether the card is complete enough to
 * show. The parcel methods write and read all eight strings in one fixed order.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * A client's card on file. When the app sends a card, lastFour holds the whole card number.
 */
public class ClientCreditCard implements Serializable, Parcelable {

    /**
     * Fixed so that serialized cards stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String cardType;
    private String lastFour;
    private String cardHolder;
    /**
     * Month and year are kept as strings, so no range or format check happens here.
     */
    private String expMonth;
    private String expYear;
    private String address;
    private String city;
    private String postalCode;

    public ClientCreditCard() {
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * True when the card can be shown as a stored card: holder, type, last four and expiry are all
     * present.
     */
    public boolean hasValidFields() {
        // TextUtils.isEmpty counts both null and "" as missing, so one blank field among the five
        // makes the result false; the address, city and postal code are not checked.
        return !TextUtils.isEmpty(cardHolder) && !TextUtils.isEmpty(cardType) && !TextUtils.isEmpty(lastFour)
                && !TextUtils.isEmpty(expMonth) && !TextUtils.isEmpty(expYear);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ClientCreditCard(Parcel) must read the eight strings back in this exact order; swapping
        // two writes would swap those fields on the other side. Null strings come back as null.
        dest.writeString(cardType);
        dest.writeString(lastFour);
        dest.writeString(cardHolder);
        dest.writeString(expMonth);
        dest.writeString(expYear);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(postalCode);
    }

    /**
     * Mirrors writeToParcel field by field; the CREATOR below calls it.
     */
    protected ClientCreditCard(Parcel in) {
        cardType = in.readString();
        lastFour = in.readString();
        cardHolder = in.readString();
        expMonth = in.readString();
        expYear = in.readString();
        address = in.readString();
        city = in.readString();
        postalCode = in.readString();
    }

    /**
     * Android reads this public static field by name to rebuild cards from a Parcel, including the
     * card nested in a Client.
     */
    public static final Parcelable.Creator<ClientCreditCard> CREATOR = new Parcelable.Creator<ClientCreditCard>() {
        @Override
        public ClientCreditCard createFromParcel(Parcel source) {
            return new ClientCreditCard(source);
        }

        @Override
        public ClientCreditCard[] newArray(int size) {
            return new ClientCreditCard[size];
        }
    };
}
