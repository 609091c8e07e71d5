/*
 * Holds a subscription offering with a fixed id, offering and terms-of-use URLs, and a "products"
 * child collection returned as SubscriptionProduct objects.
 */
package com.cyrazo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionOffering extends Model
{
  private static final String ID_OFFERING = "subscriptionOfferingId";
  private static final String OFFERING_URL = "offeringUrl";
  private static final String TERMS_OF_USE_URL = "termsOfUseUrl";
  private static final String PRODUCTS = "products";

  public SubscriptionOffering(JSONObject json)
  {
    super(json);
  }

  public SubscriptionOffering(String json)
  {
    super(json);
  }

  @Override
  protected String getIdFieldName()
  {
    return null;
  }

  @Override
  public void setRandomId()
  {
    // ID is already defined
  }

  @Override
  public void setId(String id)
  {
    // ID is already defined
  }

  @Override
  public String getId()
  {
    return ID_OFFERING;
  }

  public String getOfferingUrl()
  {
    return getString(OFFERING_URL);
  }

  public String getTermsOfUseUrl()
  {
    return getString(TERMS_OF_USE_URL);
  }

  public List<SubscriptionProduct> getProducts()
  {
    List<SubscriptionProduct> products = new ArrayList<SubscriptionProduct>();
    // getChildren is called once for the null check and again for the loop. A null result gives an
    // empty list, never null. The cast relies on the children being built with the requested
    // class.
    if (getChildren(PRODUCTS, SubscriptionProduct.class) != null)
    {
      for (Model m : getChildren(PRODUCTS, SubscriptionProduct.class))
      {
        products.add((SubscriptionProduct) m);
      }
    }
    return products;
  }
}
