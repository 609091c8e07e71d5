/*
 * Reads a single subscription record with a fixed id: product, status, provider, information URL
 * and a failure string. A missing status counts as active, and a missing pending-confirmation flag
 * counts as true. The failure string is split on pipes, and its first part is returned as the
 * response code.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class Subscription extends Model
{
  private static final String ID_SUBSCRIPTION = "subscriptionId";

  private static final String SUBSCRIPTION_PRODUCT = "subscriptionProduct";
  private static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
  private static final String STATUS_PENDING_CONFIRMATION = "statusPendingConfirmation";
  private static final String PRODUCT_PROVIDER = "productProvider";
  private static final String SUBSCRIPTION_INFORMATION_URL = "subscriptionInformationUrl";
  private static final String SUBSCRIPTION_FAILURE = "subscribeFailure";
  
  public static final String STATUS_ACTIVE = "active";
  public static final String STATUS_CANCELED  = "canceled";
  public static final String STATUS_EXPIRED  = "expired";

  public Subscription(JSONObject json)
  {
    super(json);
  }

  public Subscription(String json)
  {
    super(json);
  }
  
  public Subscription()
  {
    super();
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
    return ID_SUBSCRIPTION;
  }

  public String getProduct()
  {
    return getString(SUBSCRIPTION_PRODUCT);
  }

  public void setProduct(String productName)
  {
    set(SUBSCRIPTION_PRODUCT, productName);
  }

  public String getStatus()
  {
    String status = getString(SUBSCRIPTION_STATUS);
    // With no stored status the record reports active, so isActive is true for it.
    if (status == null)
    {
      status = STATUS_ACTIVE;
    }
    return status;
  }

  public boolean isActive()
  {
    return STATUS_ACTIVE.equals(getStatus());
  }

  public boolean getStatusPendingConfirmation()
  {
    return getBoolean(STATUS_PENDING_CONFIRMATION, true);
  }

  public String getProductProvider()
  {
    return getString(PRODUCT_PROVIDER);
  }

  public String getInformationUrl()
  {
    return getString(SUBSCRIPTION_INFORMATION_URL);
  }

  public String getSubscriptionFailure()
  {
    return getString(SUBSCRIPTION_FAILURE);
    
  }
  
  public String getSubscriptionFailureResponseCode()
  {
    String responseCode = null;
    
    String failure = getString(SUBSCRIPTION_FAILURE);
    if (failure != null)
    {
      // The split is on a literal pipe. For example, "402|declined" gives "402", and a string with
      // no pipe is returned whole. A string made only of pipes splits into an empty array, so null
      // is returned.
      String[] split = failure.split("\\|");
      if (split.length > 0)
      {
        responseCode = split[0];
      }
    }
    
    return responseCode;
  }

}
