package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.model.JournalSettings;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own single timers for posts and settings instead of DataProvider's per-type map. Both
 * use the same one-minute window.
 */
public class JournalProvider {
    /** default frequency to refresh from the server - do not refresh for the specified period of time unless an update is forced */
    private static long REFRESH_FREQUENCY = 60000L;
	private static JournalProvider sInstance = null;

	 private long mLastUpdate = 0;
	 private long mLastSettingsUpdate = 0;
    private final Context mContext;

    public static JournalProvider getInstance(Context context){
    	if (sInstance == null) {
    		sInstance = new JournalProvider(context);
    	}
		return sInstance;
	}
    
    private JournalProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getPostCount() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	return trxCache.getTotalJournalPostCount();
    }
    
    /**
     * force refresh on the next journal get call
     */
    public void forceRefreshOnNextGet() {
    	// With zero, 0 + 60000 is already past, so the next getPosts starts an update.
    	mLastUpdate = 0;
    }
    
    /**
     * Get journal posts starting at the specified offset.  If the cache holds fewer posts than requested
     * while more are known to exist, the get will trigger a background update.
     * @param offset starting offset position into the entire journal post set
     * @param count number of posts to get
     * @param trimCache passed to the update service as the trimCache extra
     * @return list of available posts
     */
    public List<JournalPost> getPosts(int offset, int count, boolean trimCache) {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	ResourceState[] resources = trxCache.getResources(CoziDataType.JOURNAL_POST, offset, count);
    	List<JournalPost> posts = null;
    	boolean update = false;
    	
    	if (resources != null) {
    		posts = new ArrayList<JournalPost>(resources.length);
    		// Example: offset 20 and count 10 with 4 cached posts and a total of 30. Since 30 >
    		// 24, an update is started.
    		if (resources.length < count) {
    			// if the totalCount exceeds the current offset and current posts length, the cache may be a temporary condition so update
    			if (this.getPostCount() > resources.length + offset) {
    				update = true;
    			}
    		}
    		for (int i = 0; i < resources.length; i++) {
    			JournalPost post = JsonUtils.jsonStringToModel(resources[i].getJson(), JournalPost.class);
    			if (post != null) {
    				posts.add(post);
    			}
    		}
    	}
    	else if (!trxCache.hasLoadedData(CoziDataType.JOURNAL_POST) || this.getPostCount() > offset) {
    		// if resources are null and journal has not been loaded before (or if the totalCount exceeds the offset), the data has not been loaded into the local cache, so update
    		update = true;
    	}
    	else {
    		// return an empty list to indicate that the cache has been checked
    		posts = new ArrayList<JournalPost>(0);
    	}
    	
    	// do an update if the cache is missing posts or if the last update happened a long time ago
    	if (update || mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.android.actions.UPDATE_JOURNAL");
            intent.putExtra("journalOffset", offset);
            intent.putExtra("journalCount", count);
            intent.putExtra("trimCache", trimCache);
            intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());

            mContext.startService(intent);
            
            mLastUpdate = System.currentTimeMillis();
        }		
		
    	return posts;
    }
    
    public JournalPost getCurrentPost() {
    	// trimCache is false, so reading the current post never asks the service to trim.
    	List<JournalPost> posts = this.getPosts(0, 1, false);
    	return posts != null && posts.size() > 0 ? posts.get(0) : null;
    }
    
    public JournalPost getPost(String id) {
		TransactionCache trxCache = TransactionCache.getInstance(mContext);
		ResourceState resource = trxCache.getResource(id);
		JournalPost post = null;
    	if (resource != null) {
    		post = JsonUtils.jsonStringToModel(resource.getJson(), JournalPost.class);
    	}
    	return post;
    }

    /**
     * Get failed updates that have occurred in any journal entries.
     */
    public List<UpdateError> getFailedJournalUpdates() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	return trxCache.getUpdateErrors(new CoziDataType[]{CoziDataType.JOURNAL_POST});
    }
    
    /**
     * For all failed updates that have occurred in journal entries, this method clears their failure status.
     */
    public void clearFailedJournalUpdates() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
    	trxCache.clearFailedErrorStatus(new CoziDataType[]{CoziDataType.JOURNAL_POST});
    }
    
	public void createPost(JournalPost post) {
		doUpdate(post, ChangeType.CREATE);
    }
    
    public void updatePost(JournalPost post) {
    	doUpdate(post, ChangeType.UPDATE);
    }
    
    public void deletePost(JournalPost post) {
    	doUpdate(post, ChangeType.DELETE);
    }
    
    private void doUpdate(JournalPost post, ChangeType change) {
		Photo photo = post.getPhoto();
		// This changes the caller's post object, not a copy.
		if (photo != null && StringUtils.isNullOrEmpty(photo.getUrl())) {
	    	// do not pass in a photo without a URL
			post.setPhoto(null);
		}		
		ResourceState journalUpdate = new ResourceState(post.getId());
		journalUpdate.setChangeType(change);
		journalUpdate.setDataType(CoziDataType.JOURNAL_POST);
		journalUpdate.setJson(post.getJSONString());
		// Sort key is the floating story date in milliseconds, so that date must not be null.
		journalUpdate.setSort(post.getFloatingStoryDate().getTime());

		TransactionCache trxCache = TransactionCache.getInstance(mContext);
		trxCache.updateResource(journalUpdate);

		Intent intent = new Intent();
		intent.setAction("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());

		mContext.startService(intent);
    }
    /**
     * Get the cached journal settings, triggering a background update if they are
     * missing or the last update happened a long time ago.
     */
    public JournalSettings getJournalSettings() {
    	TransactionCache trxCache = TransactionCache.getInstance(mContext);
		// Settings live under this fixed resource id, not a per-user id.
		ResourceState resource = trxCache.getResource("journalSettingsId");
		JournalSettings settings = null;
    	if (resource != null) {
    		settings = JsonUtils.jsonStringToModel(resource.getJson(), JournalSettings.class);
    	}
    	// Settings that are missing or fail to parse start an update on every call, with no
    	// minimum interval.
    	if (settings == null || mLastSettingsUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.android.actions.UPDATE_JOURNAL_SETTINGS");
            intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());

            mContext.startService(intent);
    		
    		mLastSettingsUpdate = System.currentTimeMillis();
    	}
    	return settings;
    }
}
