/*
 * Holds a client's profile, contact, emergency contact, home location, card and balance, and moves
 * them between screens both as Serializable and as Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order and with matching types, because a
 * Parcel is read back by position. The Android CREATOR calls that constructor. setClient
 * overwrites this object's fields from another client in place, so any code holding this reference
 * sees the new values.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A client (member) of the studio's site, as the booking service returns it; messages are the
 * server's notes on the last action done for this client.
 */
public class Client implements Serializable, Parcelable {

    /**
     * Fixed so that serialized clients stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * A primitive, so it defaults to false and is parcelled as a single byte.
     */
    private boolean inactive;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String emailOptIn;
    private String gender;
    private String addressLine1;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    private Date birthDate;
    private String referredBy;
    private String emergencyContactInfoName;
    private String emergencyContactInfoRelationship;
    private String emergencyContactInfoPhone;
    private Location homeLocation;
    /**
     * Boxed, so null means not known, and that null survives the parcel round trip through
     * writeValue and readValue.
     */
    private Boolean liabilityRelease;
    private ClientCreditCard clientCreditCard;
    /**
     * Boxed with the same null handling as liabilityRelease.
     */
    private Double accountBalance;
    private String photoURL;
    /**
     * Starts empty, not null, but setMessages or a parcel that carried a null list can still leave
     * it null.
     */
    private List<String> messages = new ArrayList<>();

    public Client() {
    }

    /**
     * Copies every field of the given client into this one.
     */
    public void setClient(Client other) {
        // Copies references, not contents. The birth date, location, card and message list end up
        // shared by both clients, so a change made to the list through one client is seen by the
        // other.
        id = other.id;
        inactive = other.inactive;
        firstName = other.firstName;
        middleName = other.middleName;
        lastName = other.lastName;
        email = other.email;
        emailOptIn = other.emailOptIn;
        gender = other.gender;
        addressLine1 = other.addressLine1;
        city = other.city;
        state = other.state;
        country = other.country;
        postalCode = other.postalCode;
        mobilePhone = other.mobilePhone;
        homePhone = other.homePhone;
        workPhone = other.workPhone;
        birthDate = other.birthDate;
        referredBy = other.referredBy;
        emergencyContactInfoName = other.emergencyContactInfoName;
        emergencyContactInfoRelationship = other.emergencyContactInfoRelationship;
        emergencyContactInfoPhone = other.emergencyContactInfoPhone;
        homeLocation = other.homeLocation;
        liabilityRelease = other.liabilityRelease;
        clientCreditCard = other.clientCreditCard;
        accountBalance = other.accountBalance;
        photoURL = other.photoURL;
        messages = other.messages;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public Boolean getLiabilityRelease() {
        return liabilityRelease;
    }

    public void setLiabilityRelease(Boolean liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }

    public Double getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(Double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        // Leaves out the phones, address, birth date, card and balance.
        return "Client [id=" + id + ", firstName=" + firstName + ", lastName=" + lastName + ", email=" + email
                + ", inactive=" + inactive + ", messages=" + messages + "]";
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write below has a matching read at the same position in Client(Parcel). Adding,
        // removing or reordering a field on one side only shifts every later read onto the wrong
        // value.
        dest.writeString(id);
        // The boolean goes out as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (inactive ? 1 : 0));
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(emailOptIn);
        dest.writeString(gender);
        dest.writeString(addressLine1);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(postalCode);
        dest.writeString(mobilePhone);
        dest.writeString(homePhone);
        dest.writeString(workPhone);
        // A null birth date is sent as -1, which the reader turns back into null. A Date whose
        // time is exactly -1 ms therefore also comes back as null.
        dest.writeLong(birthDate != null ? birthDate.getTime() : -1);
        dest.writeString(referredBy);
        dest.writeString(emergencyContactInfoName);
        dest.writeString(emergencyContactInfoRelationship);
        dest.writeString(emergencyContactInfoPhone);
        // Location must be Parcelable for this call. Its own writeToParcel decides what is
        // written, and a null location is read back as null.
        dest.writeParcelable(homeLocation, flags);
        // writeValue tags the value with its type, so a null Boolean comes back as null instead of
        // false.
        dest.writeValue(liabilityRelease);
        dest.writeParcelable(clientCreditCard, flags);
        dest.writeValue(accountBalance);
        dest.writeString(photoURL);
        // A null list is written so that createStringArrayList reads it back as null.
        dest.writeStringList(messages);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; the CREATOR below calls it to
     * rebuild a client.
     */
    protected Client(Parcel in) {
        id = in.readString();
        inactive = in.readByte() != 0;
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        email = in.readString();
        emailOptIn = in.readString();
        gender = in.readString();
        addressLine1 = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        postalCode = in.readString();
        mobilePhone = in.readString();
        homePhone = in.readString();
        workPhone = in.readString();
        long tmpBirthDate = in.readLong();
        birthDate = tmpBirthDate == -1 ? null : new Date(tmpBirthDate);
        referredBy = in.readString();
        emergencyContactInfoName = in.readString();
        emergencyContactInfoRelationship = in.readString();
        emergencyContactInfoPhone = in.readString();
        // The class loaders let the nested Parcelables and boxed values be resolved when the
        // parcel is read back.
        homeLocation = in.readParcelable(Location.class.getClassLoader());
        liabilityRelease = (Boolean) in.readValue(Boolean.class.getClassLoader());
        clientCreditCard = in.readParcelable(ClientCreditCard.class.getClassLoader());
        accountBalance = (Double) in.readValue(Double.class.getClassLoader());
        photoURL = in.readString();
        // createStringArrayList builds a new list, so the rebuilt client does not share its
        // messages with the sender.
        messages = in.createStringArrayList();
    }

    /**
     * Android finds this public static field by name to build clients, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel source) {
            return new Client(source);
        }

        @Override
        public Client[] newArray(int size) {
            // Returns an array of nulls of the given size for the framework to fill.
            return new Client[size];
        }
    };
}
