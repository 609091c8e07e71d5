/*
 * Gives lazy singleton access to the client status data, passing reads, clearing and refreshing to
 * the inherited DataProvider methods, each keyed by the CLIENT_STATUS data type.
 */
package com.cyrazo.androidfree.data;

import android.content.Context;

import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.model.ClientStatus;

public class ClientStatusProvider extends DataProvider {
    private static ClientStatusProvider sInstance = null;
    
    public static ClientStatusProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientStatusProvider(context);
        }
        return sInstance;
    }
    
    private ClientStatusProvider(Context context) {
        super(context);
    }

    /**
     * Replaces the shared instance, so later getInstance calls return newInstance; passing null
     * makes the next getInstance call build a fresh one.
     */
    public static void setInstance(ClientStatusProvider newInstance) {
        sInstance = newInstance;
    }

    public ClientStatus getStatus() {
        return getModel(ResourceState.CoziDataType.CLIENT_STATUS, ClientStatus.class);
    }
    
    public void clearStatus() {
        clear(ResourceState.CoziDataType.CLIENT_STATUS);
    }

    /**
     * refreshes the client status data
     */
    public void refresh() {
        refresh(ResourceState.CoziDataType.CLIENT_STATUS);
    }

}
