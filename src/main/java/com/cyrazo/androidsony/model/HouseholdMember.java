/*
 * Wraps one household member JSON object holding a name, an email and a colorIndex, linked to its
 * parent household through Model.Child. The nested AllHouseholdMember is the synthetic member for
 * everyone. It answers its name and color from its parent and returns a fixed id, and it also
 * counts as belonging to an empty id array. Its parent must be a Household, because its overrides
 * cast getParent to one.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Household member JSON object.
 */
public class HouseholdMember extends Model.Child {
    private static final String ID = "id";
    private static final String ACCOUNT_ID = "accountId";
    private static final String EMAIL = "email";
    private static final String NAME = "name";
    private static final String COLOR_INDEX = "colorIndex";

    public HouseholdMember(JSONObject obj) {
        super(obj);
    }

    protected HouseholdMember() {}

    public HouseholdMember(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public HouseholdMember(String json) {
        super(json);
    }

    /**
     * Household uses this constructor to create new members with a chosen free color index.
     */
    public HouseholdMember(Model parent, int colorIndex) {
        super(parent);

        setColorIndex(colorIndex);

        // A freshly created member starts out not marked as changed.
        clearChanged();
    }

    @Override
    public String getIdFieldName() {
        return ID;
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

    public void setColorIndex(int index) {
        set(COLOR_INDEX, index);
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

    public boolean hasEmail() {
        String email = getEmail();
        // Null and empty emails count as absent, while a string of spaces counts as present.
        return email != null && email.length() > 0;
    }

    public boolean isAllMember() {
        return false;
    }

    public static class AllHouseholdMember extends HouseholdMember {
        protected AllHouseholdMember(Model parent) {
            // The stored color starts at 0, but getColorIndex is overridden, so reads through it
            // return the household index instead.
            super(parent, 0);
        }

        @Override
        public String getName() {
            return ((Household) getParent()).getAllMembersLabel();
        }

        @Override
        public int getColorIndex() {
            return ((Household) getParent()).getHouseholdColorIndex();
        }

        @Override
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }

        @Override
        public boolean belongsInParentArray(JSONArray ids) {
            // Besides the inherited test, an empty id array also counts as a match, just as
            // Household.getMatchingMembers treats an empty list as everyone.
            return super.belongsInParentArray(ids) || ids.length() == 0;
        }

        @Override
        public boolean isAllMember() {
            return true;
        }
    }
}
