/*
 * Serves the cached household through DataProvider.getModel, which may trigger a background
 * refresh, and labels it for the all-members entry. Household edits are queued through
 * updateModel. Failed household updates can be listed or reset in the transaction cache.
 */
package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.Household;

import java.util.List;

public class HouseholdProvider extends DataProvider {
    private static HouseholdProvider sInstance = null;

    public static HouseholdProvider getInstance(Context context){
    	if (sInstance == null) {
    		sInstance = new HouseholdProvider(context);
    	}
		return sInstance;
	}

    private HouseholdProvider(Context context) {
        super(context);
    }
    
    /**
     * Leaves mContext null, so a subclass using this must not reach code that dereferences it,
     * such as getHousehold().
     */
    protected HouseholdProvider() {
    	super((Context) null);
    }
    
	public static void setInstance(HouseholdProvider newInstance){
		sInstance = newInstance;
	}
    
    public Household getHousehold() {
    	// The label is read from resources on every call.
    	return getHousehold(mContext.getResources().getString(R.string.label_all_members));
    }

    public Household getHousehold(String allMembersLabel) {
    	// Returns the first cached household, or null if none is cached.
    	Household household = super.getModel(CoziDataType.HOUSEHOLD, Household.class);
    	// if there is a household, set the all-members label on it
    	if (household != null) {
    		household.setAllMembersLabel(allMembersLabel);
    	}
    	return household;
    }
    
    /**
     * Starts the service at once, ignoring refresh frequencies, and records now as the last update
     * time.
     */
    public void refresh() {
    	super.refresh(CoziDataType.HOUSEHOLD);
    }
    
    public List<UpdateError> getFailedHouseholdUpdates() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	// Only errors for the HOUSEHOLD data type are returned.
    	return trxCache.getUpdateErrors(new CoziDataType[]{CoziDataType.HOUSEHOLD});
    }
    
    public void clearFailedHouseholdUpdates() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	trxCache.clearFailedErrorStatus(new CoziDataType[]{CoziDataType.HOUSEHOLD});
    }

	/**
	 * Performs an update on the household.
	 */
    public void updateHousehold(Household household) {
    	super.updateModel(CoziDataType.HOUSEHOLD, household);
    }
}
