/*
 * Reads carrier and area-code lists from a single JSON document with a fixed id. It answers
 * whether a phone number carries a Canadian area code and which carriers are listed for Canada.
 * The carrier list is parsed into Carrier objects once and cached, while the area-code array is
 * read from the JSON on every check.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierInformation extends Model {

	private static final String CARRIERS = "carriers";
	private static final String NAME = "name";
	private static final String COUNTRY = "country";
	private static final String CARRIER_ID = "carrierId";
	private static final String CANADA = "CA";
	private static final String ID_CARRIER_INFORMATION = "carrierInformationId";
	private static final String CANADIAN_AREA_CODES = "canadianAreaCodes";
	
	/**
	 * Value holder built by getCarriers from one carriers entry; it has no setters.
	 */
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
	
	////////////////////////////////////////////
	//  Member variables
	////////////////////////////////////////////
	
	private List<Carrier> mCanada = null;
	
	
	public CarrierInformation(String json) {
		super(json);
	}
	
	public CarrierInformation(JSONObject obj) {
		super(obj);
	}

	/**
	 * The id is fixed: both id setters are no-ops, getId returns a constant, and there is no id
	 * field name in the JSON.
	 */
	@Override
	public void setRandomId() {
		// We don't change the id.
	}
	
	@Override
	public void setId(String id) {
		// We don't change the id.
	}
	
	@Override
	public String getId() {
		return ID_CARRIER_INFORMATION;
	}
	
	@Override
	protected String getIdFieldName() {
		return null;
	}
	
	public String[] getCanadianAreaCodes() {
		return getStringArray(CANADIAN_AREA_CODES);
	}
	
	public boolean isCanadian(AccountPhoneNumber number) {
		boolean result = false;
		if(number != null && !StringUtils.isNullOrEmpty(number.getPhoneNumber())) {
			// Non-digits are stripped and the first three digits are taken, e.g. (604) 555-0100
			// gives 604, which is then looked up in the area-code list. Numbers of three or fewer
			// digits are never Canadian.
			String phoneNum = number.getPhoneNumber().replaceAll("\\D", "");
			if (phoneNum.length() > 3) {
				String areaCode = phoneNum.substring(0, 3);
				String[] codes = getCanadianAreaCodes();
				for (int i=0; i < codes.length; i++) {
					if (areaCode.equals(codes[i])) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	public List<Carrier> getCanadianCarriers() {
		// Parsed once; later changes to the JSON do not refresh this list.
		if (mCanada == null) {
			mCanada = getCarriers(CANADA);
		}
		return mCanada;
	}
	
	public Carrier getCanadianCarrier(String carrierId) {
		List<Carrier> cs = getCanadianCarriers();
		for (Carrier c : cs) {
			// Linear search; returns null when no Canadian carrier has that id.
			if (carrierId.equals(c.getCarrierId())) {
				return c;
			}
		}
		
		return null;
	}
	
	private List<Carrier> getCarriers(String countryCode) {
		List<Carrier> carriers = new LinkedList<Carrier>();
		JSONArray cArray = getOrCreateChildArray(CARRIERS);
		for (int i=0; i < cArray.length(); i++) {
			try {
				JSONObject o = cArray.getJSONObject(i);
				String country = o.getString(COUNTRY);
				// A null country code keeps every carrier. Entries missing a required field throw
				// JSONException and are logged and skipped.
				if (countryCode == null || countryCode.equals(country)) {
					String carrierId = o.getString(CARRIER_ID);
					String name = o.getString(NAME);
					carriers.add(new Carrier(carrierId, country, name));
				}
			} catch (JSONException e) {
				LogUtils.log("JSON", e.getMessage(), e);
			}
		}
		return carriers;
	}
	

}
