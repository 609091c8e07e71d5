/*
 * Serves the client status record through one shared provider instance, passing the CLIENT_STATUS
 * data type to the inherited DataProvider methods to read, clear or refresh it.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.model.ClientStatus;

public class ClientStatusProvider extends
        DataProvider {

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
     * makes the next getInstance build a new one.
     */
    public static void setInstance(ClientStatusProvider newInstance) {
        sInstance = newInstance;
    }

    public ClientStatus getStatus() {
        return getModel(ResourceState.CoziDataType.CLIENT_STATUS,
                ClientStatus.class);
    }

    public void clearStatus() {
        clear(ResourceState.CoziDataType.CLIENT_STATUS);
    }

    public void refresh() {
        refresh(ResourceState.CoziDataType.CLIENT_STATUS);
    }
}
