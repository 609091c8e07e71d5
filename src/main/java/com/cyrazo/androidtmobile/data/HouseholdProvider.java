package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.Household;

import java.util.List;

/**
 * HouseholdProvider for the user's household.
 */
public class HouseholdProvider extends DataProvider {
    private static HouseholdProvider sInstance = null;

    public static HouseholdProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HouseholdProvider(context);
        }
        return sInstance;
    }

    private HouseholdProvider(Context context) {
        super(context);
    }

    /**
     * Constructor for subclass mocks.
     */
    protected HouseholdProvider() {
        // Leaves mContext null. A mock must override every method it uses that reads resources or
        // the cache, or starts the service.
        super(null);
    }

    /**
     * For unit tests - sets the global instance variable of this class.
     */
    public static void setInstance(HouseholdProvider newInstance) {
        sInstance = newInstance;
    }

    /**
     * Gets the current household using a default resource string
     * to describe the "all member" selection.
     * @see #getHousehold(String)
     */
    public Household getHousehold() {
        // Needs a non-null context to resolve the label.
        return getHousehold(mContext.getResources().getString(R.string.label_all_members));
    }

    /**
     * Gets the current Household (gets model data out of the transaction cache).
     * @param allLabel A localized string description of the "all members" selection.
     * @return Household object, null if unavailable.
     */
    public Household getHousehold(String allLabel) {
        // May return null while nothing is cached. getModel can also start a refresh here.
        Household household = super.getModel(ResourceState.CoziDataType.HOUSEHOLD, Household.class);
        if (household != null) {
            // The label is set on the returned instance, so each call applies the caller's own
            // label.
            household.setAllMembersLabel(allLabel);
        }
        return household;
    }

    /**
     * Refresh this provider - specifically, update the transaction cache with the current status of the household.
     * super.getModel() will handle implicit refreshes - call this method only if you want to explicitly refresh
     * the household.
     */
    public void refresh() {
        // Always sends the request and resets the refresh timer, so getModel's next automatic
        // refresh waits a full interval from now.
        super.refresh(ResourceState.CoziDataType.HOUSEHOLD);
    }

    /**
     * Get a list of updated Household failures.
     * @return List of UpdateErrors for failed update resource states.
     */
    public List<UpdateError> getFailedHouseholdUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // Covers only HOUSEHOLD; errors from other types are not included.
        return cache.getUpdateErrors(new ResourceState.CoziDataType[] {ResourceState.CoziDataType.HOUSEHOLD});
    }

    /**
     * Clears any update errors from the household.
     */
    public void clearFailedHouseholdUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new ResourceState.CoziDataType[] {ResourceState.CoziDataType.HOUSEHOLD});
    }

    /**
     * Request an update to the household.
     * @param household - Household update / change with the new model values.
     */
    public void updateHousehold(Household household) {
        super.updateModel(ResourceState.CoziDataType.HOUSEHOLD, household);
    }
}
