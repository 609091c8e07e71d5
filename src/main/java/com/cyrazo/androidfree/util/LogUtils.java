package com.cyrazo.androidfree.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.LogDataProvider;
import com.cyrazo.androidfree.model.LogEntry;
import com.cyrazo.androidfree.model.Model;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Collection;
import java.util.Date;

public class LogUtils {
	/**
	 * The value -1 means not looked up yet. A failed lookup leaves -1, so the next call retries.
	 */
	private static int mVersion = -1;
	private static long mFirstLogWithTime;
	private static long mLastLogWithTime;

	private final static String[] RECIPIENTS = new String[] { "error-logs@example.com" };
    private static boolean mLogWithTimeInitialized = false;
	
	/** Get version code for application. Used for logging. **/
	public static int getAppVersion(Context c) {
		if (mVersion < 0) {  // only force lookup on first call
			try {
				PackageInfo packageInfo = c.getPackageManager().getPackageInfo("com.cyrazo.androidfree", 0);
				mVersion = packageInfo.versionCode;
			} catch (Exception e) {
				Log.e("activity", "problem retrieving package info", e);
			}
			
		}
		return mVersion;
	}

	/**
	 * Log stack trace and user msg, but DO NOT store it as a LogEntry in the Content Provider
	 */
    public static void log(String tag, String msg, Throwable tr) {
        logException(null, tag, msg, tr, false);
    }

    /**
	 * Log stack trace and user msg as well as store it as a LogEntry in the Content Provider
	 * with the upload flag set.
	 */
	public static void logAndUpload(Context context, String tag, String msg, Throwable tr) {
        logException(context, tag, msg, tr, true);
    }

    /**
	 * Log stack trace and user msg as well as store it as a LogEntry in the Content Provider
	 * with the upload flag cleared.
	 */
	public static void log(Context context, String tag, String msg, Throwable tr) {
        logException(context, tag, msg, tr, false);
    }

	/**
	 *  UNCAUGHT ERROR	Log (and upload) stack trace, but no msg
	 */
	public static void logUncaught(Context context, Throwable tr) {
        logException(context, null, null, tr, true);
    }

    /**
	 * Base method for creating LogEntry records and putting them in the Content Provider
	 */
	private static void logException(Context context, String tag, String msg, Throwable tr, boolean upload) {

        // Logcat output needs both tag and msg. logUncaught passes nulls, so uncaught errors reach
        // only the provider.
        if (tag != null && msg != null) {
            Log.e(tag, msg, tr);
        }

		// With a null context nothing is stored, and the upload flag is ignored.
		if (context != null) {
			LogDataProvider logProvider = LogDataProvider.getInstance();
			logProvider.log(context, msg, tr, upload);
		}

	}
	
	/**
	 * This chains to the handler that was installed at construction. It records the crash first
	 * and then hands off, so the previous handling still runs afterwards.
	 */
	private static class CustomExceptionHandler implements UncaughtExceptionHandler {
		private UncaughtExceptionHandler mDefaultUEH;
		private Context mContext;
		
		
		private CustomExceptionHandler(Context context) {
			this.mContext = context;
			// This is captured once, so initializeUncaughtHandler should be called once per
			// process. A second call nests the first custom handler and records each crash twice.
			this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}


		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			LogUtils.logUncaught(mContext, ex);

			this.mDefaultUEH.uncaughtException(thread, ex);
		}
	}
	
	public static void initializeUncaughtHandler(Context context) { 
		// The application context is used because this handler lives as long as the process and
		// would otherwise keep an Activity alive.
		UncaughtExceptionHandler customHandler = new CustomExceptionHandler(context.getApplicationContext()); 
		Thread.setDefaultUncaughtExceptionHandler(customHandler); 
	} 

	
	
	public static void emailLogEntries(Activity activity) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		String[] recipients = RECIPIENTS;
		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name_short) + ": Android Error Log File");
		sendIntent.setType("message/rfc822");

    	StringBuilder sb = new StringBuilder();
    	sb.append("Please describe the trouble you are having:\n\n\n");
    	sb.append("Log file" + "\n\n");

        LogDataProvider logProvider = LogDataProvider.getInstance();
        Collection<Model> logEntries;

        /*
         * Build the email
         */
        logEntries = logProvider.getLogEntries(activity);

        for (Model model : logEntries) {
            // Every entry is cast, so the provider must return only LogEntry models.
            LogEntry le = (LogEntry) model;

            sb.append(le.getTimestamp().toString() + "\n");
            sb.append(le.getMessage() + "\n");
            sb.append(le.getStacktrace() + "\n\n");
        }

		sb.append("Version code: " + getAppVersion(activity) + "\n");
		sb.append("SDK: " + Build.VERSION.SDK_INT + "\n");
		sb.append("Device: " + Build.MODEL + "\n");

    	sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

		try {
			activity.startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("activity", "no activity available to send the error log", e);
		}
	}

	protected static boolean mLogEnabled = false;
	protected static boolean mInitialized = false;
	
	public static boolean logEnabled(Context c) {
		if (!mInitialized) { // only force lookup on first call
			try {
				PackageInfo pinfo = c.getPackageManager().getPackageInfo("com.cyrazo.androidfree", PackageManager.GET_META_DATA);
				mLogEnabled = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; 
				// This is set only on success, so failures are retried and logging stays off until
				// a lookup works. Logging is on only for debuggable builds.
				mInitialized = true;
			} catch (Exception e) {
				Log.e("activity", "problem retrieving package info", e);
			}
			
		}
		return mLogEnabled;
	}

	public static void e(Context c, String tag, String msg, Throwable throwable) {
		if (logEnabled(c)) {
			Log.e(tag, msg, throwable);
		}
	}

	public static void e(Context c, String tag, String msg) {
		if (logEnabled(c)) {
			Log.e(tag, msg);
		}
	}

	public static void d(Context c, String tag, String msg, Throwable throwable) {
		if (logEnabled(c)) {
			Log.d(tag, msg, throwable);
		}
	}

	public static void d(Context c, String tag, String msg) {
		if (logEnabled(c)) {
			Log.d(tag, msg);
		}
	}

	public static void w(Context c, String tag, String msg, Throwable throwable) {
		if (logEnabled(c)) {
			Log.w(tag, msg, throwable);
		}
	}

	public static void w(Context c, String tag, String msg) {
		if (logEnabled(c)) {
			Log.w(tag, msg);
		}
	}

    /**
     * Offset 3 skips the stack-trace frames and this method, so depth 0 names the direct caller.
     * logWithTimeAndMethod passes 1 to name its own caller. The depth must stay within the stack.
     */
    public static String getMethodName(final int depth)
	{
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		return ste[depth + 3].getMethodName();
	}

    /**
	 * Helps with performance analysis on devices lacking quality tracers or performance testing tools.
	 *
	 * Logs the time since the first call of the current burst and the time since the previous call,
	 * together with the calling method name.
	 */
	public static void logWithTimeAndMethod(Context c, String msg)
	{
        if (logEnabled(c)) {
            final long ms = new Date().getTime();
            final String tag = "perf";
            // On the first call both marks are now, so that line shows 0::0.
            if (!mLogWithTimeInitialized) {
                mFirstLogWithTime = ms;
                mLastLogWithTime = ms;
                mLogWithTimeInitialized = true;
            }
            final long elapsed = ms - mLastLogWithTime;

            // The line reads total::sinceLast:method:msg, for example 1500::120:onCreate:msg.
            String s = String.valueOf(ms - mFirstLogWithTime) + "::" + String.valueOf(elapsed) + ":" + getMethodName(1) + ":"  + msg;

            // restart the overall timer after a long pause
            if (elapsed > 2000L) {
                mFirstLogWithTime = ms;
            }

            // Slow gaps stand out: over 100 ms logs as an error, 51 to 100 ms as a warning, and
            // anything else as debug.
            if (elapsed > 100L) {
                Log.e(tag, s);
            } else if (elapsed > 50L) {
                Log.w(tag, s);
            } else {
                Log.d(tag, s);
            }

            mLastLogWithTime = ms;
        }
	}

	public static void logActivity(Context context, String tag, String msg) {
		if (tag != null && msg != null) {
			Log.v(tag, msg);
		}

		if (context != null) {
            LogDataProvider logProvider = LogDataProvider.getInstance();
			logProvider.log(context, msg);
		}

		// On debuggable builds the message reaches logcat twice, at verbose and at debug level.
		if (logEnabled(context)) {
			Log.d(tag, msg);
		}
	}
	
}
