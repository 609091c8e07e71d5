/*
 * Builds the JSON body for signing up a new household. It holds top-level postal code, cobrand,
 * family name and password fields. An adultUsers array's first object holds the first adult's name
 * and email, and a legalAcceptances array holds policy names. Every instance reports the same
 * fixed id, and setRandomId does nothing. The private indexed set and getString helpers read and
 * write keys on objects inside those child arrays.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields sent when signing up a new household.
 */
public class HouseholdSignup extends Model {
	
	private static final String POSTAL_CODE = "postalCode";
	private static final String COBRAND = "cobrand";
	private static final String ADULT_USERS = "adultUsers";
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String FAMILY_NAME = "familyName";
	private static final String PASSWORD = "password";
	private static final String LEGAL_ACCEPT = "legalAcceptances";

	public static final String ID="householdSignup";

	public HouseholdSignup() {
	}

	public HouseholdSignup(String json) {
		super(json);
	}

	@Override
	public void setRandomId() {
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected String getIdFieldName() {
		return null;
	}


	public void setCobrand(String cobrand) {
		set(COBRAND, cobrand);
	}

	public String getCobrand() {
		return getString(COBRAND);
	}

	public void setPostalCode(String postalCode) {
		set(POSTAL_CODE, postalCode);
	}

	public String getPostalCode() {
		return getString(POSTAL_CODE);
	}

	/**
	 * Writes the key into the object at index, appending one new object when the array is too
	 * short. Because only one object is appended, a write at index 1 on an empty array lands at
	 * index 0. Callers therefore write index 0 before index 1.
	 */
	private void set(String arrayName, int index, String key, String value) {
		try { 
			JSONArray array = getOrCreateChildArray(arrayName);
			JSONObject adult;
			if (array.length() > index) {
				adult = array.getJSONObject(index);
			} else {
				adult = new JSONObject();
				array.put(adult);
			}
			adult.put(key, value);
		} catch (JSONException e) {
			LogUtils.log("model", "problem with JSON", e);
		}
	}

	/**
	 * Returns null when the index is past the end of the array, or when JSONObject.getString
	 * throws because the key is missing; that exception is logged.
	 */
	private String getString(String arrayName, int index, String key) {
		try { JSONArray array = getOrCreateChildArray(arrayName);
			if (array.length() > index) {
				return array.getJSONObject(index).getString(key);
			}
		}
		catch(JSONException e) {
			LogUtils.log("model", "problem with JSON", e);
		}
		return null;
	}
	
	public void setAdult1Name(String name) {
		set(ADULT_USERS, 0, NAME, name);
	}
	
	public String getAdult1Name() {
		return getString(ADULT_USERS, 0, NAME);
	}

	public void setAdult1Email(String email) {
		set(ADULT_USERS, 0, EMAIL, email);
	}
	
	public String getAdult1Email() {
		return getString(ADULT_USERS, 0, EMAIL);
	}

	public void setFamilyName(String name) {
		set(FAMILY_NAME, name);
	}
	
	public String getFamilyName() {
		return getString(FAMILY_NAME);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}

	public String getPassword() {
		return getString(PASSWORD);
	}
	
	/**
	 * Accepting writes two policy names at indexes 0 and 1, in that order. Declining removes the
	 * whole array.
	 */
	public void setAcceptTerms(boolean accept) {
		if(accept) {
			set(LEGAL_ACCEPT, 0, NAME, "privacy_policy_all_family_members");
			set(LEGAL_ACCEPT, 1, NAME, "privacy_policy_13_over_only");
			return;
		}
		clearChildren(LEGAL_ACCEPT);
	}
	
	/**
	 * Checks only that the first acceptance entry has a name.
	 */
	public boolean acceptedTerms() {
		String policy = getString(LEGAL_ACCEPT, 0, NAME);
		return policy != null;
	}
}
