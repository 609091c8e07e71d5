/*
 * Holds one household member's JSON record (name, email and color index) as a child of a household
 * model, with getParentIdName reporting accountId. AllHouseholdMember is a synthetic member
 * standing for the whole household. Its id is fixed, and its name and color are read live from the
 * parent Household, so it only works under a Household parent that has its label set.
 */
package com.cyrazo.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseholdMember extends Model.Child {
	
	private static final String ACCOUNT_ID = "accountId";
	private static final String EMAIL = "email";
	private static final String COLOR_INDEX = "colorIndex";
	private static final String NAME = "name";
	private static final String ID = "id";

	public HouseholdMember(JSONObject obj) {
		super(obj);
	}

	public HouseholdMember(String json) {
		super(json);
	}
	
	protected HouseholdMember() {
	}

	public HouseholdMember(Model parent, JSONObject obj) {
		super(parent, obj);
	}

	/**
	 * Used when Household adds a member. The color is the only field set here, and the caller
	 * fills in the rest.
	 */
	public HouseholdMember(Model parent, int colorIndex) {
		super(parent);
		setColorIndex(colorIndex);
		
		// a newly created member starts out without pending changes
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

	/**
	 * An empty string counts as no email, the same as null.
	 */
	public boolean hasEmail() {
		String email = getEmail();
		return (email != null && email.length() > 0);
	}
	
	public static class AllHouseholdMember extends HouseholdMember {

		/**
		 * Passes 0 as the color, but getColorIndex is overridden, so callers never see that stored
		 * value.
		 */
		protected AllHouseholdMember(Model parent) {
			super(parent, 0);
		}

		@Override
		public String getName() {
			// Casts the parent to Household, so this member needs a Household parent; the name
			// stays null until Household.setAllMembersLabel is called.
			return ((Household)getParent()).getAllMembersLabel();
		}
		
		@Override
		public int getColorIndex() {
			return ((Household)getParent()).getHouseholdColorIndex();
		}

		@Override
		public String getId() {
			return "00000000-0000-0000-0000-000000000000";
		}

		@Override
		public boolean belongsInParentArray(JSONArray ids) {
			// Also claims membership when the id array is empty, which matches
			// Household.getMatchingMembers treating an empty list as everyone.
			return super.belongsInParentArray(ids) || ids.length() == 0;
		}

		@Override
		public boolean isAllMember() {
			return true;
		}

	}

	/**
	 * Overridden to true only by AllHouseholdMember, so callers can tell the synthetic entry
	 * apart.
	 */
	public boolean isAllMember() {
		return false;
	}
}
