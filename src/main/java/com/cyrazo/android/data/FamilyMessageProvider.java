/*
 * Sends family messages by queuing them as local cache updates for the REST service, and can wipe
 * the locally cached messages.
 */
package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.model.FamilyMessage;

public class FamilyMessageProvider extends DataProvider {
    private static FamilyMessageProvider sInstance = null;

    public static FamilyMessageProvider getInstance(Context context){
    	if (sInstance == null) {
    		sInstance = new FamilyMessageProvider(context);
    	}
		return sInstance;
	}

    private FamilyMessageProvider(Context context) {
        super(context);
    }
    
	public static void setInstance(FamilyMessageProvider newInstance){
		sInstance = newInstance;
	}
    
    public void sendMessage(FamilyMessage message) {
		// updateModel caches the message as an UPDATE under its id and starts processing of local
		// changes.
		updateModel(CoziDataType.FAMILY_MESSAGE, message);
    }

    public void clearMessages() {
    	// Note: messages are removed only from the local cache, not from the server.
    	clear(CoziDataType.FAMILY_MESSAGE);
    }
}
