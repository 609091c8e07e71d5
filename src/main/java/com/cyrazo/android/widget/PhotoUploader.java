package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrazo.android.CoziActivity;
import com.cyrazo.android.R;
import com.cyrazo.android.data.PhotoDataProvider;
import com.cyrazo.android.lib.ImageDownloader;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The photo of a form (photo_selector: R.id.photo_wrapper holding photo_image, photo_text and
 * photo_uploading). A tap on it opens the activity's context menu, whose items call the do*
 * actions here. A photo taken with the camera or picked from the gallery is copied to a local
 * file and uploaded by CoziRestService; registered by the activity while it is resumed, this
 * receiver hears PHOTO_UPLOADED / PHOTO_UPLOAD_ERROR and tells the activity, which must implement
 * PhotoUploadComplete.
 */
public class PhotoUploader extends BroadcastReceiver {

	public interface PhotoUploadComplete {
		/**
		 * @param photo the uploaded photo, or null if the upload failed
		 */
		void photoUploadComplete(Photo photo);
	}

	private static final String LOG = "PhotoUploader";
	private static final String KEY_PHOTO_PATH = "photoUploaderPhotoPath";
	private static final String KEY_UPLOADING = "photoUploaderUploading";
	private static final String KEY_CAPTURE_URI = "photoUploaderCaptureUri";
	private static final String PHOTO_CACHE_PREFIX = "pu";

	private final Activity mActivity;
	private final ImageView mImage;
	private final View mText;
	private final View mUploadingView;
	private final ImageDownloader mImageDownloader;

	private Photo mPhoto;
	// local copy of the picked photo while it is uploaded, and kept after a failure for a retry
	private String mPhotoPath;
	private boolean mUploading;
	// where the camera writes its photo
	private Uri mCaptureUri;

	/**
	 * @param current the form's photo, or null
	 */
	public PhotoUploader(Activity activity, Bundle savedState, Photo current) {
		mActivity = activity;
		mPhoto = current;
		if (savedState != null) {
			mPhotoPath = savedState.getString(KEY_PHOTO_PATH);
			mUploading = savedState.getBoolean(KEY_UPLOADING);
			String captureUri = savedState.getString(KEY_CAPTURE_URI);
			mCaptureUri = captureUri == null ? null : Uri.parse(captureUri);
		}

		View wrapper = activity.findViewById(R.id.photo_wrapper);
		mImage = (ImageView) wrapper.findViewById(R.id.photo_image);
		mText = wrapper.findViewById(R.id.photo_text);
		mUploadingView = wrapper.findViewById(R.id.photo_uploading);
		mImageDownloader = new ImageDownloader(activity, PHOTO_CACHE_PREFIX);

		activity.registerForContextMenu(wrapper);
		wrapper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.openContextMenu(v);
			}
		});
		updateViews();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_PHOTO_PATH, mPhotoPath);
		outState.putBoolean(KEY_UPLOADING, mUploading);
		outState.putString(KEY_CAPTURE_URI, mCaptureUri == null ? null : mCaptureUri.toString());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!mUploading) {
			return;
		}
		if (CoziRestService.ACTION_PHOTO_UPLOADED.equals(intent.getAction())) {
			// an upload of another file is not this one's
			if (mPhotoPath != null && mPhotoPath.equals(intent.getStringExtra(CoziRestService.KEY_PHOTO_FILE_PATH))) {
				uploadComplete(new Photo(intent.getStringExtra(CoziRestService.KEY_PHOTO_JSON)));
			}
		} else if (CoziRestService.ACTION_PHOTO_UPLOAD_ERROR.equals(intent.getAction())) {
			// the error broadcast names no file
			uploadComplete(null);
		}
	}

	/**
	 * Broadcasts are missed while the activity is paused: on resume, a finished upload is read
	 * from the cache, where CoziRestService keeps it under the file's path.
	 */
	public void checkForUploadComplete() {
		if (mUploading && mPhotoPath != null) {
			Photo photo = PhotoDataProvider.getInstance(mActivity).getPhoto(mPhotoPath);
			if (photo != null) {
				uploadComplete(photo);
			}
		}
	}

	public void doCameraAction() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			mCaptureUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (mCaptureUri != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
				mActivity.startActivityForResult(intent, CoziActivity.ACTIVITY_CAPTURE_IMAGE.getId());
				return;
			}
		} catch (ActivityNotFoundException | SecurityException e) {
			LogUtils.log(LOG, "camera not available", e);
		}
		// no camera app, or no storage or camera permission
		Toast.makeText(mActivity, R.string.message_no_camera, Toast.LENGTH_LONG).show();
	}

	public void doGalleryAction() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			mActivity.startActivityForResult(intent, CoziActivity.ACTIVITY_PHOTO_PICKED_WITH_DATA.getId());
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.message_no_photo_picking, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also drops a photo that is being uploaded: its result is then ignored.
	 */
	public void doRemovePhoto() {
		mPhoto = null;
		mPhotoPath = null;
		mUploading = false;
		updateViews();
	}

	/**
	 * Handles a successful camera or gallery result (other request codes are ignored): copies the
	 * photo to a local file and uploads it.
	 */
	public void doOnActivityResult(int requestCode, Intent data) {
		Uri source;
		if (requestCode == CoziActivity.ACTIVITY_PHOTO_PICKED_WITH_DATA.getId()) {
			source = data == null ? null : data.getData();
		} else if (requestCode == CoziActivity.ACTIVITY_CAPTURE_IMAGE.getId()) {
			source = mCaptureUri;
			mCaptureUri = null;
		} else {
			return;
		}
		if (source == null) {
			return;
		}

		File file = new File(mActivity.getCacheDir(), "photo" + System.currentTimeMillis() + ".jpg");
		try {
			copy(source, file);
		} catch (IOException e) {
			LogUtils.log(LOG, "could not read the photo " + source, e);
			Toast.makeText(mActivity, R.string.message_error_photo_upload, Toast.LENGTH_LONG).show();
			return;
		}
		mPhotoPath = file.getAbsolutePath();
		doPhotoUpload();
	}

	/**
	 * Uploads the picked photo; also the retry after a failure.
	 */
	public void doPhotoUpload() {
		if (mPhotoPath != null) {
			mUploading = true;
			updateViews();
			PhotoDataProvider.getInstance(mActivity).uploadPhoto(mPhotoPath);
		}
	}

	/**
	 * The user gave up on a failed upload: the form keeps the photo it had.
	 */
	public void photoUploadFailed() {
		mPhotoPath = null;
		mUploading = false;
		updateViews();
	}

	public boolean isPhotoPresent() {
		return mPhoto != null && mPhoto.getUrl() != null && mPhoto.getUrl().trim().length() > 0;
	}

	public boolean isPhotoUploading() {
		return mUploading;
	}

	private void uploadComplete(Photo photo) {
		mUploading = false;
		if (photo != null) {
			mPhoto = photo;
			mPhotoPath = null;
		}
		updateViews();
		((PhotoUploadComplete) mActivity).photoUploadComplete(photo);
	}

	/**
	 * Progress while uploading, else the photo (progress until it is downloaded), else the "add
	 * photo" text.
	 */
	private void updateViews() {
		if (mUploading) {
			mImage.setVisibility(View.GONE);
			mText.setVisibility(View.GONE);
			mUploadingView.setVisibility(View.VISIBLE);
		} else if (isPhotoPresent()) {
			mText.setVisibility(View.GONE);
			mImageDownloader.download(mPhoto.getUrl(), mImage, mUploadingView);
		} else {
			mImage.setVisibility(View.GONE);
			mUploadingView.setVisibility(View.GONE);
			mText.setVisibility(View.VISIBLE);
		}
	}

	private void copy(Uri source, File file) throws IOException {
		InputStream in = mActivity.getContentResolver().openInputStream(source);
		if (in == null) {
			throw new IOException("no stream");
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
