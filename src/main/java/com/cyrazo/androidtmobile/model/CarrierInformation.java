/*
 * Reads carrier entries and Canadian area codes from a JSON object as a model with a fixed id
 * whose id setters do nothing. Phone numbers are classed as Canadian by their first three digits.
 * Carriers are filtered by country code, and the Canadian list is built once and then cached.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierInformation extends Model {
  
  private List<Carrier> mCanada = null;
  
  private static final String ID_CARRIER_INFORMATION = "carrierInformationId";
  private static final String CANADIAN_AREA_CODES = "canadianAreaCodes";
  private static final String CARRIERS = "carriers";
  private static final String CARRIER_ID = "carrierId";
  private static final String COUNTRY = "country";
  private static final String NAME = "name";
  private static final String CANADA = "CA";
  
  public class Carrier {
    
    private String mCarrierId;
    private String mCountry;
    private String mName;
    
    Carrier(String carrierId, String country, String name) {
      mCarrierId = carrierId;
      mCountry = country;
      mName = name;
    }
    
    public String getCarrierId() {
      return mCarrierId;
    }
    
    public String getCountry() {
      return mCountry;
    }
    
    public String getName() {
      return mName;
    }
  }
  
  public CarrierInformation(String json) {
    super(json);
  }

  public CarrierInformation(JSONObject obj) {
    super(obj);
  }

  @Override
  protected String getIdFieldName() {
    return null;
  }

  /**
   * The id is a constant for this model, so the id overrides ignore their input.
   */
  @Override
  public void setRandomId() {
  }

  @Override
  public void setId(String id) {
  }

  @Override
  public String getId() {
    return ID_CARRIER_INFORMATION;
  }
  
  public String[] getCanadianAreaCodes() {
    return getStringArray(CANADIAN_AREA_CODES);
  }
  
  /**
   * Non-digits are stripped first, and more than three digits are needed; e.g. "(604) 555-1234"
   * becomes 6045551234, and 604 is looked up in the stored area codes.
   */
  public boolean isCanadian(AccountPhoneNumber number) {
    boolean result = false;
    if (number != null && !StringUtils.isNullOrEmpty(number.getPhoneNumber())) {
      String phoneNum = (number.getPhoneNumber().replaceAll("\\D", ""));
      if (phoneNum.length() > 3) {
        String areaCode = phoneNum.substring(0, 3);
        String[] codes = getCanadianAreaCodes();
        for (int i = 0; i < codes.length; i++) {
          if (areaCode.equals(codes[i])) {
            return true;
          }
        }
      }
    }
    return result;
  }
  
  public List<Carrier> getCanadianCarriers() {
    if (mCanada == null) {
      mCanada = getCarriers(CANADA);
    }
    return  mCanada;
  }
  
  /**
   * Returns null when no Canadian carrier has the id; carrierId must not be null because equals is
   * called on it.
   */
  public Carrier getCanadianCarrier(String carrierId) {
    List<Carrier> cs = getCanadianCarriers();
    Carrier carrier = null;
    for (Carrier c : cs) {
      if (carrierId.equals(c.getCarrierId())) {
        carrier = c;
        break;
      }
    }
    return carrier;
  }
  
  /**
   * A null country code keeps every carrier. Entries missing a field are logged and skipped.
   */
  private List<Carrier> getCarriers(String countryCode) { 
    List<Carrier> c = new LinkedList<Carrier>();
    JSONArray cArray = getOrCreateChildArray(CARRIERS);
    for (int i = 0; i < cArray.length(); i++) {
      try {
        JSONObject o = cArray.getJSONObject(i);
        String country = o.getString(COUNTRY);
        if (countryCode == null || countryCode.equals(country)) {
          String carrierId = o.getString(CARRIER_ID);
          String name = o.getString(NAME);
          c.add(new Carrier(carrierId, country, name));
        }
      } catch (JSONException e) {
        LogUtils.log("JSON", e.getMessage(), e);
      }
    }
    return c;
  }

}
