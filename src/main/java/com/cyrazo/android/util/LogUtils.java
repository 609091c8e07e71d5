/*
 * Logging helpers that write messages to Logcat, store errors and activity through
 * LogDataProvider, and install a process-wide uncaught-exception handler that records the crash
 * before passing it on. The app package's debuggable flag, read once by logEnabled, gates the
 * e/d/w wrappers, the timing log and the extra debug output of logActivity. emailLogEntries
 * gathers the stored entries, plus version and device details, into an email intent for the user
 * to send.
 */
package com.cyrazo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyrazo.android.R;
import com.cyrazo.android.data.LogDataProvider;
import com.cyrazo.android.model.LogEntry;
import com.cyrazo.android.model.Model;

import java.util.Date;

public class LogUtils {

    /**
     * Cached versionCode. -1 means not yet read; it stays -1 when the lookup fails, so the next
     * call retries.
     */
    private static int mVersion = -1;

    private static final String[] RECIPIENTS = new String[] { "errorlogs@example.com" };

    public static int getAppVersion(Context c) {
        if (mVersion < 0) {
            try {
                PackageInfo pi = c.getPackageManager().getPackageInfo("com.cyrazo.android", 0);
                mVersion = pi.versionCode;
            }
            catch(Exception e) {
                Log.e("activity", "problem retrieving package info", e);
            }
        }
        return mVersion;
    }

    /**
     * Without a context the entry only reaches Logcat and is not stored.
     */
    public static void log(String tag, String message, Throwable error) {
        logException(null, tag, message, error, false);
    }
    
    public static void logAndUpload(Context context, String tag, String message, Throwable error) {
        logException(context, tag, message, error, true);
    }
    
    public static void log(Context context, String tag, String message, Throwable error) {
        logException(context, tag, message, error, false);
    }
    
    public static void logUncaught(Context context, Throwable error) {
        logException(context, null, null, error, true);
    }
    
    /**
     * Logcat gets the entry only when both tag and message are set. Storing needs a context and
     * does not depend on that, so logUncaught's null tag stores and uploads the error without
     * writing to Logcat.
     */
    private static void logException(Context context, String tag, String message, Throwable error, boolean uploadImmediately) {
        if (tag != null && message != null) {
            Log.e(tag, message, error);            
        }
        if (context != null) {
            LogDataProvider.getInstance().log(context, message, error, uploadImmediately);
        }
    }
    
    private static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Context mContext;
        /**
         * The handler that was the default before this one was installed, captured in the
         * constructor.
         */
        private Thread.UncaughtExceptionHandler mDefaultUEH;

        private CustomExceptionHandler(Context context) {
            this.mContext = context;
            mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logUncaught(mContext, e);
            // Passing the throwable on after recording it keeps the platform's normal crash
            // handling.
            mDefaultUEH.uncaughtException(t, e);
        }
    }
    
    public static void initializeUncaughtHandler(Context context) {
        // Holds the application context because the handler lives as long as the process. Any
        // default handler set before this call is captured and chained.
        android.content.Context _context = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(_context));
    }

    public static void emailLogEntries(Activity activity) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, RECIPIENTS);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name_short) + ": Android Error Log File");
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        
        StringBuilder body = new StringBuilder();
        body.append("Please describe the trouble you are having:\n\n\n");
        
        body.append("Log file\n\n");
        
        // Every stored entry is cast to LogEntry, so the provider must return only LogEntry models
        // here.
        for(Model model : LogDataProvider.getInstance().getLogEntries(activity)) {
            LogEntry le = (LogEntry) model;
            
            body.append(le.getTimestamp().toString());
            body.append("\n");
            
            body.append(le.getMessage());
            body.append("\n");
            
            body.append(le.getStacktrace());
            body.append("\n\n");
        }
        
        body.append("Version code: ");
        body.append(getAppVersion(activity));
        
        body.append("\nSDK: ");
        body.append(android.os.Build.VERSION.SDK_INT);
        
        body.append("\nDevice: ");
        body.append(android.os.Build.MODEL);
        body.append("\n");
        
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(emailIntent);
    }

    protected static boolean mLogEnabled = false;
    protected static boolean mInitialized = false;

    /**
     * The result is cached only after a successful lookup. Until then, a failure is logged, false
     * is returned, and the next call tries again.
     */
    public static boolean logEnabled(Context c) {
    	if (!mInitialized) {
            try {
                PackageInfo pi = c.getPackageManager().getPackageInfo("com.cyrazo.android", PackageManager.GET_META_DATA);
                mLogEnabled = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                mInitialized = true;
            }
            catch(Exception e) {
                Log.e("activity", "problem retrieving package info", e);
            }        		    		
    	}
    	return mLogEnabled;
    }
    
    public static void e(Context c, String tag, String message, Throwable error) {
    	if (logEnabled(c)) {
    		Log.e(tag, message, error);
    	}
    }
    
    public static void e(Context c, String tag, String message) {
    	if (logEnabled(c)) {
    		Log.e(tag, message);
    	}
    }

    public static void d(Context c, String tag, String message, Throwable error) {
    	if (logEnabled(c)) {
    		Log.d(tag, message, error);
    	}
    }
    
    public static void d(Context c, String tag, String message) {
    	if (logEnabled(c)) {
    		Log.d(tag, message);
    	}
    }
    
    public static void w(Context c, String tag, String message, Throwable error) {
    	if (logEnabled(c)) {
    		Log.w(tag, message, error);
    	}
    }
    
    public static void w(Context c, String tag, String message) {
    	if (logEnabled(c)) {
    		Log.w(tag, message);
    	}
    }
    
    /**
     * A larger depth reaches further out along the call stack; logWithTimeAndMethod passes 1. An
     * index past the end of the stack throws ArrayIndexOutOfBoundsException.
     */
    public static String getMethodName(int depth) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        
        // skip the stack frames of getStackTrace, getMethodName and its caller
        return ste[3 + depth].getMethodName();
    }
    
    /**
     * Timing state for logWithTimeAndMethod: the start of the current run of calls and the time of
     * the previous call.
     */
    private static boolean mLogWithTimeInitialized = false;
    private static long mFirstLogWithTime;
    private static long mLastLogWithTime;
    
    public static void logWithTimeAndMethod(Context c, String message) {
    	if (logEnabled(c)) {
			long now = (new Date()).getTime();
	    	String tag = "perf";

	    	if (!mLogWithTimeInitialized) {
	    		mFirstLogWithTime = now;
	    		mLastLogWithTime = now;
	    		mLogWithTimeInitialized = true;
	    	}
	    	
	    	long diffFromLast = now - mLastLogWithTime;
	    	// The format is: total since the run started, "::", gap since the previous call, ":",
	    	// method name, ":", message.
	    	String msg = String.valueOf(now - mFirstLogWithTime) +"::"+ String.valueOf(diffFromLast) + ":" + getMethodName(1) +":"+ message;
	    	
	    	// after a long gap, restart the running total
	    	if (diffFromLast > (2 * 1000)) {
		    	// The line already built above still shows the old total; later calls count from
		    	// this one.
		    	mFirstLogWithTime = now;
	    	}
	    	
	    	// The log level reflects the gap. Calls at 0, 30 and 180 ms log at debug (gaps 0 and
	    	// 30) and then at error (gap 150); gaps of 51 to 100 ms give a warning.
	    	if (diffFromLast > 100) {
	        	Log.e(tag, msg);
	    	}
	    	else if (diffFromLast > 50) {
	        	Log.w(tag, msg);
	    	}
	    	else {
	        	Log.d(tag, msg);
	    	}
	    	mLastLogWithTime = now;    			
		}
    	
    }
    
    public static void logActivity(Context context, String tag, String message) {
        if (tag != null && message != null) {
            Log.v(tag, message);
        }
        if (context != null) {
            LogDataProvider.getInstance().log(context, message);
        }
        
        // In debuggable builds the message also goes out at debug level, in addition to the
        // verbose line above.
        if (logEnabled(context)) {
        	Log.d(tag, message);
        }
    }
    
}
