/*
 * Child model for one product in an offering, with its name, description and provider read from
 * keyed fields.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

/**
 * A single product of a subscription offering.
 */
public class SubscriptionProduct extends Model.Child {
    private static final String PRODUCT_NAME = "productName";
    private static final String DESCRIPTION = "description";
    private static final String PROVIDER_NAME = "providerName";
    
    
    public SubscriptionProduct(JSONObject obj) {
        super(obj);
    }
    
    public SubscriptionProduct(Model parent, JSONObject json) {
        super(parent,json);
    }
    
    public SubscriptionProduct(String json) {
        super(json);
    }
    
    /**
     * The product name serves as the id field, so products are identified by name.
     */
    @Override
    public String getIdFieldName() {
    	return PRODUCT_NAME;
    }

    public String getName() {
        return getString(PRODUCT_NAME);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public String getProviderName() {
        return getString(PROVIDER_NAME);
    }
}
