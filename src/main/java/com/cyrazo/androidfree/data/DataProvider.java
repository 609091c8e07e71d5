package com.cyrazo.androidfree.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.service.CoziRestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class that a specific model data provider can extend to more conveniently get their
 * model data.
 * 
 */
public abstract class DataProvider {

    // When models are stored in Cozi data cache those models have a certain refresh frequency
    // that is checked any time the model is requested.
    private static Map<CoziDataType, Long> REFRESH_FREQUENCIES = new HashMap<CoziDataType, Long>();

    static {
        // 1000 * 60 * 10 = 600,000 ms, ten minutes, the same as the default below.
        REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION, 1000 * 60 * 10L);
        REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION_OFFERING, 1000 * 60 * 10L);
    }

    private static long DEFAULT_REFRESH_FREQUENCY = 1000 * 60 * 10L;
    /**
     * 10 seconds: a much shorter retry used while nothing has been loaded yet or the cached model
     * is missing.
     */
    private static long NULL_REFRESH_FREQUENCY = 1000 * 10L;

    /**
     * Per instance and in memory only. A type with no entry reads as 0, so the first getModel for
     * a type always refreshes.
     */
    private final Map<CoziDataType, Long> mLastUpdates = new HashMap<CoziDataType, Long>();
    protected final Context mContext;

    protected DataProvider(Context context) {
        if (context != null) {
            // The application context is kept rather than the caller's, so the provider does not
            // hold on to a short-lived context. mContext is null only when null is passed in.
            this.mContext = context.getApplicationContext();

        } else {
            this.mContext = null;
        }
    }

    /**
     * Gets the model from the data cache for the given data type.
     * 
     * @param <T>
     * @param dataType The data type to get.
     * @param model The model to get.
     * @return The model of the specified data type.
     */
    protected <T> T getModel(CoziDataType dataType, Class<T> model) {

        // get the singleton instance of the transaction cache and get the model if
        // any resources for that data type exist
        TransactionCache cache = TransactionCache.getInstance(mContext);

        T o = null;

        // Only the first resource id is used, so this suits data types that hold a single item.
        List<String> ids = cache.getAllResourceIds(dataType);
        if (ids != null && ids.size() > 0) {
            String id = ids.get(0);
            ResourceState r = cache.getResource(id);
            o = r.getModel(model);
        }

        long lastUpdate = getLastUpdate(dataType);
        // The refresh runs in a service and does not block, so this call still returns the cached
        // model, possibly null. With lastUpdate 0 every time check passes. Otherwise, with nothing
        // loaded or no model, it retries after 10 s. Once loaded, it waits the type's frequency,
        // e.g. 600,000 ms.
        if ((!cache.hasLoadedData(dataType) && lastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()) ||
                forceRefresh() ||
                lastUpdate + getRefreshFrequency(dataType) < System.currentTimeMillis() ||
                (o == null && lastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) {
            refresh(dataType);
        }

        return o;
    }

    /**
     * Subclasses return true to refresh on every getModel.
     */
    protected boolean forceRefresh() {
        return false;
    }

    /**
     * Starts a service to update remote data and put it into the local cache.
     * 
     * @param dataType The data type to update.
     */
    protected void refresh(CoziDataType dataType) {
        // Stamped before the service starts, so repeated gets within the window do not start
        // duplicate refreshes, even if the refresh fails.
        setLastUpdate(dataType, System.currentTimeMillis());

        Intent intent = new Intent();
        intent.setAction(dataType.getUpdateAction());

        intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
        mContext.startService(intent);
    }

    /**
     * Clear out the local data cache for the given data type.
     * 
     * @param dataType The data type to clear out.
     */
    protected void clear(CoziDataType dataType) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.deleteAll(dataType);
        // The loaded flag is cleared and the timestamp is reset to 0, so the next getModel
        // refreshes at once.
        cache.setHasLoadedData(dataType, false);
        setLastUpdate(dataType, 0);
    }

    /**
     * Get the refresh frequency in ms for the given data type.
     * 
     * @param dataType The data type to get the refresh frequency for.
     * @return The refresh frequency in ms.
     */
    protected long getRefreshFrequency(CoziDataType dataType) {
        long freq = DEFAULT_REFRESH_FREQUENCY;
        Long refreshFreq = REFRESH_FREQUENCIES.get(dataType);
        if (refreshFreq != null) {
            freq = refreshFreq.longValue();
        }
        return freq;
    }

    protected void setLastUpdate(CoziDataType dataType, long lastUpdate) {
        mLastUpdates.put(dataType, lastUpdate);
    }

    protected long getLastUpdate(CoziDataType dataType) {
        Long lastUpdate = mLastUpdates.get(dataType);
        long retVal = 0;

        if (lastUpdate != null) {
            retVal = lastUpdate.longValue();
        }

        return retVal;
    }

    /**
     * Clears every type, so the next get of each type refreshes.
     */
    protected void resetLastUpdateTime() {
        mLastUpdates.clear();
    }

    /**
     * Saves the model to the transaction cache. After saving, the rest service
     * will be started so that it can try to update the remote server with the change. This method
     * is appropriate for data types that only have one item.
     * 
     * @param dataType The data type to update.
     * @param model The model to update.
     */
    protected void updateModel(CoziDataType dataType, Model model) {
        // The change is queued in the cache under the model's id before the service is asked to
        // push local changes.
        ResourceState update = new ResourceState(model.getId());
        update.setChangeType(ChangeType.UPDATE);
        update.setDataType(dataType);
        update.setJson(model.getJSONString());

        TransactionCache.getInstance(mContext).updateResource(update);

        Intent intent = new Intent();
        intent.setAction("com.cyrazo.androidfree.actions.PROCESS_LOCAL_CHANGES");
        intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
        mContext.startService(intent);
    }
}
