/*
 * Read-only view of a JSON document that lists phone carriers by country and the area codes
 * treated as Canadian. The id is a constant, and the id setters do nothing. isCanadian strips a
 * phone number to digits and compares its first three digits with the area code list. The carrier
 * lookups filter the carriers array by country, and the Canadian list is cached after its first
 * build.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierInformation extends Model {
    private static final String ID_CARRIER_INFORMATION = "carrierInformationId";
    private static final String CARRIERS = "carriers";
    private static final String COUNTRY = "country";
    private static final String CANADA = "CA";
    private static final String CANADIAN_AREA_CODES = "canadianAreaCodes";

    private static final String CARRIER_ID = "carrierId";
    private static final String NAME = "name";

    /**
     * Built on the first getCanadianCarriers call and never rebuilt, so later changes to the
     * carriers array are not seen.
     */
    private List<Carrier> mCanada = null;

    public CarrierInformation(String json) {
        super(json);
    }

    public CarrierInformation(JSONObject obj) {
        super(obj);
    }

    /**
     * With no id field, getId returns a fixed constant instead.
     */
    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {
        // immutable
    }

    @Override
    public void setId(String id) {
        // immutable
    }

    @Override
    public String getId() {
        return ID_CARRIER_INFORMATION;
    }

    public String[] getCanadianAreaCodes() {
        return getStringArray(CANADIAN_AREA_CODES);
    }

    /**
     * Non-digits are removed first, and the number needs more than three digits. Example:
     * "123-456-7890" becomes "1234567890", and "123" is looked up among the area codes.
     */
    public boolean isCanadian(AccountPhoneNumber apn) {
        if (apn == null || StringUtils.isNullOrEmpty(apn.getPhoneNumber()))
            return false;
        String phoneNum = apn.getPhoneNumber().replaceAll("\\D", "");
        if (phoneNum.length() <= 3)
            return false;
        String areaCode = phoneNum.substring(0, 3);
        String[] codes = getCanadianAreaCodes();
        for (int i = 0; i < codes.length; i++) {
            if (areaCode.equals(codes[i]))
                return true;
        }

        return false;
    }

    public List<Carrier> getCanadianCarriers() {
        if (mCanada == null)
            mCanada = getCarriers(CANADA);
        return mCanada;
    }

    /**
     * A linear search of the cached list; an unknown id gives null.
     */
    public Carrier getCanadianCarrier(String carrierId) {
        List<Carrier> carriers = getCanadianCarriers();
        for (Carrier carrier : carriers) {
            if (carrierId.equals(carrier.getCarrierId()))
                return carrier;
        }
        return null;
    }

    /**
     * A null country returns every carrier. Entries missing country, carrierId or name are logged
     * and left out, and they do not stop the loop.
     */
    private List<Carrier> getCarriers(String country) {
        List<Carrier> carriers = new LinkedList<Carrier>();
        JSONArray arr = getOrCreateChildArray(CARRIERS);
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String fCountry = obj.getString(COUNTRY);
                if (country == null || country.equals(fCountry)) {
                    String carrierId = obj.getString(CARRIER_ID);
                    String name = obj.getString(NAME);
                    carriers.add(new Carrier(carrierId, fCountry, name));
                }
            } catch (JSONException e) {
                LogUtils.log("JSON", e.getMessage(), e);
            }
        }
        return carriers;
    }

    /**
     * A plain value holder; being an inner class, each instance also keeps a reference to its
     * CarrierInformation.
     */
    public class Carrier {
        private String mCarrierId;
        private String mCountry;
        private String mName;

        Carrier(String carrierId, String country, String name) {
            this.mCarrierId = carrierId;
            this.mCountry = country;
            this.mName = name;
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
