/*
 * Exposes the cached client status as a process-wide singleton, passing the CLIENT_STATUS data
 * type to the inherited DataProvider methods that read, clear and refresh it.
 */
package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.model.ClientStatus;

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
     * Sets the instance to the passed value.
     * @param newInstance the instance to return from getInstance
     */
    public static void setInstance(ClientStatusProvider newInstance) {
        // Replaces what getInstance returns; after null, the next getInstance call builds a new
        // instance from its context.
        sInstance = newInstance;
    }

    public ClientStatus getStatus() {
        return getModel(ResourceState.CoziDataType.CLIENT_STATUS, ClientStatus.class);
    }

    public void clearStatus() {
        clear(ResourceState.CoziDataType.CLIENT_STATUS);
    }

    public void refresh() {
        refresh(ResourceState.CoziDataType.CLIENT_STATUS);
    }

}
