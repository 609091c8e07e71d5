/*
 * Represents one household person as a child JSON object that holds a name, an email and a color
 * index. The object is identified by its id field and tied to its parent through accountId. The
 * nested AllHouseholdMember stands for the whole household. It reads its name label and color from
 * the parent Household, reports a fixed id, and also counts as belonging to an empty parent array.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseholdMember extends Model.Child {

    private static final String COLOR_INDEX = "colorIndex";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String ID = "id";
    private static final String ACCOUNT_ID = "accountId";

    public HouseholdMember(JSONObject json) {
        super(json);
    }

    public HouseholdMember(String jsonString) {
        super(jsonString);
    }

    protected HouseholdMember() {
        super();
    }

	@Override
	public String getIdFieldName() {
		return ID;
	}

    public HouseholdMember(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public HouseholdMember(Model parent, int colorIndex) {
        super(parent);
        setColorIndex(colorIndex);
        clearChanged();
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        set(NAME, name);
    }

    public int getColorIndex() {
        return getInt(COLOR_INDEX);
    }

    public void setColorIndex(int colorIndex) {
        set(COLOR_INDEX, colorIndex);
    }

    protected String getParentIdName() {
        return ACCOUNT_ID;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getEmail() {
        return getString(EMAIL);
    }
    public void setEmail(String email) {
        set(EMAIL, email);
    }


    /**
     * A null email and an empty email both count as no email.
     */
    public boolean hasEmail() {
    	String email = getEmail();
    	return (email != null && email.length() > 0);
    }

    /**
     * if true, this is the fake person that means "all".
     */
    public boolean isAllMember() {
        return false;
    }

    /**
     * A special child class of HouseholdMember that stands for all members
     * of the household.
     */
    public static class AllHouseholdMember extends HouseholdMember {

        /**
         * Passes color 0 to the base constructor, but getColorIndex is overridden to read the
         * household color instead.
         */
        protected AllHouseholdMember(Model parent) {
            super(parent, 0);
        }

        @Override
        public String getName() {
            // Casts the parent to Household, so the parent must be a Household; the name stays
            // null until setAllMembersLabel has been called.
            return ((Household) this.getParent()).getAllMembersLabel();
        }

        @Override
        public int getColorIndex() {
            return ((Household) this.getParent()).getHouseholdColorIndex();
        }

        @Override
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }

        @Override
        public boolean belongsInParentArray(JSONArray containerArray) {
            // Adds one more case to the base rule: an empty container array also counts as this
            // member's array.
            return super.belongsInParentArray(containerArray)
                    || containerArray.length() == 0;
        }

        @Override
        public boolean isAllMember() {
            return true;
        }
    }
}
