/*
 * Hands out one shared provider for pending reminders, built on the first request. It reads the
 * pending reminders model through the inherited getModel with the PENDING_REMINDERS data type, and
 * a static helper clears the preference file that holds the pending reminders etags.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.model.PendingReminders;
import com.cyrazo.androidsony.util.PreferencesUtils;

public class PendingRemindersProvider extends DataProvider {
    private static PendingRemindersProvider sInstance = null;

    public static final int PENDING_REMINDERS_DAYS = 14;

    public static PendingRemindersProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PendingRemindersProvider(context);
        }
        return sInstance;
    }

    private PendingRemindersProvider(Context context) {
        super(context);
    }

    /**
     * Replaces the shared instance, so later getInstance calls return newInstance; passing null
     * makes the next getInstance build a new provider.
     */
    public static void setInstance(PendingRemindersProvider newInstance) {
        sInstance = newInstance;
    }

    public PendingReminders getPendingReminders() {
        return getModel(ResourceState.CoziDataType.PENDING_REMINDERS, PendingReminders.class);
    }

    public static void deletePendingRemindersEtagFromPreferences(Context context) {
        PreferencesUtils.clearPreferenceFile(context, PreferencesUtils.CoziPreferenceFile.PENDING_REMINDERS_ETAGS);
    }

}
