package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.model.PendingReminders;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils.CoziPreferenceFile;

/**
 * Provides access for the local data store for pending reminders.
 */

public class PendingRemindersProvider extends DataProvider {

	/*
	 * Number of days for which we request pending reminders for.
	 */
	public static final int PENDING_REMINDERS_DAYS = 14;

	// Singleton instance
	private static PendingRemindersProvider sInstance = null;

	/**
	 * Get the instance of the PendingRemindersProvider.
	 */
	public static PendingRemindersProvider getInstance(Context context) {
		// Created on first call. Later calls ignore the context they pass.
		if (sInstance == null) {
			sInstance = new PendingRemindersProvider(context);
		}
		return sInstance;
	}

	/**
	 * Private constructor.
	 */
	private PendingRemindersProvider(Context context) {
		super (context);
	}

	/**
	 * Set the instance of the PendingRemindersProvider.
	 */
	public static void setInstance(PendingRemindersProvider instance) {
		// Replaces the shared instance. After null is set, the next getInstance() builds a new
		// one.
		sInstance = instance;
	}

	/**
	 * Get the pending reminders object.
	 */
	public PendingReminders getPendingReminders() {
		return getModel(CoziDataType.PENDING_REMINDERS, PendingReminders.class);
	}

	/**
	 * Remove all of the ETAGs for the PendingReminders
	 */
	public static void deletePendingRemindersEtagFromPreferences(Context context) {
		// Clears the whole PENDING_REMINDERS_ETAGS preference file, without needing an instance.
		PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
	}
}
