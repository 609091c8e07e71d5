/*
 * Holds one account phone number as plain mutable fields: its key, the number, a country code, a
 * carrier id, a status string and a household member id. The public STATUS_ strings are the status
 * values this class names, and the package-private strings match the field names. The only rule
 * that links fields is in setPhoneNumber, which drops the status when the number is replaced by a
 * different one.
 */
package com.cyrazo.android.model;

public class AccountPhoneNumber {
    static final String PHONE_NUMBER_KEY = "phoneNumberKey";
    static final String PHONE = "phone";
    static final String COUNTRY_CODE = "countryCode";
    static final String CARRIER_ID = "carrierId";
    static final String STATUS = "status";
    static final String HOUSEHOLD_MEMBERS = "householdMembers";

    public static final String STATUS_OK = "OK";
    public static final String STATUS_PENDING = "PENDINGVERIFICATION";
    public static final String STATUS_OPT_OUT = "OPTOUT";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWNERROR";
    public static final String STATUS_COZI_ERROR = "COZIERROR";
    public static final String STATUS_CARRIER_ERROR = "CARRIERERROR";
    public static final String STATUS_CARRIER_ACCOUNT_ERROR = "CARRIERACCOUNTERROR";
    public static final String STATUS_CARRIER_BLOCKED = "CARRIERBLOCKED";
    public static final String STATUS_UNDELIVERABLE_NUMBER = "UNDELIVERABLENUMBER";
    public static final String STATUS_UNSUPPORTED_CARRIER = "UNSUPPORTEDCARRIER";


    private String mPhoneNumberKey = null;
    private String mPhone = null;
    private String mCountryCode = null;
    private String mCarrierId = null;
    /**
     * Null means no status is known yet, and setPhoneNumber sets it back to null.
     */
    private String mStatus = null;
    private String mHouseholdMemberId = null;

    /**
     * The country code starts as "1" instead of null, so a new number already has a code before
     * any setter runs.
     */
    public AccountPhoneNumber() {
        setCountryCode("1");
    }

    public String getPhoneNumberKey() {
        return mPhoneNumberKey;
    }

    public void setPhoneNumberKey(String key) {
        mPhoneNumberKey = key;
    }

    public String getPhoneNumber() {
        return mPhone;
    }

    /**
     * The status survives the first assignment, while mPhone is still null, and a repeat of an
     * equal string. Any different value, null included, clears it: "5550100" followed by "5550199"
     * drops an OK status.
     */
    public void setPhoneNumber(String number) {
        // a changed number invalidates the previous status
        if (mPhone != null) {
            if (!mPhone.equals(number)) {
                mStatus = null;
            }
        }

        mPhone = number;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String code) {
        mCountryCode = code;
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

    public void setHouseholdMemberId(String id) {
        mHouseholdMemberId = id;
    }

}
