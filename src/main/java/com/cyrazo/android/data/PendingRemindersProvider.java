package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.model.PendingReminders;
import com.cyrazo.android.util.PreferencesUtils;

/**
 * Provides access to pending reminders
 * 
 */
public class PendingRemindersProvider extends DataProvider {
	
	public static final int PENDING_REMINDERS_DAYS = 14;

	/**
	 * Instance of this singleton.
	 */
	private static PendingRemindersProvider sInstance = null;

	/**
	 * Returns the instance of the Pending Reminder Provider.
	 * 
	 * @param context
	 *            The android platform provided Context
	 * 
	 * @return the instance of this singleton
	 */
	public static PendingRemindersProvider getInstance(Context context) {
		// Created on the first call only; later calls ignore the context they pass.
		if (sInstance == null) {
			sInstance = new PendingRemindersProvider(context);
		}

		return sInstance;
	}

	/**
	 * Private constructor to insure singleton.
	 * 
	 * @param context
	 *            The android platform provided Context
	 */
	private PendingRemindersProvider(Context context) {
		super(context);
	}
	
	/**
	 * Replaces the singleton. Setting null makes the next getInstance build a new one.
	 */
	public static void setInstance(PendingRemindersProvider newInstance) {
		
		sInstance = newInstance;
	}

	/**
	 * Get the pending Reminders object from the cache
	 * 
	 * @return the pending Reminders object
	 */
	public PendingReminders getPendingReminders() {
	    
		return getModel(ResourceState.CoziDataType.PENDING_REMINDERS,
				PendingReminders.class);
	}
    
    /**
     * Clears every value in the pending-reminders ETag preference file, not a single entry.
     */
    public static void deletePendingRemindersEtagFromPreferences(Context context) {
        			
        		PreferencesUtils.clearPreferenceFile(context, 
                PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);            
        	}
  

}
