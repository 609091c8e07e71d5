package com.cyrazo.androidfree.data;

import android.content.Context;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.model.Household;

import java.util.List;

/**
 * A singleton data provider for the Cozi household.
 * 
 * 
 */
public class HouseholdProvider extends DataProvider {

	/**
	 * Created lazily by the first getInstance call. That call's context is the one kept; contexts
	 * passed later are ignored.
	 */
	private static HouseholdProvider sInstance = null;

	/**
	 * Gets the single instance of this class.
	 * 
	 * @param context
	 * @return
	 */
	public static HouseholdProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HouseholdProvider(context);
		}
		return sInstance;
	}

	/**
	 * Hide the constructor for the singleton.
	 * 
	 * @param context
	 */
	private HouseholdProvider(Context context) {
		super(context);
	}

	/**
	 * Leaves mContext null, so getHousehold() and refresh() fail with NullPointerException unless
	 * overridden. This suits instances installed through setInstance.
	 */
	protected HouseholdProvider() {
		super(null);
	}

	/**
	 * Replaces the singleton instance.
	 */
	public static void setInstance(HouseholdProvider newInstance) {
		// Every later getInstance call returns this instance, including the one in
		// ConfigProvider.isAdvertisingEnabled.
		sInstance = newInstance;
	}

	/**
	 * Gets the household from the cache, triggering a refresh when needed.
	 * 
	 * @return The model for this data provider.
	 */
	public Household getHousehold() {
		// The label is read on each call, so a locale change is applied to the returned household.
		return getHousehold(mContext.getResources().getString(
				R.string.label_all_members));
	}

	/**
	 * Get the household model with the specified "All Members" label, updating
	 * that label if necessary e.g. if the user changes locales or languages.
	 * 
	 * @param allLabel
	 * @return
	 */
	public Household getHousehold(String allLabel) {

		Household household = super.getModel(CoziDataType.HOUSEHOLD,
				Household.class);
		if (household != null) {
			// A null household is returned unchanged. The label is set on every call, not just
			// when the household loads.
			household.setAllMembersLabel(allLabel);
		}
		return household;
	}

	/**
	 * Refresh the household data cache.
	 */
	public void refresh() {
		super.refresh(CoziDataType.HOUSEHOLD);
	}

	/**
	 * Gets the latest list of failed household updates from the transaction
	 * cache. When updates fail they are flagged in the cache so they don't get
	 * processed over and over again.
	 * 
	 * @return
	 */
	public List<UpdateError> getFailedHouseholdUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getUpdateErrors(new CoziDataType[] { CoziDataType.HOUSEHOLD });
	}

	/**
	 * Clears the "failed" state from the failed household updates.
	 */
	public void clearFailedHouseholdUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[] { CoziDataType.HOUSEHOLD });
	}

	/**
	 * Updates the household with the newest data that's passed in, which then
	 * will be processed by the rest service
	 * 
	 * @param household
	 */
	public void updateHousehold(Household household) {
		super.updateModel(CoziDataType.HOUSEHOLD, household);
	}
}
