/*
 * Models a message with text, an originating feature, a sender id and a JSON array of recipient
 * ids. Recipients are kept as ids only: addRecipient appends an id unless hasRecipient already
 * finds the member, and getRecipientSet maps the stored ids back to HouseholdMember objects
 * through the given household.
 */
package com.cyrazo.android.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMessage extends Model {
    public FamilyMessage(JSONObject obj) {
        super(obj);
    }

    public FamilyMessage(String entireJsonAsString) {
        super(entireJsonAsString);
    }

    public FamilyMessage() {
        super();
    }
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String ORIGINATING_FEATURE = "originatingFeature";
    private static final String SENDER_ID = "senderId";
    private static final String RECIPIENT_IDS = "recipientIds";
    public static final String NOTIFY_FAMILY_ORIGINATING_FEATURE = "AppointmentArrival";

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

    public void setOriginatingFeature(String originatingFeature) {
        set(ORIGINATING_FEATURE, originatingFeature);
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

    public void setRecipientIds(String[] MemberIds) {
        setStringArray(RECIPIENT_IDS, MemberIds);
    }

    public String[] getRecipientIds() {
        return getStringArray(RECIPIENT_IDS);
    }

    /**
     * The membership test is delegated to the member's own belongsInParentArray, given the raw id
     * array.
     */
    public boolean hasRecipient(Model member) {
        JSONArray recipients = getOrCreateChildArray(RECIPIENT_IDS);
        return (member.belongsInParentArray(recipients));
    }
    
    /**
     * Passes the raw id array to the household, which picks out the matching members.
     */
    public List<HouseholdMember> getRecipientSet(Household household) {
        JSONArray recipients = getOrCreateChildArray(RECIPIENT_IDS);
        return household.getMatchingMembers(recipients, false);
    }

    public void clearRecipientSet() {
        clearChildArray(RECIPIENT_IDS);
    }
    
    /**
     * The hasRecipient check keeps an id from being appended twice through this method.
     */
    public void addRecipient(HouseholdMember recipient) {
        if (!hasRecipient(recipient)) {
            JSONArray recipientIds = getOrCreateChildArray(RECIPIENT_IDS);
            recipientIds.put(recipient.getId());
        }
    }
}
