/*
 * Child model for one product in a subscription offering. Its product name is also its id field;
 * it further exposes a description and a provider name.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class SubscriptionProduct extends Model.Child
{
  private static final String PRODUCT_NAME = "productName";
  private static final String DESCRIPTION = "description";
  private static final String PROVIDER_NAME = "providerName";
  
	public SubscriptionProduct(JSONObject json)
	{
		super(json);
	}
	
	public SubscriptionProduct(Model parent, JSONObject json)
	{
		super(parent, json);
	}
	
	public SubscriptionProduct(String json)
	{
		super(json);
	}
	
	/**
	 * Because the name is the id, two products with the same name share an id.
	 */
	@Override
	public String getIdFieldName()
	{
		return PRODUCT_NAME;
	}

	public String getName()
	{
		return getString(PRODUCT_NAME);
	}

	public String getDescription()
	{
	  return getString(DESCRIPTION);
	}

  public String getProviderName()
  {
    return getString(PROVIDER_NAME);
  }
}
