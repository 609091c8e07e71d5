package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton-style model: its id is a fixed key rather than a field in the JSON.
 */
public class CarrierInformation extends Model
{
	private static final String ID_CARRIER_INFORMATION = "carrierInformationId";

	private static final String CARRIERS = "carriers";	
	private static final String CANADIAN_AREA_CODES = "canadianAreaCodes";
	
	private static final String CARRIER_ID = "carrierId";
	private static final String COUNTRY = "country";
	private static final String NAME = "name";

	private static final String CANADA = "CA";

	
	// CONSTRUCTION /////////////////////////////////////////////////////////////////////////////////////
	
    public CarrierInformation(String json)
    {
        super(json);
    }
    
	public CarrierInformation(JSONObject json)
	{
		super(json);
	}
	
	@Override
	protected String getIdFieldName()
	{
		// There is no id field. getId always returns the fixed key, and the setters below are
		// no-ops, so the id never changes.
		return null;
	}

	@Override
	public String getId()
	{
		return ID_CARRIER_INFORMATION;
	}

	@Override public void setId(String id) {}
	@Override public void setRandomId() {}
	
	/** Return Canadian area codes (3-digit number prefixes)
	 * 
	 * @return An array of Canadian prefixes.
	 */
	public String[] getCanadianAreaCodes() {
		return getStringArray(CANADIAN_AREA_CODES);
	}
	public boolean isCanadian(AccountPhoneNumber number) {
		boolean result = false;
		
		if (number != null && !StringUtils.isNullOrEmpty(number.getPhoneNumber())) {
			// "(123) 456-7890" becomes "1234567890", and "123" is the prefix checked. Only
			// non-digits are removed, so a leading country code stays part of the first three
			// digits. Numbers of three digits or fewer never match.
			String phoneNum = number.getPhoneNumber().replaceAll("\\D", ""); //Strip non-numeric chars
			if (phoneNum.length() > 3) {
				String areaCode = phoneNum.substring(0, 3);
				String[] codes = getCanadianAreaCodes();
				for (int i = 0; i < codes.length; i++) {
					if (areaCode.equals(codes[i])) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	private List<Carrier> mCanada = null;		
	/** Return only Canadian carriers.
	 * 
	 * @return A general set of Canadian carriers.  (These can be used for everyone.)
	 */
	public List<Carrier> getCanadianCarriers() {
		// The list is built on the first call and reused, so later changes to the carriers JSON
		// are not reflected.
		if (mCanada == null) {
			mCanada = getCarriers(CANADA);
		}
		return mCanada;
	}
	
	/** Return a single canadian carrier
	 * 
	 * @param carrierId
	 * @return CarrierInformation.Carrier.  See class.  Returns null if not found.
	 */
	public Carrier getCanadianCarrier(String carrierId) {
		List<Carrier> cs = getCanadianCarriers();
		for (Carrier carrier : cs) {
			// carrierId must not be null.
			if (carrierId.equals(carrier.getCarrierId())) {
				return carrier;
			}
		}
		return null;
	}

	/** Get the list of carriers from the properties json information.
	 * 
	 * @param countryCode If NULL, gets all carriers.  Otherwise gets implicit country carriers.
	 * @return A list of carriers.
	 */
	private List<Carrier> getCarriers(String countryCode) {
		List<Carrier> c = new LinkedList<Carrier>();
		JSONArray cArray = getOrCreateChildArray(CARRIERS);
		for (int i = 0; i < cArray.length(); i++) {
			try {
				JSONObject o = cArray.getJSONObject(i);
				// An entry missing country, carrierId or name is logged and skipped. The other
				// carriers keep their array order.
				String country = o.getString(COUNTRY);
				if (countryCode == null || countryCode.equals(country)) {
					String carrierId = o.getString(CARRIER_ID);
					String name = o.getString(NAME);
					c.add(new Carrier(carrierId, country, name));
				}
			}
			catch (JSONException je) {
				LogUtils.log("JSON", je.getMessage(), je);
			} 
		}
		return c;
	}
	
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
}
