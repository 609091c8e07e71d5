package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.model.FamilyMessage;

/***
 * FamilyMessageProvider for the user's family message.
 */
public class FamilyMessageProvider extends DataProvider {
    private static FamilyMessageProvider sInstance = null;

    public static FamilyMessageProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FamilyMessageProvider(context);
        }
        return sInstance;
    }

    private FamilyMessageProvider(Context context) {
        super(context);
    }

    /**
     * For unit tests - sets the global instance variable of this class.
     */
    public static void setInstance(FamilyMessageProvider newInstance) {
        sInstance = newInstance;
    }

    /**
     * Send a message (queued as an update to the family message).
     */
    public void sendMessage(FamilyMessage message) {
        // Stored as an UPDATE keyed by the message's own id, then the service is asked to process
        // local changes.
        updateModel(ResourceState.CoziDataType.FAMILY_MESSAGE, message);
    }

    /**
     * Clear all locally cached family messages so they are fetched again.
     */
    public void clearMessages() {
        // Deletes the cached messages, marks the type unloaded and zeroes its timestamp, so the
        // next read of this type refreshes.
        clear(ResourceState.CoziDataType.FAMILY_MESSAGE);
    }
}
