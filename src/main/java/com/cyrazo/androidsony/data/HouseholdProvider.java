/*
 * Singleton provider for the household model. Reads go through DataProvider.getModel, which may
 * trigger a throttled background refresh. Each returned household gets a label for "all members".
 * The class also exposes failed household uploads, explicit refresh and queued updates.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.Household;

import java.util.List;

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
     * Builds with a null context, so methods here that use mContext throw a NullPointerException
     * on such an instance unless a subclass overrides them.
     */
    protected HouseholdProvider() {
        super(null);
    }
    
    public static void setInstance(HouseholdProvider newInstance) {
        sInstance = newInstance;
    }

    public Household getHousehold() {
        final String allLabel = mContext.getResources().getString(R.string.label_all_members);
        return getHousehold(allLabel);
    }
    
    /**
     * The label is applied to each household returned. Null is returned as is when nothing is
     * cached yet.
     */
    public Household getHousehold(String allLabel) {
        Household household = super.getModel(CoziDataType.HOUSEHOLD, Household.class);
        if (household != null) {
            household.setAllMembersLabel(allLabel);
        }
        return household;
    }
    
    /**
     * Requests a refresh regardless of the throttle and records the request time.
     */
    public void refresh() {
        super.refresh(CoziDataType.HOUSEHOLD);
    }

    public List<UpdateError> getFailedHouseholdUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getUpdateErrors(new CoziDataType[]{CoziDataType.HOUSEHOLD});
    }
    
    public void clearFailedHouseholdUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new CoziDataType[]{CoziDataType.HOUSEHOLD});
    }
    
    public void updateHousehold(Household household) {
        super.updateModel(CoziDataType.HOUSEHOLD, household);
    }
}
