/*
 * Holds phone settings as a singleton JSON document whose phones array lists each number with the
 * household members it applies to. On first access the array is unpacked into a map keyed by
 * member id, and edits go to that map. The map is written back into the phones array only when the
 * JSON is requested through getJSONObject or getJSONString, and only if an edit was made.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSettings extends Model {
    
    private static final String LOG = "json";
    private static final String PHONES = "phones";
    private static final String ID_PHONE_SETTINGS = "phoneSettingsId";

    /**
     * Set by any edit and never cleared, so every later serialisation rebuilds the phones array
     * from the map.
     */
    private boolean mIsModified = false;
    /**
     * Lazily built cache of member id to number; null until the first lookup or edit.
     */
    private Map<String, AccountPhoneNumber> mMap;

    public PhoneSettings(String json) {
        super(json);
    }

    public PhoneSettings(JSONObject obj) {
        super(obj);
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public String getId() {
        return ID_PHONE_SETTINGS;
    }

    public AccountPhoneNumber getAccountPhoneNumber(String householdMemberId) {
        if (mMap == null) {
            mMap = new HashMap<String, AccountPhoneNumber>();
            // One phone object may list several members; each gets its own AccountPhoneNumber, so
            // a number shared by two members becomes two map entries. Phone objects without a
            // phone value are skipped.
            JSONArray phones = getOrCreateChildArray(PHONES);
            for (int i = 0; i < phones.length(); i++) {
                try {
                    JSONObject phoneObject = phones.getJSONObject(i);
                    String phone = phoneObject.optString("phone", null);
                    if (phone != null) {
                        String phoneNumberKey = phoneObject.optString("phoneNumberKey");
                        // Country code defaults to 1 when absent, carrier id and status default to
                        // null, and the key defaults to an empty string.
                        String countryCode = phoneObject.optString("countryCode", "1");
                        String carrierId = phoneObject.optString("carrierId", null);
                        String status = phoneObject.optString("status", null);
                        // If householdMembers is missing, getJSONArray throws and the catch drops
                        // this phone; entries already added from earlier phones remain.
                        JSONArray members = phoneObject.getJSONArray("householdMembers");
                        for (int j = 0; j < members.length(); j++) {
                            String memberId = members.getString(j);
                            AccountPhoneNumber number = new AccountPhoneNumber();
                            number.setPhoneNumberKey(phoneNumberKey);
                            number.setPhoneNumber(phone);
                            number.setCountryCode(countryCode);
                            number.setCarrierId(carrierId);
                            number.setStatus(status);
                            number.setHouseholdMemberId(memberId);
                            mMap.put(memberId, number);
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.log(LOG, e.getMessage(), e);
                }
            }
        }

        return mMap.get(householdMemberId);
    }

    /**
     * A null number removes the member. If the map was never loaded, it is loaded from the phones
     * array first.
     */
    public void setAccountPhoneNumber(String householdMemberId, AccountPhoneNumber number) {
        mIsModified = true;
        if (mMap == null) {
            // Fills the map from the JSON before editing so existing numbers are not lost when the
            // array is rebuilt.
            getAccountPhoneNumber(householdMemberId);
        }
        if (number == null) {
            mMap.remove(householdMemberId);
        } else {
            mMap.put(householdMemberId, number);
        }
        markChanged();
    }

    private void updateJSONObject() {
        if (mIsModified) {
            // Rebuilds the array from scratch with one phone object per member, so two members
            // sharing a number are written as two separate entries rather than one entry listing
            // both ids.
            clearChildArray("phones");
            JSONArray phones = getOrCreateChildArray(PHONES);
            for (Map.Entry<String, AccountPhoneNumber> entry : mMap.entrySet()) {
                AccountPhoneNumber accountPhoneNumber = entry.getValue();
                JSONObject phoneObject = new JSONObject();
                try {
                    phoneObject.put("phoneNumberKey", accountPhoneNumber.getPhoneNumberKey());
                    phoneObject.put("phone", accountPhoneNumber.getPhoneNumber());
                    phoneObject.put("countryCode", accountPhoneNumber.getCountryCode());
                    phoneObject.put("carrierId", accountPhoneNumber.getCarrierId());
                    phoneObject.put("status", accountPhoneNumber.getStatus());
                    JSONArray array = new JSONArray();
                    array.put(entry.getKey());
                    phoneObject.put("householdMembers", array);
                    phones.put(phoneObject);
                } catch (JSONException e) {
                    LogUtils.log(LOG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public JSONObject getJSONObject() {
        // Syncs map edits into the JSON before the base class serialises it.
        updateJSONObject();
        return super.getJSONObject();
    }

    @Override
    public String getJSONString() {
        updateJSONObject();
        return super.getJSONString();
    }
}
