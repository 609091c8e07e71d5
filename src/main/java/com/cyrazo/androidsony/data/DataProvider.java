/*
 * Base class for singleton providers that read one model per data type from the TransactionCache.
 * Each read may ask the app's REST service, through an Intent, to fetch fresh data. Each instance
 * keeps its own per-type time of the last refresh request, and that time throttles further
 * requests. Local edits are written to the cache as pending changes, and then the service is told
 * to process them.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.service.CoziRestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataProvider {

    /**
     * Per-type refresh intervals in milliseconds; any type not listed falls back to
     * DEFAULT_REFRESH_FREQUENCY.
     */
    private static Map<CoziDataType, Long> REFRESH_FREQUENCIES;
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static long DEFAULT_REFRESH_FREQUENCY = 10 * 60 * 1000;
    /**
     * Ten seconds, the shortest wait before re-requesting a type that has no loaded data or no
     * cached model.
     */
    private static long NULL_REFRESH_FREQUENCY = 10 * 1000;
    
    static {
        REFRESH_FREQUENCIES = new HashMap<CoziDataType, Long>();

        REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION, DEFAULT_REFRESH_FREQUENCY);
        REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION_OFFERING, DEFAULT_REFRESH_FREQUENCY);
    }
    
    private final Map<CoziDataType, Long> mLastUpdates = new HashMap<CoziDataType, Long>();
    protected final Context mContext;

    /**
     * Keeping the application context rather than the caller's means a long-lived singleton does
     * not hold an Activity. A null context leaves mContext null.
     */
    protected DataProvider(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = null;
        }
    }

    /**
     * Returns the model from the first cached resource id of the type, or null. A refresh runs
     * asynchronously, so the caller gets the current cached value either way. For example, on the
     * first call lastUpdate is 0, so 10000 + 0 is below the current time and a refresh starts. If
     * nothing has loaded 5 seconds later, neither the 10-second nor the type's interval has
     * elapsed, so no second request is sent.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getModel(CoziDataType dataType, Class<T> model) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        Object o = null;
        List<String> ids = cache.getAllResourceIds(dataType);
        if (ids != null && ids.size() > 0) {
            final ResourceState r = cache.getResource(ids.get(0));
            o = r.getModel(model);
        }
        long lastUpdate = getLastUpdate(dataType);

        if ((!cache.hasLoadedData(dataType) && NULL_REFRESH_FREQUENCY + lastUpdate < System.currentTimeMillis())
                || forceRefresh()
                || (getRefreshFrequency(dataType) + lastUpdate) < System.currentTimeMillis()
                || (o == null && NULL_REFRESH_FREQUENCY + lastUpdate < System.currentTimeMillis())) {
            refresh(dataType);
        }
        return (T) o;
    }

    /**
     * Subclasses may return true to request a refresh on every getModel call.
     */
    protected boolean forceRefresh() {
        return false;
    }
    
    /**
     * The time is recorded before the service starts, so getModel calls made while the fetch is in
     * flight are throttled. The Intent action comes from the data type.
     */
    protected void refresh(CoziDataType dataType) {
        setLastUpdate(dataType, System.currentTimeMillis());
        final Intent intent = new Intent();
        intent.setAction(dataType.getUpdateAction());
        intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
        mContext.startService(intent);
    }

    /**
     * Resetting the last update to 0 lets the next getModel call request a refresh at once.
     */
    protected void clear(CoziDataType dataType) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.deleteAll(dataType);
        cache.setHasLoadedData(dataType, false);
        setLastUpdate(dataType, 0);
    }

    
    protected long getRefreshFrequency(CoziDataType dataType) {
        Long refreshFreq = REFRESH_FREQUENCIES.get(dataType);
        return refreshFreq != null ? refreshFreq : DEFAULT_REFRESH_FREQUENCY;
    }
    
    protected void setLastUpdate(CoziDataType dataType, long lastUpdate) {
        mLastUpdates.put(dataType, Long.valueOf(lastUpdate));
    }
    
    protected long getLastUpdate(CoziDataType dataType) {
        Long lastUpdate = mLastUpdates.get(dataType);
        return lastUpdate != null ? lastUpdate : 0;
    }
    
    protected void resetLastUpdateTime() {
        mLastUpdates.clear();
    }
    
    /**
     * Queues the model as an UPDATE change keyed by its id. The service then uploads pending local
     * changes.
     */
    protected void updateModel(CoziDataType dataType, Model model) {
        ResourceState update = new ResourceState(model.getId());
        update.setChangeType(ChangeType.UPDATE);
        update.setDataType(dataType);
        update.setJson(model.getJSONString());
        final TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        final Intent intent = new Intent();
        intent.setAction("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");
        intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
        mContext.startService(intent);
    }
}
