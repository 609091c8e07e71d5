/*
 * Pages journal posts and reads journal settings from the TransactionCache without extending
 * DataProvider. Reads deserialize the cached JSON and, when a page looks incomplete or a minute
 * has passed, start the REST service with the page offset and count. Posts and settings are
 * throttled by separate timestamps. Create, update and delete all store a pending change sorted by
 * story date, then ask the service to process local changes.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.model.JournalSettings;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.Photo;
import com.cyrazo.androidsony.service.CoziRestService;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class JournalProvider {

    /**
     * One minute in milliseconds, shared by post and settings refresh throttling.
     */
    private static long REFRESH_FREQUENCY = 60 * 1000;
    
    private final Context mContext;
    private static JournalProvider sInstance = null;

    /**
     * Time of the last post update request; 0 makes the next getPosts request one.
     */
    private long mLastUpdate = 0;
    private long mLastSettingsUpdate = 0;
    
    public static JournalProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JournalProvider(context);
        }
        return sInstance;
    }
    
    private JournalProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getPostCount() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getTotalJournalPostCount();
    }
    
    public void forceRefreshOnNextGet() {
        mLastUpdate = 0;
    }
    
    /**
     * Returns null when nothing is cached for the page and an update has been requested. It
     * returns an empty list when data has loaded and offset is at or past the total count. Posts
     * whose JSON fails to parse are dropped, so the list can be shorter than the cached page.
     */
    public List<JournalPost> getPosts(int offset, int count, boolean trimCache) {
        List<JournalPost> posts = null;
        final TransactionCache cache = TransactionCache.getInstance(mContext);

        ResourceState[] rs = cache.getResources(CoziDataType.JOURNAL_POST, offset, count);
        boolean triggerUpdate = false;
        if (rs != null) {
            posts = new ArrayList<JournalPost>(rs.length);
            
            // The page is short but more posts exist. For example, offset 20 and count 10 return 4
            // rows; with a total of 30, 4 < 10 and 30 > 24, so an update is requested.
            triggerUpdate = rs.length < count && getPostCount() > rs.length + offset;
            for (int i = 0; i < rs.length; i++) {
                JournalPost post = JsonUtils.jsonStringToModel(rs[i].getJson(), JournalPost.class);
                if (post != null) {
                    posts.add(post);
                }
            }
        } else {
            // An update is needed when nothing has loaded yet or the total count says posts exist
            // past offset.
            if (!cache.hasLoadedData(CoziDataType.JOURNAL_POST) || getPostCount() > offset) {
                triggerUpdate = true;
            } else {
                // Empty list.
                posts = new ArrayList<JournalPost>(0);
            }
        }
        
        // Even a complete page is refreshed once a minute has passed since the last request.
        if (triggerUpdate || (mLastUpdate + REFRESH_FREQUENCY) < System.currentTimeMillis()) {
            final Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidsony.actions.UPDATE_JOURNAL");
            intent.putExtra("journalOffset", offset);
            intent.putExtra("journalCount", count);
            intent.putExtra("trimCache", trimCache);
            intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
            mContext.startService(intent);

            mLastUpdate = System.currentTimeMillis();
        }
        return posts;
    }

    public JournalPost getCurrentPost() {
        List<JournalPost> posts = getPosts(0, 1, false);
        // Reads the single post at offset 0, which can also trigger the same refresh as getPosts.
        return  (posts != null && posts.size() > 0) ? posts.get(0) : null;
    }

    public JournalPost getPost(String id) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(id);
        return r != null ? JsonUtils.jsonStringToModel(r.getJson(), JournalPost.class) : null;
    }
    
    public List<UpdateError> getFailedJournalUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getUpdateErrors(new CoziDataType[]{CoziDataType.JOURNAL_POST});
    }
    
    public void clearFailedJournalUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new CoziDataType[]{CoziDataType.JOURNAL_POST});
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
    
    private void doUpdate(JournalPost post, ChangeType changeType) {
        final Photo photo = post.getPhoto();
        // A photo without a URL is removed before serializing, so the stored JSON never carries a
        // photo that has no URL.
        if (photo != null && StringUtils.isNullOrEmpty(photo.getUrl())) {
            post.setPhoto(null);
        }
        ResourceState update = new ResourceState(post.getId());
        update.setChangeType(changeType);
        update.setDataType(CoziDataType.JOURNAL_POST);
        update.setJson(post.getJSONString());
        // The sort key is the story date in milliseconds, which orders cached posts for paging.
        update.setSort(post.getFloatingStoryDate().getTime());

        final TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        // Starts the service so it uploads the pending change just stored.
        final Intent intent = new Intent();
        intent.setAction("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");
        intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
        mContext.startService(intent);
    }
    
    public JournalSettings getJournalSettings() {
        final TransactionCache cache = TransactionCache.getInstance(mContext);
        JournalSettings post = null;
        // Settings are cached under one fixed resource id.
        ResourceState r = cache.getResource("journalSettingsId");
        if (r != null) {
            post = JsonUtils.jsonStringToModel(r.getJson(),  JournalSettings.class);
        }
        // Requests settings when none are cached or a minute has passed, and returns the cached
        // value, possibly null, without waiting.
        if (post == null || (mLastSettingsUpdate + REFRESH_FREQUENCY) < System.currentTimeMillis()) {
            final Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidsony.actions.UPDATE_JOURNAL_SETTINGS");
            intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
            mContext.startService(intent);
            
            mLastSettingsUpdate = System.currentTimeMillis();
        }
        return post;
    }
    
}
