/*
 * Holds one account phone number with its key, digits, country code, carrier id, verification
 * status and household member id, all kept in plain fields. The constructor defaults the country
 * code, and replacing the number resets the status; the other setters store values as given.
 */
package com.cyrazo.androidfree.model;

/**
 * Represents a phone number for an account.
 */
public class AccountPhoneNumber {

    /**
     * These are the status values this class names, but setStatus does not check them and stores
     * any string, null included.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_PENDING = "PENDINGVERIFICATION";
    public static final String STATUS_CARRIER_BLOCKED = "CARRIERBLOCKED";
    public static final String STATUS_UNSUPPORTED_CARRIER = "UNSUPPORTEDCARRIER";
    public static final String STATUS_OPT_OUT = "OPTOUT";
    public static final String STATUS_UNDELIVERABLE_NUMBER = "UNDELIVERABLENUMBER";
    public static final String STATUS_CARRIER_ACCOUNT_ERROR = "CARRIERACCOUNTERROR";
    public static final String STATUS_CARRIER_ERROR = "CARRIERERROR";
    public static final String STATUS_COZI_ERROR = "COZIERROR";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWNERROR";
    static final String PHONE_NUMBER_KEY = "phoneNumberKey";
    static final String PHONE = "phone";
    static final String COUNTRY_CODE = "countryCode";
    static final String CARRIER_ID = "carrierId";
    static final String STATUS = "status";
    static final String HOUSEHOLD_MEMBERS = "householdMembers";

    private String mPhoneNumberKey = null;
    private String mPhone = null;
    private String mCountryCode = null;
    private String mCarrierId = null;
    private String mStatus = null;
    private String mHouseholdMemberId = null;

    /**
     * A new instance starts with country code "1" and every other field null.
     */
    public AccountPhoneNumber() {
        setCountryCode("1");
    }

    public String getPhoneNumberKey() {
        return mPhoneNumberKey;
    }

    public void setPhoneNumberKey(String phoneNumberKey) {
        mPhoneNumberKey = phoneNumberKey;
    }

    public String getPhoneNumber() {
        return mPhone;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Only a replacement of an existing number drops the status: "5550100" to "5550199" clears
        // it, null to "5550100" keeps it, and setting the same number again keeps it. Setting null
        // over an existing number also clears it, because equals(null) is false.
        if (mPhone != null && !mPhone.equals(phoneNumber)) {
            // If user has changed their number ignore the status
            mStatus = null;
        }
        mPhone = phoneNumber;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCarrierId() {
        return mCarrierId;
    }

    public void setCarrierId(String carrierId) {
        mCarrierId = carrierId;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getHouseholdMemberId() {
        return mHouseholdMemberId;
    }

    public void setHouseholdMemberId(String householdMemberId) {
        mHouseholdMemberId = householdMemberId;
    }

}
