/*
 * Holds subscription state as a singleton JSON record with a fixed id: product, provider,
 * information URL, status and a subscribe failure text. Missing fields get defaults when read:
 * status counts as active and pending confirmation as true. The failure text is split on '|' to
 * pull out its leading response code.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

public class Subscription extends Model {
    private static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
    private static final String STATUS_PENDING_CONFIRMATION = "statusPendingConfirmation";
    private static final String SUBSCRIPTION_PRODUCT = "subscriptionProduct";
    private static final String PRODUCT_PROVIDER = "productProvider";
    private static final String SUBSCRIPTION_INFORMATION_URL = "subscriptionInformationUrl";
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
    
    public Subscription() {
        super();
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    private static final String ID_SUBSCRIPTION = "subscriptionId";
    @Override
    public void setRandomId() { }

    @Override
    public void setId(String id) { }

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
     * A null status is reported as active, so isActive is true for a record with no status value.
     */
    public String getStatus() {
        String status = getString(SUBSCRIPTION_STATUS);
        return (status != null) ? status : STATUS_ACTIVE;
    }

    public boolean isActive() {
    	return STATUS_ACTIVE.equals(getStatus());
    }

    /**
     * Passes true as the default to getBoolean.
     */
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
     * Returns the text before the first '|', e.g. "402|Card declined" gives "402"; text with no
     * '|' is returned whole.
     */
    public String getSubscriptionFailureResponseCode() {

        String responseCode = null;

        String subscriptionFailure = getString(SUBSCRIPTION_FAILURE);

        if (subscriptionFailure != null) {
            String[] subscriptionFailureArray = subscriptionFailure.split("\\|");
            // A value made only of bars, such as "|", splits into an empty array, and this check
            // makes that case return null.
            if (subscriptionFailureArray.length > 0) {
                responseCode = subscriptionFailureArray[0];
            }
        }

        return responseCode;
    }
}
