/*
 * Wraps one subscription offering's JSON and exposes its offering URL, its terms-of-use URL and
 * its products array, each read through the inherited Model accessors under the keys below.
 */
package com.cyrazo.androidtmobile.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a single subscription offering holding a package of subscription products
 */
public class SubscriptionOffering extends Model {
    private final static String ID_OFFERING = "subscriptionOfferingId";
    private final static String OFFERING_URL = "offeringUrl";
    private final static String TERMS_OF_USE_URL = "termsOfUseUrl";
    private final static String PRODUCTS = "products";

    public SubscriptionOffering(JSONObject model) {
        super(model);
    }

    public SubscriptionOffering(String json) {
        super(json);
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
        return ID_OFFERING;
    }

    public String getOfferingUrl() {
        return getString(OFFERING_URL);
    }

    /**
     * @return url to the service agreement - terms of use
     */
    public String getTermsOfUseUrl() {
        return getString(TERMS_OF_USE_URL);
    }

    /**
     * Builds a new list on every call by casting each child parsed from the products key. When
     * getChildren returns null the result is an empty list, not null, so callers can iterate it
     * without a check.
     */
    public List<SubscriptionProduct> getProducts() {
        List<SubscriptionProduct> products = new ArrayList<SubscriptionProduct>();
        if (getChildren(PRODUCTS, SubscriptionProduct.class) != null) {
            for(Model m : getChildren(PRODUCTS, SubscriptionProduct.class)) {
                products.add((SubscriptionProduct)m);
            }
        }
        return products;
    }
}
