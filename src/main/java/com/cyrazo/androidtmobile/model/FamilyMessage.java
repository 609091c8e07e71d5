/*
 * Models a family message with text, a sender id, an originating feature and an array of recipient
 * ids. Recipients can be set as a whole array, added one at a time or cleared. hasRecipient and
 * getRecipientSet both read the same recipientIds child array that addRecipient appends to.
 * getRecipientSet resolves those ids to household members.
 */
package com.cyrazo.androidtmobile.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMessage extends Model {
	/**
	 * Originating feature value meant for setOriginatingFeature.
	 */
	public static final String NOTIFY_FAMILY_ORIGINATING_FEATURE = "AppointmentArrival";
	private static final String ID = "id";
	private static final String TEXT = "text";
	private static final String ORIGINATING_FEATURE = "originatingFeature";
	private static final String SENDER_ID = "senderId";
	private static final String RECIPIENT_IDS = "recipientIds";

	public FamilyMessage(JSONObject ob) {
		super(ob);
	}

	public FamilyMessage(String string) {
		super(string);
		
	}

	public FamilyMessage() {
		super();
	}

	@Override
	protected String getIdFieldName() {
		return ID;
	}
	
	public void setText(String text){
		set(TEXT, text);
	}
	
	public String getText(){
		return getString(TEXT);
	}
	
	public void setOriginatingFeature(String originatingFeature){
		set(ORIGINATING_FEATURE, originatingFeature);
	}
	
	public String getOriginatingFeature(){
		return getString(ORIGINATING_FEATURE);
	}
	
	public void setSenderId(String senderId){
		set(SENDER_ID, senderId);
	}
	
	public String getSenderId(){
		return getString(SENDER_ID);
	}

	public void setRecipientIds(String[] ids) {
		setStringArray(RECIPIENT_IDS, ids);
	}
	
	public String[] getRecipientIds() {
		return getStringArray(RECIPIENT_IDS);
	}
	
	/**
	 * Membership is decided by the member's own belongsInParentArray check against the
	 * recipientIds array.
	 */
	public boolean hasRecipient(Model member) {
		JSONArray recipientArray = getOrCreateChildArray(RECIPIENT_IDS);
		return member.belongsInParentArray(recipientArray);
	}
	
	/**
	 * Matching against the household is done by Household.getMatchingMembers on the raw id array.
	 */
	public List<HouseholdMember> getRecipientSet(Household household) {
		JSONArray recipientArray = getOrCreateChildArray(RECIPIENT_IDS);
		return household.getMatchingMembers(recipientArray, false);
	}
	
	public void clearRecipientSet() {
		clearChildArray(RECIPIENT_IDS);
	}
	
	/**
	 * Appends only when hasRecipient says the member is absent, so adding the same member twice
	 * stores its id once.
	 */
	public void addRecipient(HouseholdMember member) {
		if (!hasRecipient(member)) {
			JSONArray recipientArray = getOrCreateChildArray(RECIPIENT_IDS);		
			recipientArray.put(member.getId());
		}
	}
}
