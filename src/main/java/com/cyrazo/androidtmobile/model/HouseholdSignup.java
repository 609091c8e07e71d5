/*
 * Builds the JSON body for a new household signup. Cobrand, postal code, family name and password
 * are flat fields. Two object arrays, adultUsers and legalAcceptances, are addressed by index. The
 * id is fixed and there is no id field, and setRandomId does nothing, so the id never changes. The
 * private indexed set and getString helpers create an array when it is missing.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseholdSignup extends Model {
    private static final String COBRAND = "cobrand";
    private static final String POSTAL_CODE = "postalCode";

    public static final String ID = "householdSignup";
    private static final String FAMILY_NAME = "familyName";
    private static final String ADULT_USERS = "adultUsers";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String LEGAL_ACCEPT = "legalAcceptances";

    public HouseholdSignup() {
        // nothing to do
    }

    public HouseholdSignup(String json) {
        super(json);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void setRandomId() {
        // no-op
    }

    @Override
    protected String getIdFieldName() {
        // this object does not have an id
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
     * When the index is past the end, only one new object is appended. So setting index 1 on an
     * empty array fills slot 0, and callers must fill indexes in order, as setAcceptTerms does
     * with 0 and then 1.
     */
    private void set(String arrayName, int index, String key, String val) {
        try {
            JSONArray array = getOrCreateChildArray(arrayName);
            JSONObject userObject;
            if (array.length() > index) {
                userObject = array.getJSONObject(index);
            } else {
                userObject = new JSONObject();
                array.put(userObject);
            }
            userObject.put(key, val);
        } catch (JSONException e) {
            LogUtils.log("model", "problem with JSON", e);
        }
    }
    /**
     * Reading also creates the array if it is missing. An index past the end gives null, and a
     * missing key makes org.json throw, which is logged and returns null.
     */
    private String getString(String arrayName, int index, String key) {
        try {
            JSONArray array = getOrCreateChildArray(arrayName);
            if (array.length() > index) {
                return array.getJSONObject(index).getString(key);
            } else {
                return null;
            }
        } catch (JSONException e) {
            LogUtils.log("model", "problem with JSON", e);
            return null;
        }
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
        String ret = getString(ADULT_USERS, 0, EMAIL);
        return ret;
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
        // if checked, accept both privacy policies
        // if unchecked, clear the "legalAcceptances" array
        if (accept) {
            set(LEGAL_ACCEPT, 0, NAME, "privacy_policy_all_family_members");
            set(LEGAL_ACCEPT, 1, NAME, "privacy_policy_13_over_only");
        } else {
            // Removes the whole array, so acceptedTerms then returns false.
            clearChildren(LEGAL_ACCEPT);
        }
    }

    public boolean acceptedTerms() {
        // Only the first acceptance entry's name is checked; its presence alone means the terms
        // were accepted.
        String name = getString(LEGAL_ACCEPT, 0, NAME);
        if(name == null)
            return false;
        else
            return true;
    }
}
