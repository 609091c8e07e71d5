/*
 * Maps household members to phone numbers, backed by a "phones" JSON array in which each entry
 * holds one number and the members sharing it. The array is parsed lazily into a map keyed by
 * member on first lookup. Edits go to the map and set a modified flag, and the JSON is rebuilt
 * from the map only inside getJSONObject or getJSONString, so serialising must go through those.
 * After any edit, each rebuilt entry names a single member.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSettings extends Model {
	private static final String ID_PHONE_SETTINGS = "phoneSettingsId";
	private static final String PHONES = "phones";
	
	private static final String LOG = "json";

	/**
	 * Stays false until the first set call; until then the original array is serialised untouched.
	 */
	private boolean mIsModified = false;
	/**
	 * Null until the first lookup; keyed by household member id.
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
	
	public void setRandomId() {}
	public void setId(String id){}
	
	@Override
	public String getId() {
		return ID_PHONE_SETTINGS;
	}
	
	public AccountPhoneNumber getAccountPhoneNumber(String householdMemberId) {
		if (mMap == null) {
			mMap = new HashMap<String, AccountPhoneNumber>();
			JSONArray phones = getOrCreateChildArray(PHONES);
			for (int i = 0; i < phones.length(); i++) {
				try {
					JSONObject o = phones.getJSONObject(i);
					// An entry without a phone value is skipped entirely.
					String phone = o.optString("phone", null);
					if (phone != null) {
						String phoneNumberKey = o.optString("phoneNumberKey");
						// The country code defaults to "1" when absent.
						String countryCode = o.optString("countryCode", "1");
						String carrierId = o.optString("carrierId", null);
						String status = o.optString("status", null);
						// A missing householdMembers array throws here, so this entry is logged
						// and dropped while later entries are still read.
						JSONArray members = o.getJSONArray("householdMembers");
						for (int j = 0; j < members.length(); j++) {
							String memberId = members.getString(j);
							AccountPhoneNumber number = new AccountPhoneNumber();
							number.setPhoneNumberKey(phoneNumberKey);
							number.setPhoneNumber(phone);
							number.setCountryCode(countryCode);
							number.setCarrierId(carrierId);
							number.setStatus(status);
							number.setHouseholdMemberId(memberId);
							// A member listed under several numbers keeps the last one read.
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
	
	public void setAccountPhoneNumber(String householdMemberId, AccountPhoneNumber number) {
		mIsModified = true;
		
		if (mMap == null) {
			// Forces the lazy parse so the map holds the existing numbers before this change is
			// applied.
			getAccountPhoneNumber(householdMemberId);
		}

		// A null number removes the member's entry.
		if (number == null) {
			mMap.remove(householdMemberId);
		} else {
			mMap.put(householdMemberId, number);
		}
		markChanged();
	}
	
	private void updateJSONObject() {
		if (mIsModified) {
			// The array is cleared and rebuilt so it matches the map exactly, removals included.
			clearChildArray(PHONES);
			JSONArray phones = getOrCreateChildArray(PHONES);
			for (Map.Entry<String, AccountPhoneNumber> entry : mMap.entrySet()) {
				AccountPhoneNumber apn = entry.getValue();
				JSONObject o = new JSONObject();
				try {
					o.put("phoneNumberKey", apn.getPhoneNumberKey());
					o.put("phone", apn.getPhoneNumber());
					o.put("countryCode", apn.getCountryCode());
					o.put("carrierId", apn.getCarrierId());
					o.put("status", apn.getStatus());
					JSONArray array = new JSONArray();
					// Writes one member per entry: a number shared by members a and b becomes two
					// entries.
					array.put(entry.getKey());
					o.put("householdMembers", array);
					phones.put(o);
				} catch (JSONException e) {
					LogUtils.log(LOG, e.getMessage(), e);
				}
			}
		}
	}
	
	@Override
	public JSONObject getJSONObject() {
		updateJSONObject();
		return super.getJSONObject();
	}
	
	@Override
	public String getJSONString() {
		updateJSONObject();
		return super.getJSONString();
	}
}
