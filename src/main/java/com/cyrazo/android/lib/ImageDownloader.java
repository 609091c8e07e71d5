/*
 * Loads images into ImageViews in the background: first from private app files named by a prefix
 * plus the URL, otherwise over HTTP. The image view's tag holds the last requested URL, so a
 * repeated request only shows the view again. While a task runs, the view shows a gray placeholder
 * drawable that keeps a weak reference to the task, and a newer request with a different URL uses
 * it to find and cancel that task. Downloaded bitmaps are written to disk. cleanUpDiskCache
 * deletes files not read for a week, and every read from disk refreshes a file's modified time.
 */
package com.cyrazo.android.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.cyrazo.android.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {

	private Context mContext;
	private static final String LOG_TAG = "ImageDownloader";
	/**
	 * Used both to build cache file names and to pick which app files cleanUpDiskCache may delete.
	 */
	private String mCacheFilePrefix = null; 
	
	public ImageDownloader(Context context, String cacheFilePrefix) {
		mContext = context;
		mCacheFilePrefix = cacheFilePrefix;
	}
	
	/**
	 * skip keeps going until n bytes are skipped. When the wrapped stream skips 0, it reads one
	 * byte to tell a stall from end of stream, so it returns less than n only at EOF.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0)
						break; // we reached EOF
					else
						bytesSkipped = 1; // we read one byte
				}
				
				totalBytesSkipped += bytesSkipped;
			}
			
			return totalBytesSkipped;
		}
	}
	
	/**
	 * The weak reference lets a finished task be collected; getBitmapDownloaderTask then returns
	 * null, and the view counts as having no pending download.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
		
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(Color.GRAY);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}
		
		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	public void download(String url, ImageView imageView, View spinnerView) {
		String oldUrl = (String) imageView.getTag();
		// A null URL never matches, so it always goes on to start a task.
		if ((url != null) && (url.equals(oldUrl))) {
			imageView.setVisibility(View.VISIBLE);
			if (spinnerView != null) {
				spinnerView.setVisibility(View.GONE);
			}
			return;
		} else {
			imageView.setTag(url);
		}
		
		if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, spinnerView);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			imageView.setImageDrawable(downloadedDrawable);
			if (spinnerView != null) {
				// With a spinner, the image view stays hidden until the result arrives. Without
				// one, the placeholder keeps a 156-pixel minimum height, and onPostExecute turns
				// view-bounds adjustment back on.
				imageView.setVisibility(View.GONE);
				spinnerView.setVisibility(View.VISIBLE);
			} else {
				imageView.setAdjustViewBounds(false);
				imageView.setMinimumHeight(156);			// pixels
			}
			task.execute(url);
		}
	}
	
	/**
	 * Try to pull a Bitmap from the file cache. If we can't find it,
	 * return null. 
	 * @param url The URL from which we downloaded the file originally,
	 *            which is used as an ID for the saved Bitmap.
	 */
	private Bitmap getBitmapFromDisk(String url) {
		
		String fileName = mCacheFilePrefix + "_" + url.replaceAll("/", "-");
		File file = mContext.getFileStreamPath(fileName);
		if (file != null && file.exists()) {
			// Touch the file to update its last modified time.
			Date current = new Date();
			// Refreshing the modified time keeps images that are still read from being deleted by
			// cleanUpDiskCache.
			file.setLastModified(current.getTime());
			try {
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			} catch (Throwable t) {
				System.gc();
				LogUtils.log(LOG_TAG, t.getMessage(), t);
			}
		}
		return null;
	}
	
	/**
	 * Save a Bitmap to the file cache.
	 * @param url The URL from which we originally downloaded the file.
	 * @param bitmap The Bitmap to save to disk.
	 */
	private void saveBitmapToDisk(String url, Bitmap bitmap) {
		
		// Cancelled or failed tasks pass null here, so nothing is written.
		if (bitmap == null)
			return;
		
		String fileName = mCacheFilePrefix + "_" + url.replaceAll("/", "-");
		File file = mContext.getFileStreamPath(fileName);
		// A file that already exists is never rewritten, so bitmaps that were just read from disk
		// are not saved again.
		if (file != null && file.exists()) {
			// If it already exists, don't clutter up the disk with excessive file ops.
			return;
		}
		FileOutputStream fOut = null;
		try {
		    fOut = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
		} catch (FileNotFoundException e) {
			LogUtils.log(LOG_TAG, "Error saving image cache to file", e);
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					LogUtils.log(LOG_TAG, "Error clossing file stream", e);
				}
			}
		}
	}
	
	/**
	 * Clean up the disk cache by deleting files that have been unmodified
	 * (i.e. untouched last time we looked for them) for a week. 
	 */
	public void cleanUpDiskCache() {
		String[] files = mContext.fileList();
		for (String fileName : files) {
			if (fileName.startsWith(mCacheFilePrefix)) {
				File file = mContext.getFileStreamPath(fileName);
				// 1000*60*60*24*7 = 604,800,000 ms, which still fits in int arithmetic.
				long weekMillis = 1000 * 60 * 60 * 24 * 7;
				Date current = new Date();
				if ((current.getTime() - file.lastModified()) > weekMillis) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Cancel any previously-running download process if the one to be downloaded
	 * at present is different. 
	 * @param url The url of the current image to download.
	 * @param imageView The ImageView this image will be applied to.
	 * @return True if we can safely apply this image to the ImageView.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		// Returns true when the view has no live task, or after cancelling one for another URL (a
		// task whose URL is still null counts as different). Returns false when a task for the
		// same URL is already running, so no duplicate starts.
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.mUrl;
			if (bitmapUrl == null || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}
	
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		
		return null;
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Set in doInBackground but read on the UI thread by cancelPotentialDownload; it stays
		 * null until the background work begins.
		 */
		private String mUrl;
		private final WeakReference<ImageView> mImageViewReference;
		private final WeakReference<View> mSpinnerViewReference;
		
		public BitmapDownloaderTask(ImageView imageView, View spinnerView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mSpinnerViewReference = new WeakReference<View>(spinnerView);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			mUrl = params[0];
			// Disk first; the network is used only when no cached file decodes.
			Bitmap bitmap = getBitmapFromDisk(mUrl);
			if (bitmap == null) {
				bitmap = downloadBitmap(mUrl);
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is dropped, so it neither gets saved nor shown.
			if (isCancelled()) {
				bitmap = null;
			}
			
			ImageView imageView = mImageViewReference.get();
			if (imageView != null) {
				// Saving happens even if the view now belongs to a newer task, so a finished
				// download is still cached.
				saveBitmapToDisk(mUrl, bitmap);
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Only the task the view's placeholder still points to may set the bitmap, so a
				// late result cannot overwrite a newer request's image.
				if (this == bitmapDownloaderTask) {
					View spinnerView = mSpinnerViewReference.get();
					if (spinnerView != null) {
						spinnerView.setVisibility(View.GONE);
					}
					imageView.setAdjustViewBounds(true);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Returns null for a malformed URL, a status other than 200, a missing entity, running out of
	 * memory while decoding, or an I/O or other exception. A new HttpClient is built for each
	 * call.
	 */
	private Bitmap downloadBitmap(String url) {
		final HttpClient client = new DefaultHttpClient();
		final HttpGet getRequest;
		try {
			getRequest = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			LogUtils.w(mContext, LOG_TAG, "Incorrect URL: " + url);
			return null;
		}
		Bitmap bitmap = null;
		
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				LogUtils.w(mContext, LOG_TAG, "Error " +
						statusCode + " while retrieving bitmap from " + url); 
				return bitmap;
			}
			
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent(); 
					final FlushedInputStream fis = new FlushedInputStream(inputStream);
					// The wrapper makes the decoder's skip calls advance fully instead of stopping
					// early on short skips.
					bitmap = BitmapFactory.decodeStream(fis);
					return bitmap;
				} catch (OutOfMemoryError err) {
					System.gc();
					LogUtils.log(LOG_TAG, err.getMessage(), err);
					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();  
					}
					// Runs after the stream is closed on every exit path from the decode block,
					// including the out-of-memory return.
					entity.consumeContent();
				}
			}
		} catch (IOException e) {
			// Aborting the request releases its connection before the failure is logged.
			getRequest.abort();
			LogUtils.w(mContext, LOG_TAG, "I/O error while retrieving bitmap from " + url, e);
		} catch (IllegalStateException e) {
			getRequest.abort();
			LogUtils.w(mContext, LOG_TAG, "Incorrect URL: " + url);
		} catch (Exception e) {
			getRequest.abort();
			LogUtils.w(mContext, LOG_TAG, "Error while retrieving bitmap from " + url, e);
		}
		return bitmap;
	}
	
}
