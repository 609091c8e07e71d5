/*
 * Represents one household member as a child JSON record holding name, color index and email. The
 * nested AllHouseholdMember is a synthetic entry for the whole household; its name, color and id
 * come from the parent Household and not from its own JSON.
 */
package com.cyrazo.androidfree.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseholdMember extends Model.Child
{
	private static final String ID = "id";
	private static final String ACCOUNT_ID = "accountId";
    private static final String NAME = "name";
    private static final String COLOR_INDEX = "colorIndex";
    private static final String EMAIL = "email";
    
    /**
     * Needs a Household parent, because each override casts getParent() to Household.
     */
    public static class AllHouseholdMember extends HouseholdMember
    {
    	
        protected AllHouseholdMember(Model parent)
        {
            super(parent, Household.DEFAULT_COLOR_INDEX);
        }

        @Override
        public String getName()
        {
            return ((Household) getParent()).getAllMembersLabel();
        }

        @Override
        public int getColorIndex()
        {
        	return ((Household)getParent()).getHouseholdColorIndex();
        }
        
        @Override
        public String getId()
        {
            return "00000000-0000-0000-0000-000000000000";
        }

        /**
         * Also counts as belonging when ids is empty, keeping the rule that an empty id list means
         * everyone.
         */
        @Override
        public boolean belongsInParentArray(JSONArray ids)
        {
            return super.belongsInParentArray(ids) || ids.length() == 0;
        }

        @Override
        public boolean isAllMember()
        {
            return true;
        }
    };

    public HouseholdMember(JSONObject jsonObj)
    {
        super(jsonObj);
    }

    protected HouseholdMember()
    {

    }
    
    public HouseholdMember(Model parent, JSONObject jsonObj)
    {
        super(parent, jsonObj);
    }

    public HouseholdMember(String jsonString)
    {
        super(jsonString);
    }

    /**
     * clearChanged runs after setColorIndex, so whatever it resets also covers the initial color.
     */
    public HouseholdMember(Model parent, int colorIndex)
    {
        super(parent);
        setColorIndex(colorIndex);
        clearChanged();

    }

    @Override
    public String getIdFieldName()
    {
        return ID;
    }

    public String getName()
    {
        return getString(NAME);
    }

    public void setName(String name)
    {
        set(NAME, name);
    }

    public int getColorIndex()
    {
        return getInt(COLOR_INDEX);
    }

    public void setColorIndex(int index)
    {
        set(COLOR_INDEX, index);
    }

    /**
     * The parent's id is stored under accountId, while the member's own id uses the id key.
     */
    protected String getParentIdName()
    {
        return ACCOUNT_ID;
    }

    /**
     * Returns the name, which can be null when no name is stored.
     */
    @Override
    public String toString()
    {
        return getName();
    }

    public String getEmail()
    {
    	return getString(EMAIL);
    }
    
    public void setEmail(String email)
    {
    	set(EMAIL, email);
    }

    /**
     * False for a null or empty email.
     */
    public boolean hasEmail()
    {
    	String email = getEmail();

    	return (email != null && email.length() > 0);
    }

    public boolean isAllMember()
    {
        return false;
    }
}
