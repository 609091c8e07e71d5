package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the account's phone numbers as a "phones" JSON array in which each entry lists the
 * household members who share that number. Members are looked up and replaced through mMap, a map
 * keyed by member id that is built once from the array on first use. setAccountPhoneNumber edits
 * the map and raises mIsModified. getJSONObject and getJSONString rebuild the array from the map
 * before serializing, so edits reach the JSON only through those two calls. The id is a fixed
 * constant.
 */
public class PhoneSettings extends Model
{
  private static final String ID_PHONE_SETTINGS = "phoneSettingsId";

  private static final String PHONES            = "phones";
  private static final String LOG               = "json";

  // Do not serialize this map, it's for convenience only.
  private Map<String, AccountPhoneNumber> mMap;
  
  /**
   * Once set, this flag stays true, so every later serialization rebuilds "phones" from mMap.
   */
  private boolean mIsModified = false;

  public PhoneSettings(String json)
  {
    super(json);
  }

  public PhoneSettings(JSONObject obj)
  {
    super(obj);
  }

  @Override
  protected String getIdFieldName()
  {
    return null;
  }

  @Override
  public void setRandomId()
  {
    // ID is already defined
  }

  @Override
  public void setId(String id)
  {
    // ID is already defined
  }

  @Override
  public String getId()
  {
    return ID_PHONE_SETTINGS;
  }

  public AccountPhoneNumber getAccountPhoneNumber(String householdMemberId)
  {
    if (mMap == null)
    {
      mMap = new HashMap<String, AccountPhoneNumber>();

      // The map is built only on the first call; later calls read the cached map and do not
      // re-read the array.
      JSONArray phones = getOrCreateChildArray(PHONES);
      for (int i = 0; i < phones.length(); i++)
      {
        try
        {
          JSONObject o = phones.getJSONObject(i);

          // Entries without a phone are skipped, and a missing country code defaults to "1".
          String phone = o.optString("phone", null);

          if (phone != null)
          {
            String phoneNumberKey = o.optString("phoneNumberKey");
            String countryCode = o.optString("countryCode", "1");
            String carrierId = o.optString("carrierId", null);
            String status = o.optString("status", null);
            // A number shared by several members yields one AccountPhoneNumber per member; a
            // member listed in two entries keeps the later one. If "householdMembers" is missing,
            // a JSONException is thrown, logged and the whole entry is skipped.
            JSONArray members = o.getJSONArray("householdMembers");
            for (int j = 0; j < members.length(); j++)
            {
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
        }
        catch (JSONException e)
        {
          LogUtils.log(LOG, e.getMessage(), e);
        }
      }
    }

    return (mMap.get(householdMemberId));
  }

  /**
   * A null number removes the member's entry. mMap is built from "phones" if no lookup has built it yet.
   */
  public void setAccountPhoneNumber(String householdMemberId, AccountPhoneNumber number)
  {
    mIsModified = true;
    
    if (mMap == null)
    {
      // Called only to build mMap; the lookup result is discarded.
      getAccountPhoneNumber(householdMemberId);
    }

    if (number == null)
    {
      mMap.remove(householdMemberId);
    }
    else
    {
      mMap.put(householdMemberId, number);
    }

    markChanged();
  }

  private void updateJSONObject()
  {
    if (mIsModified)
    {
      // Each map entry becomes its own object with a one-member "householdMembers" array. For
      // example, a number shared by members A and B is written back as two entries. mMap is
      // non-null here because setAccountPhoneNumber builds it whenever it raises the flag.
      clearChildArray(PHONES);

      JSONArray phones = getOrCreateChildArray(PHONES);

      Set<Map.Entry<String, AccountPhoneNumber>> entries = mMap.entrySet();
      for (Map.Entry<String, AccountPhoneNumber> entry : entries)
      {
        AccountPhoneNumber apn = entry.getValue();

        JSONObject o = new JSONObject();
        try
        {
          o.put("phoneNumberKey", apn.getPhoneNumberKey());
          o.put("phone", apn.getPhoneNumber());
          o.put("countryCode", apn.getCountryCode());
          o.put("carrierId", apn.getCarrierId());
          o.put("status", apn.getStatus());

          JSONArray array = new JSONArray();
          array.put(entry.getKey());
          o.put("householdMembers", array);
          phones.put(o);
        }
        catch (JSONException e)
        {
          LogUtils.log(LOG, e.getMessage(), e);
        }
      }
      
    }
  }

  @Override
  public JSONObject getJSONObject()
  {
    // Syncing the map into the JSON first makes pending edits part of the returned object.
    updateJSONObject();
    return super.getJSONObject();
  }

  @Override
  public String getJSONString()
  {
    updateJSONObject();
    return super.getJSONString();
  }
}
