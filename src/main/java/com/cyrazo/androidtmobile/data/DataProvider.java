package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.service.CoziRestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataProvider is a base class for the various typed providers in the Data package.
 *
 * Generally, Data Providers represent a Data model type that is accessed by various pieces of the application.
 * They handle interactions with the TransactionCache (our local persistent cache) and calls to the Background service.
 * Specific data types will have get/update/etc methods that the rest of the app can call on to get up to date data.
 * DataProviders cache data locally for efficiency, so there is some latency in data updates, but the background
 * service is notified of change requests.
 *
 * DataProviders are effectively singletons (they offer a shared, static access method).
 */
public abstract class DataProvider {
    private static Map<ResourceState.CoziDataType, Long> REFRESH_FREQUENCIES;
    /**
     * 600,000 ms, i.e. ten minutes between routine refreshes of a type.
     */
    private static long DEFAULT_REFRESH_FREQUENCY = 1000 * 60 * 10;
    /**
     * 10,000 ms is the shorter retry interval used while a type has no data yet.
     */
    private static long NULL_REFRESH_FREQUENCY = 1000 * 10;

    /**
     * Per-instance times in milliseconds of the last refresh request for each type. A missing
     * entry reads as 0.
     */
    private final Map<ResourceState.CoziDataType, Long> mLastUpdates = new HashMap<ResourceState.CoziDataType, Long>();

    protected final Context mContext;

    static {
        REFRESH_FREQUENCIES = new HashMap<ResourceState.CoziDataType, Long>();
        REFRESH_FREQUENCIES.put(ResourceState.CoziDataType.SUBSCRIPTION, DEFAULT_REFRESH_FREQUENCY);
        REFRESH_FREQUENCIES.put(ResourceState.CoziDataType.SUBSCRIPTION_OFFERING, DEFAULT_REFRESH_FREQUENCY);
    }

    protected DataProvider(Context context) {
        if (context != null) {
            // Keeps the application context so that a provider held in a static field does not
            // retain an Activity.
            mContext = context.getApplicationContext();
        } else {
            mContext = null;
        }
    }

    /**
     * Reads only the first cached resource of the type, so it suits types with a single record.
     * Returns null until data is cached. When any of the stale conditions below holds, a refresh
     * is started, and the cached value is still returned at once.
     */
    protected <T> T getModel(ResourceState.CoziDataType type, Class<T> model) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        T result = null;
        List<String> ids = cache.getAllResourceIds(type);
        if (ids != null && ids.size() > 0) {
            ResourceState r = cache.getResource(ids.get(0));
            result = r.getModel(model);
        }

        long lastUpdate = getLastUpdate(type);

        // The TransactionCache will initially return null until the service has finished getting data,
        // so set up a fairly short retry rate when we don't yet have any successful calls against the data service.
        boolean notLoadedRetry =
            (!cache.hasLoadedData(type)) &&
            (lastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis());
        // With lastUpdate 0 every time test passes. So the first call after construction, clear()
        // or resetLastUpdateTime() always refreshes.
        if ((notLoadedRetry) ||
            (forceRefresh()) ||
            ((lastUpdate + getRefreshFrequency(type)) < System.currentTimeMillis()) ||
            ((result == null) &&
             (lastUpdate + NULL_REFRESH_FREQUENCY) < System.currentTimeMillis())) {
            refresh(type);
        }

        return result;
    }

    /**
     * Should we force a refresh on this get. Normally, getModel() will check to see if it's been too long
     * since the last update, and if so, will automatically call refresh. If this method returns true, it will
     * always call refresh.
     *
     * Subclasses can override this method if they want to handle explicit refresh calls themselves.
     */
    protected boolean forceRefresh() {
        return false;
    }

    protected void refresh(ResourceState.CoziDataType type) {
        // Stamped before the request is sent, so calls within the next interval don't queue
        // duplicate fetches even if the fetch has not finished.
        setLastUpdate(type, System.currentTimeMillis());
        Intent intent = new Intent();
        intent.setAction(type.getUpdateAction());
        intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
        mContext.startService(intent);
    }

    /**
     * Clears local data for the given data type so that the next get triggers a refetch.
     * This is used to clear data that's no longer valid.
     */
    protected void clear(ResourceState.CoziDataType type) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.deleteAll(type);
        cache.setHasLoadedData(type, false);
        // 0 as last update time will cause the subsequent get to retrigger a refresh.
        setLastUpdate(type, 0);
    }

    /**
     * Returns the refresh frequency for the passed-in datatype. Defaults to DEFAULT_REFRESH_FREQUENCY.
     */
    protected long getRefreshFrequency(ResourceState.CoziDataType type) {
        Long t = REFRESH_FREQUENCIES.get(type);
        return t != null ? t : DEFAULT_REFRESH_FREQUENCY;
    }

    protected void setLastUpdate(ResourceState.CoziDataType type, long lastUpdate) {
        mLastUpdates.put(type, lastUpdate);
    }

    protected long getLastUpdate(ResourceState.CoziDataType type) {
        Long t = mLastUpdates.get(type);
        return t != null ? t : 0;
    }

    protected void resetLastUpdateTime() {
        mLastUpdates.clear();
    }

    /**
     * Update a Cozi model.
     */
    protected void updateModel(ResourceState.CoziDataType type, Model model) {
        // The change is written to the cache first and only then is the service told to push local
        // changes, so the pending update is already stored when processing starts.
        ResourceState update = new ResourceState(model.getId());
        update.setChangeType(ResourceState.ChangeType.UPDATE);
        update.setDataType(type);
        update.setJson(model.getJSONString());

        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        Intent intent = new Intent();
        intent.setAction("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
        intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
        mContext.startService(intent);
    }
}
