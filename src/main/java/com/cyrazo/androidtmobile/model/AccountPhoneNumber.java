/*
 * Holds one phone number tied to an account as plain fields with getters and setters. It also
 * carries the key strings that name those fields and the fixed set of status codes a number can
 * have. The only logic is in setPhoneNumber, which ties the stored status to the number it was set
 * for.
 */
package com.cyrazo.androidtmobile.model;

public class AccountPhoneNumber
{
    /**
     * Key names for the fields. They are package-private, so only code in this package can use
     * them.
     */
    static final String PHONE_NUMBER_KEY = "phoneNumberKey";
    static final String PHONE = "phone";
    static final String COUNTRY_CODE = "countryCode";
    static final String CARRIER_ID = "carrierId";
    static final String STATUS = "status";
    static final String HOUSEHOLD_MEMBERS = "householdMembers";

    /**
     * Status values to compare against getStatus; a null status means no status is known, as after
     * the number has changed.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_OPT_OUT = "OPTOUT";
    public static final String STATUS_PENDING = "PENDINGVERIFICATION";
    public static final String STATUS_CARRIER_BLOCKED = "CARRIERBLOCKED";
    public static final String STATUS_CARRIER_ERROR = "CARRIERERROR";
    public static final String STATUS_CARRIER_ACCOUNT_ERROR = "CARRIERACCOUNTERROR";
    public static final String STATUS_UNSUPPORTED_CARRIER = "UNSUPPORTEDCARRIER";
    public static final String STATUS_UNDELIVERABLE_NUMBER = "UNDELIVERABLENUMBER";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWNERROR";
    public static final String STATUS_COZI_ERROR = "COZIERROR";

    private String mPhoneNumberKey = null;  // the ID of a specific phone number
    private String mPhone = null;           // The phone number w/out any extra characters (e.g. "5551234567")
    private String mCountryCode = null;     // E.g. 1 for USA
    private String mCarrierId = null;       
    private String mStatus = null;
    private String mHouseholdMemberId = null;
    
    /**
     * Every new number starts with country code "1"; callers can replace it with setCountryCode.
     */
    public AccountPhoneNumber()
    {
        // Default to US
        setCountryCode("1");
    }
    
    public String getPhoneNumberKey() { return mPhoneNumberKey; }
    public void setPhoneNumberKey(String key) { mPhoneNumberKey = key; }
    
    public String getPhoneNumber() { return mPhone; }
    public void setPhoneNumber(String number) 
    {
        // A changed number is a different phone number, so the old status no longer applies.
        if (mPhone != null && !mPhone.equals(number))
            mStatus = null;
        
        mPhone = number;
    }
    
    public String getCountryCode() { return mCountryCode; }
    public void setCountryCode(String code) { mCountryCode = code; }
    
    public String getCarrierId() { return mCarrierId; }
    public void setCarrierId(String carrierId) { mCarrierId = carrierId; }

    public void setStatus(String status) { mStatus = status; }
    public String getStatus() { return mStatus; }
    
    public String getHouseholdMemberId() { return mHouseholdMemberId; }
    public void setHouseholdMemberId(String id) { mHouseholdMemberId = id; }

}
