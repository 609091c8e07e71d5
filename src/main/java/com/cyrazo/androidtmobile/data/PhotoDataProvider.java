/*
 * Sends photo uploads to the background REST service as intents, then reads each upload's result
 * back from the transaction cache by the same file path. A photo is returned only when its cached
 * resource has a success status. One lazily created instance holds the application context for
 * both steps.
 */
package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.Photo;
import com.cyrazo.androidtmobile.service.CoziRestService;

/**
 * Provides access for Photo upload.
 */

public class PhotoDataProvider {
	private static PhotoDataProvider sInstance;

	private final Context mContext;

	/**
	 * Private constructor.
	 */
	private PhotoDataProvider(Context context) {
		// The application context is kept so the shared instance does not hold on to whatever
		// activity or service first asked for it.
		mContext = context.getApplicationContext();
	}

	/**
	 * Get the PhotoDataProvider instance.
	 */
	public static PhotoDataProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PhotoDataProvider(context);
		}
		return sInstance;
	}

	/**
	 * Upload the photo.
	 */
	public void uploadPhoto(String filePath) {
		// Request the service to upload the photo
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.androidtmobile.actions.UPLOAD_PHOTO");
		intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
		intent.putExtra("photoFilePath", filePath);
		mContext.startService(intent);
	}

	/**
	 * Get the photo object for the given file path.
	 */
	public Photo getPhoto(String filePath) {
		Photo photo = null;
		TransactionCache cache = TransactionCache.getInstance(mContext);
		// The file path is the cache key, the same string sent as the upload extra.
		ResourceState r = cache.getResource(filePath);
		if (r != null) {
			// Null is returned both when no resource exists and when its status is anything but
			// success.
			if (ResourceState.ErrorStatus.SUCCESS.equals(r.getErrorStatus())) {
				photo = (Photo) JsonUtils.jsonStringToModel(r.getJson(), Photo.class);
			}
		}
		return photo;
	}
}
