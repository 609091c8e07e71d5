/*
 * Serves the subscription and subscription-offering models held by the DataProvider base, and lets
 * callers clear or refresh each of them by data type. A purchase writes a local Subscription that
 * holds only the product name, raises the shared purchase-pending flag in TransactionCache, and
 * then refreshes the household. forceRefresh asks for a refresh only when the active network type
 * differs from the last one it recorded. One shared instance is created lazily by getInstance, and
 * setInstance can replace it.
 */
package com.cyrazo.android.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.util.LogUtils;

public class SubscriptionProvider extends DataProvider {

    private static final String LOG_TAG = "SubscriptionProvider";

    /**
     * Created on the first getInstance call; after that, the context passed to later calls is
     * ignored.
     */
    private static SubscriptionProvider sInstance = null;

    /**
     * Network type recorded the last time forceRefresh returned true. It stays null until an
     * active network is first seen, so the first call that finds a network always forces a
     * refresh.
     */
    private Integer lastNetworkType = null;

    private SubscriptionProvider(Context context) {
        super(context);
    }

    public static SubscriptionProvider getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SubscriptionProvider(context);
        return sInstance;
    }

    /**
     * Force the pre-built SubscriptionProvider to be the singleton.
     * @param provider The pre-configured provider.
     */
    public static void setInstance(SubscriptionProvider provider) {
        // Replaces whatever instance getInstance would return from now on, including one it
        // already created.
        sInstance = provider;
    }

    public Subscription getSubscription() {
        return getModel(ResourceState.CoziDataType.SUBSCRIPTION, Subscription.class);
    }

    public SubscriptionOffering getSubscriptionOffering() {
        SubscriptionOffering subscriptionOffering = getModel(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING, SubscriptionOffering.class);
        if (subscriptionOffering != null) {
            LogUtils.d(mContext, LOG_TAG, "Returning subscriptionOffering: " + subscriptionOffering.getJSONString());
        }
        return subscriptionOffering;
    }

    /**
     * Returns false when there is no connectivity manager or no active network, and
     * lastNetworkType is left unchanged in that case. Example: the first call on type 1 returns
     * true and stores 1, a second call on type 1 returns false, and a call on type 0 returns true
     * and stores 0.
     */
    @Override
    public boolean forceRefresh() {

        boolean forceRefresh = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            LogUtils.d(mContext, LOG_TAG, "forceRefresh: Conn manager null, returning false from forceRefresh");
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();

            if (ni == null) {
                LogUtils.d(mContext, LOG_TAG, "forceRefresh: NetworkInfo null, returning false from forceRefresh");
            } else {
                int currentNetworkType = ni.getType();
                LogUtils.d(mContext, LOG_TAG, "forceRefresh: currentNetworkType is " + currentNetworkType + ", lastNetworkType is " + lastNetworkType);
                // The null check must come first: comparing the Integer with an int unboxes it,
                // which would throw on null.
                if ((lastNetworkType != null) && (lastNetworkType == currentNetworkType)) {
                    LogUtils.d(mContext, LOG_TAG, "forceRefresh: no refresh");
                } else {
                    LogUtils.d(mContext, LOG_TAG, "forceRefresh: Forcing refresh");
                    forceRefresh = true;
                    // Updated only when forcing, so the stored type is always the one from the
                    // last forced refresh.
                    lastNetworkType = currentNetworkType;
                }
            }
        }

        return forceRefresh;
    }

    /**
     * The written model carries only the product name until the household refresh fetches the
     * subscription again. The pending flag stays set until something calls
     * setIsPurchasePending(false).
     */
    public void purchaseSubscription(String productName) {
        TransactionCache txnCache = TransactionCache.getInstance(mContext);

        Subscription sub = new Subscription();
        sub.setProduct(productName);
        updateModel(ResourceState.CoziDataType.SUBSCRIPTION, sub);
        txnCache.setIsPurchasePending(true);
        HouseholdProvider.getInstance(mContext).refresh(); // refresh the household to get updated subscription
    }

    /**
     * Reads the flag from TransactionCache, so any other user of that cache sees the same value.
     */
    public boolean isPurchasePending() {
        TransactionCache txnCache = TransactionCache.getInstance(mContext);
        return txnCache.isPurchasePending();
    }

    public void setIsPurchasePending(boolean isPurchasePending) {
        TransactionCache txnCache = TransactionCache.getInstance(mContext);
        txnCache.setIsPurchasePending(isPurchasePending);
    }

    public void clearSubscription() {
        clear(ResourceState.CoziDataType.SUBSCRIPTION);
    }

    public void refreshSubscription() {
        refresh(ResourceState.CoziDataType.SUBSCRIPTION);
    }

    public void clearSubscriptionOffering() {
        clear(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING);
    }

    public void refreshSubscriptionOffering() {
        refresh(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING);
    }
}
