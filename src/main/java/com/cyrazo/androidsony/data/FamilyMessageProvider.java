/*
 * Singleton provider for family messages. Sending queues a message as a pending local update for
 * the REST service, and clearing wipes the cached messages.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.model.FamilyMessage;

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
    
    public static void setInstance(FamilyMessageProvider newInstance) {
        sInstance = newInstance;
    }
    
    public void sendMessage(FamilyMessage message) {
        updateModel(CoziDataType.FAMILY_MESSAGE, message);
    }
    
    /**
     * Deletes cached messages, marks the type as not loaded and resets its refresh time.
     */
    public void clearMessages() {
        clear(CoziDataType.FAMILY_MESSAGE);
    }
    
}
