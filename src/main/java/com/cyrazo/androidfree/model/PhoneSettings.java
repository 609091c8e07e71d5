/*
 * Maps household member ids to phone entries stored in a "phones" JSON array. The first lookup
 * builds the map lazily and turns each phone entry into one AccountPhoneNumber per listed member.
 * setAccountPhoneNumber changes only the map and flags it as modified. getJSONObject and
 * getJSONString then rewrite the array from the map before returning. The id is fixed, and the id
 * setters do nothing.
 */
package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSettings extends Model {
    private static final String LOG = "json"; //$NON-NLS-1$
    private static final String ID_PHONE_SETTINGS = "phoneSettingsId"; //$NON-NLS-1$
    private static final String PHONES = "phones"; //$NON-NLS-1$
    /**
     * Starts as null and stays null until the first lookup or set, which loads it from the stored
     * array. Keys are member ids.
     */
    private Map<String,AccountPhoneNumber> mMap;
    /**
     * Nothing in this class sets this back to false. After one edit, every later serialization
     * rebuilds the array.
     */
    private boolean mIsModified = false;

    public PhoneSettings(final String jsonString) {
        super(jsonString);
    }

    public PhoneSettings(final JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {

    }

    @Override
    public void setId(String newId) {
        // no op

    }

    @Override
    public String getId() {
        return ID_PHONE_SETTINGS;
    }

    public AccountPhoneNumber getAccountPhoneNumber(String hhMemberId) {

        // The full map is built no matter which member was asked for. The requested member is
        // looked up only at the end.
        if (mMap == null) {
            mMap = new HashMap<String,AccountPhoneNumber>();
            JSONArray phones = getOrCreateChildArray(PHONES);

            for (int i=0; i<phones.length(); i++) {
                try {
                    JSONObject o = phones.getJSONObject(i);
                    String phone = o.optString("phone",null); //$NON-NLS-1$
                    // A phone entry with no "phone" value is skipped entirely, along with all its
                    // members.
                    if (phone != null) {
                        String phoneNumberKey = o.optString("phoneNumberKey"); //$NON-NLS-1$
                        // If "countryCode" is missing, it defaults to "1".
                        String countryCode = o.optString("countryCode","1"); //$NON-NLS-1$ //$NON-NLS-2$
                        String carrierId = o.optString("carrierId",null); //$NON-NLS-1$
                        String status = o.optString("status", null); //$NON-NLS-1$

                        // If "householdMembers" is missing, a JSONException is thrown. The catch
                        // below logs it and loading moves on to the next phone entry.
                        JSONArray members =  o.getJSONArray("householdMembers"); //$NON-NLS-1$
                        for (int j=0; j<members.length(); j++) {
                            String memberId = members.getString(j);

                            AccountPhoneNumber number = new AccountPhoneNumber();
                            number.setPhoneNumberKey(phoneNumberKey);
                            number.setPhoneNumber(phone);
                            number.setCountryCode(countryCode);
                            number.setCarrierId(carrierId);
                            number.setStatus(status);
                            number.setHouseholdMemberId(memberId);

                            // If a member is listed under two phones, the later one wins. For
                            // example, phones A then B both listing "m1" leave "m1" mapped to B.
                            mMap.put(memberId, number);
                        }
                    }
                } catch (JSONException ex) {
                    LogUtils.log(LOG,ex.getMessage(),ex);
                }
            }
        }
        return mMap.get(hhMemberId);
    }

    /**
     * A null apn removes the member. If the map was never loaded, it is first loaded from the
     * stored phones.
     */
    public void setAccountPhoneNumber(String hhMemberId,AccountPhoneNumber apn) {
        mIsModified = true;
        if (mMap == null) {
            // This call only forces the lazy load. Its argument and return value don't matter
            // here.
            getAccountPhoneNumber(hhMemberId);
        }

        if (apn == null) mMap.remove(hhMemberId);
        else mMap.put(hhMemberId, apn);

        markChanged();
    }

    /**
     * The array is rebuilt with one object per map entry. A phone that was shared by members "m1"
     * and "m2" comes back as two objects, each with a one-member "householdMembers" array. If the
     * map was never changed, the stored array is left as it is.
     */
    private void updateJSONObject() {
        if (mIsModified) {
            clearChildArray(PHONES);

            JSONArray phones = getOrCreateChildArray(PHONES);
            for (Map.Entry<String, AccountPhoneNumber> entry : mMap
                    .entrySet()) {
                AccountPhoneNumber apn = entry.getValue();

                JSONObject o = new JSONObject();
                try {
                    o.put("phoneNumberKey", apn.getPhoneNumberKey()); //$NON-NLS-1$
                    o.put("phone", apn.getPhoneNumber()); //$NON-NLS-1$
                    o.put("countryCode", apn.getCountryCode()); //$NON-NLS-1$
                    o.put("carrierId", apn.getCarrierId()); //$NON-NLS-1$
                    o.put("status", apn.getStatus()); //$NON-NLS-1$

                    JSONArray array = new JSONArray();
                    array.put(entry.getKey());
                    o.put("householdMembers", array); //$NON-NLS-1$

                    phones.put(o);
                } catch (JSONException ex) {
                    LogUtils.log(LOG,ex.getMessage(),ex);
                }
            }
        }
    }

    /**
     * Both serialization paths sync the map into the JSON first, so any edits made through
     * setAccountPhoneNumber appear in the output.
     */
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
