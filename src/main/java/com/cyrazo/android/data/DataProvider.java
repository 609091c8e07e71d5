package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.service.CoziRestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for cached providers. Models come from TransactionCache, and CoziRestService is asked to
 * refresh them per type. The times of the last refresh attempts live in this instance, not in the
 * cache.
 */
public abstract class DataProvider {   	
    /** per-type frequency to refresh from the server - do not refresh for the specified period of time unless an update is forced */
    private static Map<CoziDataType, Long> REFRESH_FREQUENCIES = new HashMap<CoziDataType, Long>();
    /**
     * 600000 ms is 10 minutes. 10000 ms is 10 seconds, used while a type has no data yet.
     */
    private static long DEFAULT_REFRESH_FREQUENCY = 600000L;
    private static long NULL_REFRESH_FREQUENCY = 10000L;
    
    static {
    	REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION, DEFAULT_REFRESH_FREQUENCY);
    	REFRESH_FREQUENCIES.put(CoziDataType.SUBSCRIPTION_OFFERING, DEFAULT_REFRESH_FREQUENCY);
    }
 
    private final Map<CoziDataType, Long> mLastUpdates = new HashMap<CoziDataType, Long>(); 

    protected final Context mContext;

    /**
     * The application context is kept so a long-lived provider does not hold an Activity. A null
     * context is accepted, but refresh and updateModel call mContext directly and so need one.
     */
    protected DataProvider(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = null;
        }
    }

    /**
     * Returns only the first cached resource of the type, possibly stale or null. A refresh
     * started here fills the cache later, so callers see new data on a later call.
     */
    protected <T> T getModel(CoziDataType dataType, Class<T> model) {
    	List<String> ids = null;
    	T rtn = null;
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	
    	// retrieve model object from cache using resourceState object
    	ids = trxCache.getAllResourceIds(dataType);
    	if (ids != null && ids.size() > 0) {
        	ResourceState resource = trxCache.getResource(ids.get(0));
        	rtn = resource.getModel(model);
    	}
    	
    	// refresh the data if necessary
    	long lastUpdate = getLastUpdate(dataType);
    	boolean refresh = false;
    	// - use the short refresh frequency if there is no resource state data loaded yet
    	if ((!trxCache.hasLoadedData(dataType) && lastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) {
    		refresh = true;
    	}
    	// - force a refresh if the subclass says to
    	else if (forceRefresh()) {
    		refresh = true;
    	}
    	// - refresh if the refresh frequency has elapsed since the last refresh attempt
    	else if (lastUpdate + this.getRefreshFrequency(dataType) < System.currentTimeMillis()) {
    		refresh = true;
    	}
    	// - refresh if there is a null model and the null refresh frequency has elapsed since the last refresh attempt
    	else if (rtn == null && (lastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) {
    		refresh = true;
    	}
    	if (refresh) {
    		this.refresh(dataType);
    	}
    	return rtn;
    }
    
    /**
     * Can be overridden in a subclass to force a model refresh on the next get call.
     */
    protected boolean forceRefresh() {
    	return false;
    }
    
    protected void refresh(CoziDataType dataType) {
        // Stamped before the service starts, so repeated gets inside the window do not queue
        // duplicate requests, even if this one fails.
        setLastUpdate(dataType, System.currentTimeMillis());

        Intent intent = new Intent();
        intent.setAction(dataType.getUpdateAction());
        intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());

        mContext.startService(intent);
    }

    protected void clear(CoziDataType dataType) {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	trxCache.deleteAll(dataType);
    	// don't refresh here; refresh will occur on the next get.
    	trxCache.setHasLoadedData(dataType, false);
    	// Zeroing the time makes the next getModel for this type refresh at once.
    	setLastUpdate(dataType, 0);
    }

    protected long getRefreshFrequency(CoziDataType dataType) {
    	Long refreshFreq = REFRESH_FREQUENCIES.get(dataType);
    	// Types without an entry use the 10 minute default.
    	return refreshFreq != null ? refreshFreq.longValue() : DEFAULT_REFRESH_FREQUENCY;
    }

    protected void setLastUpdate(CoziDataType type, long lastUpdateTime) {
        mLastUpdates.put(type, lastUpdateTime);
    }

    protected long getLastUpdate(CoziDataType type) {
    	Long lastUpdate = mLastUpdates.get(type);
        return lastUpdate != null ? lastUpdate.longValue() : 0;
    }

    protected void resetLastUpdateTime() {
        mLastUpdates.clear();
    }
    
	/**
	 * The change is written to the cache first, keyed by model.getId(), and then the service is
	 * asked to push local changes.
	 */
	protected void updateModel(CoziDataType dataType, Model model) {
		ResourceState update = new ResourceState(model.getId());
		update.setChangeType(ChangeType.UPDATE);
		update.setDataType(dataType);
		update.setJson(model.getJSONString());
		
		TransactionCache trxCache = TransactionCache.getInstance(mContext);
		trxCache.updateResource(update);
		
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());

		mContext.startService(intent);
	}
}
