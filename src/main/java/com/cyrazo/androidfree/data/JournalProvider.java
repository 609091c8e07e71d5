package com.cyrazo.androidfree.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.model.JournalSettings;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.Photo;
import com.cyrazo.androidfree.service.CoziRestService;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton data provider for a list of journal posts.
 * 
 * 
 */
public class JournalProvider {

	/**
	 * 60 * 1000 = 60,000 ms, one minute, shared by post refreshes and settings refreshes.
	 */
	private static long REFRESH_FREQUENCY = 60 * 1000;

	private static JournalProvider sInstance = null;

	/**
	 * Starting at 0 makes the first getPosts and getJournalSettings calls always request an
	 * update.
	 */
	private long mLastUpdate = 0;
	private long mLastSettingsUpdate = 0;

	private final Context mContext;

	/**
	 * Gets the single instance of this class.
	 * 
	 * @param context
	 * @return
	 */
	public static JournalProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new JournalProvider(context);
		}
		return sInstance;
	}

	/**
	 * Hide the constructor for the singleton.
	 * 
	 * @param context
	 *            The context.
	 */
	private JournalProvider(Context context) {
		// context must be non-null here, unlike DataProvider.
		this.mContext = context.getApplicationContext();
	}

	public int getPostCount() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getTotalJournalPostCount();
	}

	/**
	 * Only affects posts; the settings timestamp is left alone.
	 */
	public void forceRefreshOnNextGet() {
		mLastUpdate = 0;
	}

	/**
	 * Gets a list of journal posts matching the parameters.
	 * 
	 * @param offset
	 *            The offset in the list of journal posts to get.
	 * @param count
	 *            The count of journal entries to return.
	 * @param trimCache
	 *            Passed to the update service as the trim cache flag.
	 * @return The list of journal posts if they exist, null otherwise.
	 */
	public List<JournalPost> getPosts(int offset, int count, boolean trimCache) {
		TransactionCache cache = TransactionCache.getInstance(mContext);

		ResourceState[] rs = cache.getResources(CoziDataType.JOURNAL_POST, offset,
				count);

		List<JournalPost> posts = null;
		boolean triggerUpdate = false;
		if (rs != null) {
			posts = new ArrayList<JournalPost>(rs.length);
			// A short page means either the end of the list or posts missing from the cache. For
			// example, offset 20, count 10 and 4 returned: a total of 30 (more than 24) triggers a
			// fetch, while a total of 24 means the end was reached.
			if (rs.length < count && getPostCount() > rs.length + offset) {
				triggerUpdate = true;
			}

			for (int i = 0; i < rs.length; i++) {
				JournalPost post = JsonUtils.jsonStringToModel(rs[i].getJson(),
						JournalPost.class);
				// Posts whose JSON fails to parse are skipped, so the list can be shorter than rs.
				if (post != null) {
					posts.add(post);
				}
			}

		} else if (cache.hasLoadedData(CoziDataType.JOURNAL_POST) && getPostCount() <= offset) {
			// Data is loaded and the offset is at or past the total, so an empty list is returned
			// instead of null. The periodic refresh below can still fire.
			posts = new ArrayList<JournalPost>(0);

		} else {
			// Nothing is cached for this range and it is not known to be past the end, so the
			// caller gets null and an update is requested.
			triggerUpdate = true;
		}

		if (triggerUpdate
				|| mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
			// the cache is missing posts or enough time has elapsed since our
			// last update

			Intent intent = new Intent();
			// The service reads the same offset, count and trimCache extras to fetch the requested
			// page.
			intent.setAction("com.cyrazo.androidfree.actions.UPDATE_JOURNAL");
			intent.putExtra("journalOffset", offset);
			intent.putExtra("journalCount", count);
			intent.putExtra("trimCache", trimCache);

			intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
			mContext.startService(intent);

			// Stamped after starting, so within a minute only a cache gap starts another update.
			mLastUpdate = System.currentTimeMillis();
		}

		return posts;
	}

	/**
	 * Get the current journal post (top of list)
	 * 
	 * @return The current journal post if it exists, otherwise null
	 */
	public JournalPost getCurrentPost() {
		JournalPost retVal = null;
		// Goes through getPosts, so it can also trigger an update and never asks to trim the
		// cache.
		List<JournalPost> posts = getPosts(0, 1, false);

		if (posts != null && posts.size() > 0) {
			retVal = posts.get(0);
		}
		return retVal;
	}

	/**
	 * Gets a journal post given the id. Returns null if no journal post matches
	 * the id.
	 * 
	 * @param id
	 *            The string id of the journal post.
	 * @return The matching journal post if it exists, otherwise null.
	 */
	public JournalPost getPost(String id) {
		JournalPost retVal = null;
		ResourceState r = TransactionCache.getInstance(mContext).getResource(id);

		if (r != null) {
			retVal = JsonUtils.jsonStringToModel(r.getJson(), JournalPost.class);
		}
		return retVal;
	}

	/**
	 * Gets the latest list of failed journal updates from the transaction
	 * cache. When updates fail they are flagged in the cache so they don't get
	 * processed over and over again.
	 * 
	 * @return
	 */
	public List<UpdateError> getFailedJournalUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getUpdateErrors(new CoziDataType[] { CoziDataType.JOURNAL_POST });

	}

	/**
	 * Clears the "failed" state from the failed journal updates.
	 */
	public void clearFailedJournalUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[] { CoziDataType.JOURNAL_POST });
	}

	/**
	 * Create the journal post and process update into the web service.
	 * 
	 * @param post
	 */
	public void createPost(JournalPost post) {
		doUpdate(post, ChangeType.CREATE);
	}

	/**
	 * Update the journal post and process update into the web service.
	 * 
	 * @param post
	 */
	public void updatePost(JournalPost post) {
		doUpdate(post, ChangeType.UPDATE);
	}

	/**
	 * Delete the journal post and process update into the web service.
	 * 
	 * @param post
	 */
	public void deletePost(JournalPost post) {
		doUpdate(post, ChangeType.DELETE);
	}

	/**
	 * Processes the update to either create, update, or delete the journal post
	 * 
	 * @param post
	 * @param changeType
	 */
	private void doUpdate(JournalPost post, ChangeType changeType) {

		Photo photo = post.getPhoto();
		// A photo with a null or empty URL is removed from the caller's post object itself before
		// it is serialized.
		if (photo != null && StringUtils.isNullOrEmpty(photo.getUrl())) {
			post.setPhoto(null);
		}
		ResourceState update = new ResourceState(post.getId());
		update.setChangeType(changeType);
		update.setDataType(CoziDataType.JOURNAL_POST);
		update.setJson(post.getJSONString());
		// The sort key is the floating story date in milliseconds, so getFloatingStoryDate must
		// not return null.
		update.setSort(post.getFloatingStoryDate().getTime());

		TransactionCache.getInstance(mContext).updateResource(update);

		Intent intent = new Intent();
		intent.setAction("com.cyrazo.androidfree.actions.PROCESS_LOCAL_CHANGES");
		intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
		mContext.startService(intent);
	}

	/**
	 * Gets the journal settings and also invokes an update to possibly be
	 * refreshed in the cache. Always returns local data.
	 * 
	 * @return
	 */
	public JournalSettings getJournalSettings() {
		JournalSettings post = null;

		// Settings are stored as one resource under this fixed id.
		ResourceState r = TransactionCache.getInstance(mContext).getResource(
				"journalSettingsId");
		if (r != null) {
			post = JsonUtils.jsonStringToModel(r.getJson(), JournalSettings.class);
		}

		// An update is requested when settings are missing or older than a minute. The cached
		// value, possibly null, is returned without waiting.
		if (post == null
				|| mLastSettingsUpdate + REFRESH_FREQUENCY < System
						.currentTimeMillis()) {
			Intent intent = new Intent();
			intent.setAction("com.cyrazo.androidfree.actions.UPDATE_JOURNAL_SETTINGS");
			intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
			mContext.startService(intent);
			mLastSettingsUpdate = System.currentTimeMillis();
		}
		return post;
	}
}
