/*
 * Model for a family message with text, a sender id, an originating feature and a recipientIds
 * array of member ids. Recipients can be set all at once as a string array or added one member at
 * a time. addRecipient checks membership first, so the same id is not stored twice.
 * getRecipientSet turns the stored ids into HouseholdMember objects through the Household it is
 * given.
 */
package com.cyrazo.androidsony.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMessage extends Model {
    private static final String TEXT = "text";
    /**
     * Value passed to setOriginatingFeature for messages raised by appointment arrivals.
     */
    public  static final String NOTIFY_FAMILY_ORIGINATING_FEATURE = "AppointmentArrival";
	
	private static final String ORIGINATING_FEATURE = "originatingFeature";
	private static final String RECIPIENT_IDS = "recipientIds";
	private static final String ID = "id";
	private static final String SENDER_ID = "senderId";
	
	public FamilyMessage(JSONObject jo) {
		super(jo);
	}

	public FamilyMessage(String json) {
		super(json);
	}
	
	public FamilyMessage() {
		
	}
	
	@Override
	protected String getIdFieldName() {
		return ID;
	}
	
	public void setText(String text) {
		set(TEXT, text);
	}
	
	public String getText() {
		return getString(TEXT);
	}
	
	public void setOriginatingFeature(String feature) {
		set(ORIGINATING_FEATURE, feature);
	}
	
	public String getOriginatingFeature() {
		return getString(ORIGINATING_FEATURE);
	}
	
	public void setSenderId(String senderId) {
		set(SENDER_ID, senderId);
	}
	
	public String getSenderId() {
	    return getString(SENDER_ID);
	}
	
	public void setRecipientIds(String[] ids) {
	    setStringArray(RECIPIENT_IDS, ids);
	}
	
	public String[] getRecipientIds() {
	    return getStringArray(RECIPIENT_IDS);
	}
	
	/**
	 * Membership is decided by the member's belongsInParentArray test against the stored recipient
	 * id array.
	 */
	public boolean hasRecipient(Model member) {
	    JSONArray recipientArray = getOrCreateChildArray(RECIPIENT_IDS);
	    return member.belongsInParentArray(recipientArray);
       
	}
	
	/**
	 * Resolves the stored ids through the household, so ids with no matching member there are not
	 * in the returned list.
	 */
	public List<HouseholdMember> getRecipientSet(Household household) {
	    JSONArray json = getOrCreateChildArray(RECIPIENT_IDS);
	    return household.getMatchingMembers(json, false);
	}
	
	public void clearRecipientSet() {
	    clearChildArray(RECIPIENT_IDS);
	}
	
	/**
	 * Adding the same member twice leaves a single entry, because the id is appended only when
	 * hasRecipient is false.
	 */
	public void addRecipient(HouseholdMember memberModel) {
	    if (!hasRecipient(memberModel)) {
	        JSONArray recipientIds = getOrCreateChildArray(RECIPIENT_IDS);     
	        recipientIds.put(memberModel.getId());
	    }
	}

}
