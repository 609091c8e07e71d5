/*
 * Wraps one entry of an offering's products array and reads its name, description and provider
 * through the inherited string accessor.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

/**
 * Representation of single available subscription for purchase.
 */
public class SubscriptionProduct extends Model.Child {
    private final static String PRODUCT_NAME = "productName";
    private final static String DESCRIPTION = "description";
    private final static String PROVIDER_NAME  = "providerName";

    public SubscriptionProduct(JSONObject subscriptionModel) {
        super(subscriptionModel);
    }

    /**
     * Used when the product is built as a child of an offering, which is passed up as its parent
     * model.
     */
    public SubscriptionProduct(Model offering, JSONObject model) {
        super(offering, model);
    }

    public SubscriptionProduct(String json) {
        super(json);
    }

    /**
     * The product name serves as this child model's id field.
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
