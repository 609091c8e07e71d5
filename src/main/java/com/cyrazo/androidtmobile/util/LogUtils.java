/*
 * Logging helpers that write to Logcat, hand errors and activity to LogDataProvider for storage,
 * install a crash handler that records uncaught exceptions before delegating, and email the stored
 * entries. The debuggable flag of the fixed package, cached after the first successful lookup,
 * gates the e, d and w wrappers, the timing log and part of logActivity. logWithTimeAndMethod
 * keeps process-wide timing state across calls.
 */
package com.cyrazo.androidtmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.LogDataProvider;
import com.cyrazo.androidtmobile.model.LogEntry;
import com.cyrazo.androidtmobile.model.Model;

import java.util.Date;

public class LogUtils {

    /**
     * Placed in the email's To field by emailLogEntries.
     */
    private static final String[] RECIPIENTS = new String[] { "errorlogs@mail.example" }; //$NON-NLS-1$
    /**
     * Cached versionCode; -1 means not yet read, so a failed lookup is retried on the next call.
     */
    private static int mVersion = -1;

    public static int getAppVersion(Context c) {
        if (mVersion < 0) {
            try {
                PackageInfo pi = null;
                pi = c.getPackageManager()
                        .getPackageInfo("com.cyrazo.androidtmobile", 0); //$NON-NLS-1$
                mVersion = pi.versionCode;
            } catch (Exception e) {
                Log.e("activity", "problem retrieving package info", e); //$NON-NLS-1$  //$NON-NLS-2$
            }
        }
        return mVersion;
    }

    public static void log(String tag, String message, Throwable t) {
        // No context means Logcat only; nothing reaches LogDataProvider.
        logException(null, tag, message, t, false);
    }

    public static void logAndUpload(Context context, String tag, String message, Throwable t) {
        logException(context, tag, message, t, true);
    }

    public static void log(Context context, String tag, String message, Throwable t) {
        logException(context, tag, message, t, false);
    }

    public static void logUncaught(Context context, Throwable t) {
        // Tag and message are null, so the Logcat step is skipped and only the provider records
        // the throwable.
        logException(context, null, null, t, true);
    }

    private static void logException(Context context, String tag, String message, Throwable t,
            boolean uncaught) {
        // Logcat gets the entry only when both tag and message are present; storage depends only
        // on context.
        if (tag != null && message != null) {
            Log.e(tag, message, t);
        }
        if (context != null) {
            LogDataProvider.getInstance().log(context, message, t, uncaught);
        }
    }

    public static void initializeUncaughtHandler(Context context) {
        // The handler lives for the whole process, so it keeps the application context. Each call
        // wraps the current default, so calling twice records every crash twice.
        Thread.setDefaultUncaughtExceptionHandler(
                new LogUtils.CustomExceptionHandler(context.getApplicationContext()));
    }

    public static void emailLogEntries(Activity activity) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, RECIPIENTS);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name_short) + ": Android Error Log File"); //$NON-NLS-1$
        emailIntent.setType("message/rfc822"); //$NON-NLS-1$

        StringBuilder sb = new StringBuilder();
        sb.append("Please describe the trouble you are having:\n\n\n"); //$NON-NLS-1$
        sb.append("Log file\n\n"); //$NON-NLS-1$
        // Each entry adds its timestamp, message and stack trace, followed by version code, SDK
        // level and device model.
        for (Model m : LogDataProvider.getInstance().getLogEntries(activity)) {
            // The cast relies on the provider returning only LogEntry objects.
            LogEntry le = (LogEntry) m;
            sb.append(le.getTimestamp().toString());
            sb.append("\n"); //$NON-NLS-1$
            sb.append(le.getMessage());
            sb.append("\n"); //$NON-NLS-1$
            sb.append(le.getStacktrace());
            sb.append("\n\n"); //$NON-NLS-1$
        }
        sb.append("Version code: "); //$NON-NLS-1$
        sb.append(LogUtils.getAppVersion(activity));
        sb.append("\nSDK: "); //$NON-NLS-1$
        sb.append(android.os.Build.VERSION.SDK_INT);
        sb.append("\nDevice: "); //$NON-NLS-1$
        sb.append(android.os.Build.MODEL);
        sb.append("\n"); //$NON-NLS-1$

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

        activity.startActivity(emailIntent);
    }

    private static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler mDefaultUEH;
        private Context mContext;

        private CustomExceptionHandler(Context context) {
            this.mContext = context;
            // Captured before setDefaultUncaughtExceptionHandler replaces it, so this holds the
            // previous handler.
            this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LogUtils.logUncaught(mContext, e);
            // After recording, passes the exception on so the previous handler still runs.
            mDefaultUEH.uncaughtException(t, e);
        }
    };

    /**
     * mInitialized stays false when the package lookup fails, so logEnabled retries and returns
     * false meanwhile.
     */
    protected static boolean mLogEnabled = false;
    protected static boolean mInitialized = false;

    public static boolean logEnabled(Context c) {
        if (!mInitialized) {
            PackageInfo pi = null;
            PackageManager pm = c.getPackageManager();
            try {
                String pkgName = "com.cyrazo.androidtmobile"; //$NON-NLS-1$
                pi = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
                // enabled only for debuggable builds
                mLogEnabled = ((pi.applicationInfo.flags & (1 << 1)) != 0);
                mInitialized = true;
            } catch (Exception e) {
                Log.e("activity", "problem retrieving package info", e); //$NON-NLS-1$  //$NON-NLS-2$
            }
        }
        return mLogEnabled;
    }

    public static void e(Context c, String tag, String msg, Throwable tr) {
        // The e, d and w wrappers all drop output entirely unless the build is debuggable.
        if (logEnabled(c)) {
            Log.e(tag, msg, tr);
        }
    };

    public static void e(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.e(tag, msg);
        }
    };

    public static void d(Context c, String tag, String msg, Throwable tr) {
        if (logEnabled(c)) {
            Log.d(tag, msg, tr);
        }
    };

    public static void d(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.d(tag, msg);
        }
    };

    public static void w(Context c, String tag, String msg, Throwable tr) {
        if (logEnabled(c)) {
            Log.w(tag, msg, tr);
        }
    };

    public static void w(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.w(tag, msg);
        }
    };

    public static String getMethodName(int i) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The offset skips the stack-walking frames and this method. With i = 1, as
        // logWithTimeAndMethod passes, it names the method that called logWithTimeAndMethod.
        return ste[i + 3].getMethodName();
    }

    private static long mFirstLogWithTime;

    private static long mLastLogWithTime;
    private static boolean mLogWithTimeInitialized = false;

    public static void logWithTimeAndMethod(Context c, String msg) {
        if (logEnabled(c)) {
            final long now = new Date().getTime();
            final String tag = "perf"; //$NON-NLS-1$
            if (!mLogWithTimeInitialized) {
                mLogWithTimeInitialized = true;
                mFirstLogWithTime = now;
                mLastLogWithTime = now;
            }
            final long spent = now - mLastLogWithTime;
            // Format is total::spent:method:msg. Example: first at 1000, last at 1400 and now 1460
            // give "460::60:…", and spent 60 logs as a warning.
            String perfMessage = String.valueOf(now - mFirstLogWithTime)
                    + "::" //$NON-NLS-1$
                    + String.valueOf(spent) + ":" //$NON-NLS-1$ //$NON-NLS-2$
                    + getMethodName(1) + ":" + msg; //$NON-NLS-1$
            // After an idle gap over 2000 ms the total restarts from now; the message already
            // built still uses the old base.
            if (spent > 2000) {
                // reset marker when we have idle time...
                mFirstLogWithTime = now;
            }
            if (spent > 100) {
                Log.e(tag, perfMessage); // error if over 100ms
            } else if (spent > 50) {
                Log.w(tag, perfMessage); // warning if over 50ms
            } else {
                Log.d(tag, perfMessage); // otherwise debug
            }
            // Updated after every log so spent always measures the gap since the previous call.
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
        // logEnabled needs a context until it has cached a result, so a null context is allowed
        // only once initialization succeeded.
        if ((context != null || mInitialized) && logEnabled(context)) {
            Log.d(tag, message);
        }
    }
}
