/*
 * Holds signup form data as one JSON record with a fixed id. Family name, password, postal code
 * and cobrand are flat fields. The first adult's name and email, and the legal acceptances, are
 * objects inside child arrays. The private indexed set and getString helpers address the object at
 * a position in a named array, creating the array and appending objects when needed.
 */
package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data entered during the signup process.
 */
public class HouseholdSignup extends Model
{
    public static final String ID = "householdSignup";
    private static final String ADULT_USERS = "adultUsers";
    private static final String FAMILY_NAME = "familyName";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String POSTAL_CODE = "postalCode";
    private static final String COBRAND = "cobrand";
    private static final String LEGAL_ACCEPT = "legalAcceptances";

    public HouseholdSignup()
    {
        super();
    }

    public HouseholdSignup(String jsonString)
    {
        super(jsonString);
    }

    /**
     * Left empty so no random id is assigned; getId returns the fixed ID constant instead.
     */
    @Override
    public void setRandomId()
    {
        // No IDs for us!
    }

    @Override
    public String getId()
    {
        return ID;
    }

    /**
     * Null because the id is not stored as a JSON field.
     */
    @Override
    protected String getIdFieldName()
    {
        return null;
    }

    public void setCobrand(String cobrand)
    {
        set(COBRAND, cobrand);
    }

    public String getCobrand()
    {
        return getString(COBRAND);
    }

    public void setPostalCode(String postalCode)
    {
        set(POSTAL_CODE, postalCode);
    }

    public String getPostalCode()
    {
        return getString(POSTAL_CODE);
    }

    /**
     * Writes key into the object at index in arrayName. If the array is shorter than that, a new
     * object is appended, so it only lands at index when the array length equals index. For
     * example, writing index 1 into an empty array stores the object at position 0.
     */
    private void set(String arrayName, int index, String key, String value)
    {
        try
        {
            JSONArray array = getOrCreateChildArray(arrayName);

            JSONObject adult;
            if (array.length() > index)
            {
                adult = array.getJSONObject(index);
            }
            else
            {
                adult = new JSONObject();
                array.put(adult);
            }

            adult.put(key, value);
        }
        catch (JSONException e)
        {
            LogUtils.log("model", "problem with JSON", e);
        }
    }

    /**
     * Creates the array if it is absent and returns null when no object exists at index. A missing
     * key throws inside the try, is logged, and also gives null.
     */
    private String getString(String arrayName, int index, String key)
    {
        try
        {
            JSONArray array = getOrCreateChildArray(arrayName);
            
            if (array.length() > index)
            {
                return array.getJSONObject(index).getString(key);
            }
        }
        catch (JSONException e)
        {
            LogUtils.log("model", "problem with JSON", e);
        } 

        return null;

    }

    public void setAdult1Name(String name)
    {
        set(ADULT_USERS, 0, NAME, name);
    }

    public String getAdult1Name()
    {
        return getString(ADULT_USERS, 0, NAME);
    }

    public void setAdult1Email(String email)
    {
        set(ADULT_USERS, 0, EMAIL, email);
    }

    public String getAdult1Email()
    {
        return getString(ADULT_USERS, 0, EMAIL);
    }

    public void setFamilyName(String name)
    {
        set(FAMILY_NAME, name);
    }

    public String getFamilyName()
    {
        return getString(FAMILY_NAME);
    }

    public void setPassword(String password)
    {
        set(PASSWORD, password);
    }

    public String getPassword()
    {
        return getString(PASSWORD);
    }

    /**
     * Accepting writes the two named policies to positions 0 and 1 in that order, so position 0
     * exists before 1 is written. Declining clears the whole array.
     */
    public void setAcceptTerms(boolean accept)
    {
        if (accept)
        {
            set(LEGAL_ACCEPT, 0, NAME, "privacy_policy_all_family_members");
            set(LEGAL_ACCEPT, 1, NAME, "privacy_policy_13_over_only");
        }
        else
        {
            clearChildren(LEGAL_ACCEPT);
        }
    }

    /**
     * Checks only the name of the first acceptance object.
     */
    public boolean acceptedTerms()
    {
        String policy = getString(LEGAL_ACCEPT, 0, NAME);
        return policy != null;
    }
}
