/*
 * Reads a subscription's product, status, provider, information URL and failure details from JSON.
 * Like the other singleton models, it has a fixed id and ignores attempts to set one. A missing
 * status counts as active. The failure text can be reduced to a leading response code.
 */
package com.cyrazo.androidfree.model;

import org.json.JSONObject;

public class Subscription extends Model {
	private static final String SUBSCRIPTION_PRODUCT = "subscriptionProduct";
	private static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
	private static final String STATUS_PENDING_CONFIRMATION = "statusPendingConfirmation";
	private static final String PRODUCT_PROVIDER = "productProvider";
	private static final String SUBSCRIPTION_INFORMATION_URL = "subscriptionInformationUrl";
	private static final String SUBSCRIPTION_FAILURE = "subscribeFailure";
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_EXPIRED="expired";
	private static final String ID_SUBSCRIPTION = "subscriptionId";
	
	public Subscription(final JSONObject jsonObject) {
		super(jsonObject);
	}

	public Subscription(final String jsonString) {
		super(jsonString);
	}

	public Subscription() {

	}
	
	@Override
	protected String getIdFieldName() {
		return null;
	}

	@Override
	public void setRandomId() {
	}

	@Override
	public void setId(String newId) {
		// no op
	}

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

	/**
	 * Defaulting a missing status to "active" makes isActive true for JSON that has no status
	 * field. "canceled", "expired" or any other value makes it false.
	 */
	public String getStatus() {
		String status = getString(SUBSCRIPTION_STATUS);
		if (status == null)
			status = STATUS_ACTIVE;	// default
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
	
	/**
	 * Returns the part of the failure text before the first pipe. For example, "402|declined"
	 * gives "402", and text with no pipe comes back whole. It returns null only when no failure is
	 * stored.
	 */
	public String getSubscriptionFailureResponseCode() {
		String responseCode=null;
		
		String failure = getString(SUBSCRIPTION_FAILURE);
		if (failure != null) {
			// The pipe is escaped because String.split takes a regular expression, and an
			// unescaped pipe would split between every character.
			String[] split = failure.split("\\|");
			if (split.length>0)
				responseCode = split[0];
		}

		return responseCode;
	}
}
