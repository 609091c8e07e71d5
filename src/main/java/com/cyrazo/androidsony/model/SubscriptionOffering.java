/*
 * Wraps a singleton offering record with a fixed id, exposing its offering and terms-of-use URLs
 * and the products array as SubscriptionProduct children.
 */
package com.cyrazo.androidsony.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A subscription offering and the products it contains.
 */
public class SubscriptionOffering extends Model {
    private static final String ID_OFFERING = "subscriptionOfferingId";
    private static final String OFFERING_URL = "offeringUrl";
    private static final String TERMS_OF_USE_URL = "termsOfUseUrl";
    private static final String PRODUCTS = "products";

    public SubscriptionOffering(JSONObject obj) {
        super(obj);
    }

    public SubscriptionOffering(String json) {
        super(json);
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() { }

    @Override
    public void setId(String id) { }

    @Override
    public String getId() {
        return ID_OFFERING;
    }

	public String getOfferingUrl() {
		return getString(OFFERING_URL);
	}

	public String getTermsOfUseUrl() {
		return getString(TERMS_OF_USE_URL);
	}

	/**
	 * getChildren is called twice, once for the null check and once to iterate; each child is cast
	 * into a new list, so callers get an empty list rather than null when getChildren returns
	 * null.
	 */
	public List<SubscriptionProduct> getProducts() {
        ArrayList<SubscriptionProduct> productList = new ArrayList<SubscriptionProduct>();
        if (getChildren(PRODUCTS,SubscriptionProduct.class) != null) {
            for (Model child : getChildren(PRODUCTS, SubscriptionProduct.class)) {
                productList.add((SubscriptionProduct) child);
            }
        }
        return productList;
	}
}
