/*
 * Holds one account phone number as plain fields: its key, the number, country code, carrier id,
 * status and household member id. The status constants list the status values, and the other
 * constants name each field's key. A new instance starts with country code "1". Replacing an
 * existing number with a different one clears the status.
 */
package com.cyrazo.androidsony.model;

/**
 * Represents ONE phone number associated with the user's account.
 */
public class AccountPhoneNumber {
	/**
	 * Status values compared against whatever setStatus stores; nothing here checks that a stored
	 * status is one of them.
	 */
	public static final String STATUS_OPT_OUT = "OPTOUT";
	public static final String STATUS_OK = "OK";
	public static final String STATUS_PENDING = "PENDINGVERIFICATION";
	public static final String STATUS_COZI_ERROR = "COZIERROR";
	public static final String STATUS_CARRIER_ERROR = "CARRIERERROR";
	public static final String STATUS_CARRIER_BLOCKED = "CARRIERBLOCKED";
	public static final String STATUS_CARRIER_ACCOUNT_ERROR = "CARRIERACCOUNTERROR";
	public static final String STATUS_UNKNOWN_ERROR = "UNKNOWNERROR";
	public static final String STATUS_UNDELIVERABLE_NUMBER = "UNDELIVERABLENUMBER";
	public static final String STATUS_UNSUPPORTED_CARRIER = "UNSUPPORTEDCARRIER";
	static final String PHONE_NUMBER_KEY = "phoneNumberKey";
	static final String PHONE = "phone";
	static final String COUNTRY_CODE = "countryCode";
	static final String CARRIER_ID = "carrierId";
	static final String HOUSEHOLD_MEMBERS = "householdMembers";
	static final String STATUS = "status";
	
	private String mPhoneNumberKey = null;
	private String mPhone = null;
	private String mCountryCode = null;
	private String mCarrierId = null;
	private String mStatus = null;
	private String mHouseholdMemberId = null;
	
	public AccountPhoneNumber() {
		// A new number gets country code "1" until setCountryCode replaces it.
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
	
	public void setPhoneNumber(String number) {
		// The status is cleared only when an earlier number exists and differs, so "5550100" to
		// "5550101" clears it. The first assignment, or setting the same number again, keeps it;
		// replacing a number with null also clears it.
		if (mPhone != null && !mPhone.equals(number)) {
			mStatus = null; // reset status so we don't think it's valid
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
