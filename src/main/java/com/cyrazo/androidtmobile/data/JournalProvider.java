package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.model.JournalSettings;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.Photo;
import com.cyrazo.androidtmobile.service.CoziRestService;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for Cozi Journal - this is the model data for the freeform journal app.
 */
public class JournalProvider {
    // Default refresh frequency is 1 minute.
    private static long REFRESH_FREQUENCY = 1000 * 60;

    private static JournalProvider sInstance = null;
    /**
     * Milliseconds of the last posts request. A value of 0 makes the next getPosts send a request.
     */
    private long mLastUpdate = 0;
    /**
     * Tracked separately, so forceRefreshOnNextGet has no effect on settings.
     */
    private long mLastSettingsUpdate = 0;

    private final Context mContext;

    public static JournalProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JournalProvider(context);
        }
        return sInstance;
    }

    private JournalProvider(Context context) {
        // context must be non-null, since this constructor does not check it the way DataProvider
        // does.
        mContext = context.getApplicationContext();
    }

    /**
     * Gets the total number of journal posts.
     * This may be out of date since it comes from the transactions cache.
     */
    public int getPostCount() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getTotalJournalPostCount();
    }

    /**
     * Immediately forces the next get call to refresh.  Use sparingly.
     */
    public void forceRefreshOnNextGet() {
        mLastUpdate = 0;
    }

    /**
     * Get a set of Journal posts.
     * @param offset - how many Posts to skip in the set (useful for pagination)
     * @param count - how many Posts to get.
     * @return null if nothing is cached yet, otherwise a list of the cached posts (possibly empty).
     */
    public List<JournalPost> getPosts(int offset, int count, boolean trimCache) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // rs null means nothing is cached for this range. A short array means only part of the
        // range is cached.
        ResourceState [] rs = cache.getResources(ResourceState.CoziDataType.JOURNAL_POST, offset, count);
        List<JournalPost> posts = null;
        boolean triggerUpdate = false;

        if (rs != null) {
            posts = new ArrayList<JournalPost>(rs.length);

            // If we got less than what we asked for, check to see if that's what is there.
            if ((rs.length < count) && (getPostCount() > (rs.length + offset))) {
                triggerUpdate = true;
            }
            for (int i = 0; i < rs.length; i++) {
                JournalPost post = JsonUtils.jsonStringToModel(rs[i].getJson(), JournalPost.class);
                // Posts whose JSON doesn't parse are dropped, so the list can be shorter than rs.
                if (post != null) {
                    posts.add(post);
                }
            }
        } else {
            // Past the end of fully loaded data an empty list is returned instead of null, so
            // callers can tell "no more posts" from "not loaded yet".
            if (cache.hasLoadedData(ResourceState.CoziDataType.JOURNAL_POST) && (getPostCount() <= offset)) {
                posts = new ArrayList<JournalPost>(0);
            } else {
                // If we didn't have it, force a refresh.
                triggerUpdate = true;
            }
        }

        // Even with a full page, a request goes out at most once per REFRESH_FREQUENCY. This
        // call's offset, count and trimCache decide what is fetched.
        if (triggerUpdate || mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
            // Ask the background service to fetch the requested range.
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL");
            intent.putExtra("journalOffset", offset);
            intent.putExtra("journalCount", count);
            intent.putExtra("trimCache", trimCache);
            intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
            mContext.startService(intent);
            mLastUpdate = System.currentTimeMillis();
        }
        return posts;
    }

    public JournalPost getCurrentPost() {
        // The post at offset 0 is taken as the current one. trimCache is false so this peek
        // doesn't ask for the cache to be trimmed.
        List<JournalPost> posts = getPosts(0, 1, false);
        if ((posts != null) && (posts.size() > 0)) {
            return posts.get(0);
        }
        return null;
    }

    public JournalPost getPost(String id) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        JournalPost post = null;
        ResourceState r = cache.getResource(id);
        // Returns null for an unknown id and never requests a fetch.
        if (r != null) {
            post = JsonUtils.jsonStringToModel(r.getJson(), JournalPost.class);
        }
        return post;
    }

    /**
     * Get a list of updated Journal update failures.
     * @return List of UpdateErrors for failed update resource states.
     */
    public List<UpdateError> getFailedJournalUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getUpdateErrors(new ResourceState.CoziDataType[] {ResourceState.CoziDataType.JOURNAL_POST});
    }

    /**
     * Clears any update errors from the Journal.
     */
    public void clearFailedJournalUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new ResourceState.CoziDataType[] {ResourceState.CoziDataType.JOURNAL_POST});
    }

    public void createPost(JournalPost post) {
        doUpdate(post, ResourceState.ChangeType.CREATE);
    }

    public void updatePost(JournalPost post) {
        doUpdate(post, ResourceState.ChangeType.UPDATE);
    }

    public void deletePost(JournalPost post) {
        doUpdate(post, ResourceState.ChangeType.DELETE);
    }

    private void doUpdate(JournalPost post, ResourceState.ChangeType changeType) {
         /*
         * Check for Photo Empty, if so, set to null.
         */
        Photo photo = post.getPhoto();

        if (photo != null){
            // A photo with no URL is removed so the serialized post carries no empty photo.
            if (StringUtils.isNullOrEmpty(photo.getUrl())) {
                post.setPhoto(null);
            }
        }

        ResourceState update = new ResourceState(post.getId());
        update.setChangeType(changeType);
        update.setDataType(ResourceState.CoziDataType.JOURNAL_POST);
        update.setJson(post.getJSONString());
        // post must have a floating story date, because its millisecond value becomes the sort
        // key.
        update.setSort(post.getFloatingStoryDate().getTime());

        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        Intent intent = new Intent();
        intent.setAction("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
        intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
        mContext.startService(intent);
    }

    public JournalSettings getJournalSettings() {
        JournalSettings post = null;

        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource("journalSettingsId");
        if (r != null) {
            post = JsonUtils.jsonStringToModel(r.getJson(), JournalSettings.class);
        }

        // With no cached settings, every call requests a fetch, not only once per minute.
        if ((post == null) || (mLastSettingsUpdate + REFRESH_FREQUENCY) < System.currentTimeMillis()) {
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_JOURNAL_SETTINGS");
            intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
            mContext.startService(intent);
            mLastSettingsUpdate = System.currentTimeMillis();
        }
        return post;
    }
}
