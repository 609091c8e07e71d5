package com.cyrazo.androidfree.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for a message sent to family members.
 *
 */
public class FamilyMessage extends Model {

	// Field on the server in JSON
	private static final String ID = "id";
	private static final String TEXT = "text";
	private static final String ORIGINATING_FEATURE = "originatingFeature";
	private static final String SENDER_ID = "senderId";
	private static final String RECIPIENT_IDS = "recipientIds";

	// Constants for the known values of other fields on the message
	public static final String NOTIFY_FAMILY_ORIGINATING_FEATURE = "AppointmentArrival";

	public FamilyMessage(JSONObject jsonObj) {
		super(jsonObj);
	}

	public FamilyMessage(String jsonString) {
		super(jsonString);
	}

	public FamilyMessage() {
		super();
	}

	@Override
	protected String getIdFieldName() {
		return ID;
	}
	
	/**
	 * Set the text of the message. 
	 */
	public void setText(String text) {
		set(TEXT, text);
	}

	/**
	 * Get the text of the message.
	 */
	public String getText() {
		return getString(TEXT);
	}

	/**
	 * Set the feature the message originated from.
	 */
	public void setOriginatingFeature(String originatingFeature) {
		set(ORIGINATING_FEATURE, originatingFeature);
	}
	
	public String getOriginatingFeature() {
		return getString(ORIGINATING_FEATURE);
	}
	
	/**
	 * Set the id of the message's sender.
	 */
	public void setSenderId(String senderId) {
		set(SENDER_ID, senderId);
	}

	public String getSenderId() {
		return getString(SENDER_ID);
	}
	/**
	 * Set the ids of the message's recipients.
	 */
	public void setRecipientIds(String[] array) {
		setStringArray(RECIPIENT_IDS, array);
	}

	public String[] getRecipientIds() {
		return getStringArray(RECIPIENT_IDS);
	}

	/**
	 * Return true if this message has the given member as a recipient.
	 */
	public boolean hasRecipient(Model m) {
		// Membership is decided by the given model's own belongsInParentArray check against the
		// recipient id array.
		JSONArray array = getOrCreateChildArray(RECIPIENT_IDS);
		return m.belongsInParentArray(array);
	}

	/**
	 * Get recipients from a message as HouseholdMember objects.
	 */
	public List<HouseholdMember> getRecipientSet(Household h) {
		JSONArray array = getOrCreateChildArray(RECIPIENT_IDS);
		// Returns household members whose ids appear in the recipient array. Ids without a
		// matching member are not turned into members here.
		return h.getMatchingMembers(array, false);
	}

	/**
	 * Clear all recipients from a message.
	 */
	public void clearRecipientSet() {
		clearChildArray(RECIPIENT_IDS);
	}

	/**
	 * Add a recipient to the message.
	 */
	public void addRecipient(HouseholdMember member) {
		// Adding a member who is already a recipient does nothing, so each id appears at most once
		// through this method.
		if (!hasRecipient(member)) {
			JSONArray array = getOrCreateChildArray(RECIPIENT_IDS);
			// Only the member id is stored, not the member object.
			array.put(member.getId());
		}
	}
}
