package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.service.CoziRestService;

/**
 * Provides photo upload functionality to outside world
 * 
 */
public class PhotoDataProvider {

	private final Context mContext;

	private static PhotoDataProvider sInstance;

	/**
	 * Private constructor enforces singleton.
	 * 
	 * @param ctx
	 *            The android platform provided Context
	 */
	private PhotoDataProvider(Context ctx) {
		// Keeps the application context, so the singleton does not hold an activity.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * Gets a Singleton instance.
	 * 
	 * @param context
	 *            The android platform provided Context
	 * 
	 * @return the singleton instance
	 */
	public static PhotoDataProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PhotoDataProvider(context);
		}

		return sInstance;
	}

	/**
	 * @param filePath
	 *            path of photo to upload
	 */
	public void uploadPhoto(String filePath) {

		// The upload runs in CoziRestService, so this returns before any upload has happened.
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.android.actions.UPLOAD_PHOTO");
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
		intent.putExtra("photoFilePath", filePath);

		mContext.startService(intent);

	}

	/**
	 * Returns null unless the cached resource exists with SUCCESS status, so pending or failed
	 * uploads give null.
	 */
	public Photo getPhoto(String photoId) {

		Photo result = null;
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState resource = cache.getResource(photoId);
		if ((resource != null)
				&& (ResourceState.ErrorStatus.SUCCESS.equals(resource.getErrorStatus()))) {

			result = JsonUtils.jsonStringToModel(resource.getJson(),
					Photo.class);
		}

		return result;
	}
}
