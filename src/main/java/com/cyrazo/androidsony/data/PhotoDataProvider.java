/*
 * Uploads photos through the REST service and reads back their cached result. uploadPhoto hands a
 * file path to CoziRestService, and getPhoto looks up the TransactionCache resource keyed by that
 * same path.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.Photo;
import com.cyrazo.androidsony.service.CoziRestService;

public class PhotoDataProvider  {
    private static PhotoDataProvider sInstance;
    private final Context mContext;
    
    /**
     * Keeps the application context instead of the given one, so the long-lived singleton holds no
     * caller's short-lived context.
     */
    private PhotoDataProvider(Context context){
	mContext = context.getApplicationContext();
    }
    
    public static PhotoDataProvider getInstance(Context context){
	if(sInstance == null){
	    sInstance = new PhotoDataProvider(context);
	}
	return sInstance;
    }
    
    public void uploadPhoto(String filePath){
	Intent intent = new Intent();
	intent.setAction("com.cyrazo.androidsony.actions.UPLOAD_PHOTO");
	intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
	intent.putExtra("photoFilePath", filePath);
	mContext.startService(intent);
    }
    
    public Photo getPhoto(String filePath){
	Photo photo = null;
	TransactionCache cache = TransactionCache.getInstance(mContext);
	ResourceState r = cache.getResource(filePath);
	// Returns a photo only when the cached resource exists and its error status is SUCCESS; a
	// missing entry or any other status gives null.
	if(r != null && ResourceState.ErrorStatus.SUCCESS.equals(r.getErrorStatus())){
	    photo = JsonUtils.jsonStringToModel(r.getJson(), Photo.class);
	}
	return photo;
    }
}
