/*
 * Read-only child model describing a purchasable product with a name, a description and a provider
 * name. The product name field also serves as its id.
 */
package com.cyrazo.androidfree.model;

import org.json.JSONObject;

public class SubscriptionProduct extends Model.Child {
	
	private static final String PRODUCT_NAME = "productName";
	private static final String DESCRIPTION = "description";
	private static final String PROVIDER_NAME = "providerName";

	public SubscriptionProduct(final JSONObject jsonObject) {
		super(jsonObject);
	}

	public SubscriptionProduct(final Model parent, final JSONObject jsonObject) {
		super(parent, jsonObject);
	}
	
	public SubscriptionProduct(final String jsonString) {
		super(jsonString);
	}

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
