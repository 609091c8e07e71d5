/*
 * Builds a household signup request as JSON with the fixed id constant. It has top-level fields
 * for cobrand, postal code, family name and password, plus two child arrays: adultUsers, of which
 * only index 0 is used, and legalAcceptances. The private set and getString overloads address a
 * key inside the object at a given index of a named array, and they create that array when it is
 * missing.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a household signup.
 */
public class HouseholdSignup extends Model {
    private static final String COBRAND = "cobrand";
    private static final String POSTAL_CODE = "postalCode";
    private static final String ADULT_USERS = "adultUsers";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String FAMILY_NAME = "familyName";
    private static final String PASSWORD = "password";
    private static final String LEGAL_ACCEPT = "legalAcceptances";

    public static final String ID = "householdSignup";

    public HouseholdSignup() {
    }

    public HouseholdSignup(String json) {
        super(json);
    }

    @Override
    public void setRandomId() {
        // We're not using this, don't need to create an id.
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

    private void set(String arrayName, int index, String key, String value) {
        try {
            JSONArray array = getOrCreateChildArray(arrayName);
            JSONObject adult;
            // Reuses the object at the index when one exists. Otherwise a new object is appended,
            // which lands at the index only if the array already has exactly that many entries.
            // For example, writing index 1 into an empty array puts the object at 0.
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

    private String getString(String arrayName, int index, String key) {
        try {
            // Even a read goes through getOrCreateChildArray, so it can add an empty array.
            JSONArray array = getOrCreateChildArray(arrayName);
            // The result is null when the index is out of range. A missing key makes
            // JSONObject.getString throw; the exception is logged and null is returned as well.
            if (array.length() > index) {
                return array.getJSONObject(index).getString(key);
            }
        } catch (JSONException e) {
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

    public void setAcceptTerms(boolean accept) {
        // Both entries are written in index order, so on an empty array each lands at its intended
        // slot. Declining removes the whole array.
        if (accept) {
            set(LEGAL_ACCEPT, 0, NAME, "privacy_policy_all_family_members");
            set(LEGAL_ACCEPT, 1, NAME, "privacy_policy_13_over_only");
        } else {
            clearChildren(LEGAL_ACCEPT);
        }
    }

    public boolean acceptedTerms() {
        // Only the first entry's name is checked, so any value at index 0 counts as acceptance.
        String policy = getString(LEGAL_ACCEPT, 0, NAME);
        return policy != null;
    }
}
