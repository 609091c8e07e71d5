/*
 * Fixed-id subscription record exposing the product, provider, information URL, status and a
 * failure string. A missing status is reported as active. The failure response code is the part of
 * the failure string before the first "|".
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

public class Subscription extends Model {
	private static final String ID_SUBSCRIPTION = "subscriptionId";
	private static final String SUBSCRIPTION_PRODUCT = "subscriptionProduct";
	private static final String PRODUCT_PROVIDER = "productProvider";
	private static final String SUBSCRIPTION_INFORMATION_URL = "subscriptionInformationUrl";
	private static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
	private static final String STATUS_PENDING_CONFIRMATION = "statusPendingConfirmation";
	private static final String SUBSCRIPTION_FAILURE = "subscribeFailure";
	
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_EXPIRED = "expired";

	public Subscription(JSONObject obj) {
		super(obj);
	}
	public Subscription(String json) {
		super(json);
	}
	public Subscription() {}
	
	@Override
	protected String getIdFieldName() {
		return null;
	}
	
	public void setRandomId() {}
	/**
	 * Empty setters keep getId returning the constant.
	 */
	public void setId(String id){}
	
	@Override
	public String getId() {
		return ID_SUBSCRIPTION;
	}
	
	public String getProduct() {
		return getString(SUBSCRIPTION_PRODUCT);
	}
	
	public void setProduct(String productName) {
		set(SUBSCRIPTION_PRODUCT, productName);
	}
	
	public String getStatus() {
		// A null status becomes "active", so isActive is true for a record with no status.
		String status = getString(SUBSCRIPTION_STATUS);
		if (status == null) {
			status = STATUS_ACTIVE;
		}
		return status;
	}
	
	public boolean isActive() {
		return STATUS_ACTIVE.equals(getStatus());
	}
	
	public boolean getStatusPendingConfirmation() {
		return getBoolean(STATUS_PENDING_CONFIRMATION, true);
	}
	
	public String getProductProvider() {
		return getString(PRODUCT_PROVIDER);
	}
	
	public String getInformationUrl() {
		return getString(SUBSCRIPTION_INFORMATION_URL);
	}
	
	public String getSubscriptionFailure() {
		return getString(SUBSCRIPTION_FAILURE);
	}
	
	public String getSubscriptionFailureResponseCode() {
		String responseCode = null;
		String failure = getString(SUBSCRIPTION_FAILURE);
		if (failure != null) {
			// For example, "402|declined" gives "402", a string with no "|" returns whole, and ""
			// gives "" because split returns one empty element.
			String[] split = failure.split("\\|");
			// The check matters: "|" splits to a zero-length array because trailing empty strings
			// are dropped, so the result stays null.
			if (split.length > 0) {
				responseCode = split[0];
			}
		}
		return responseCode;
	}
	
}
