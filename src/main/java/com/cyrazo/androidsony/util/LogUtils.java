package com.cyrazo.androidsony.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.LogDataProvider;
import com.cyrazo.androidsony.model.LogEntry;
import com.cyrazo.androidsony.model.Model;

import java.util.Date;

public class LogUtils {

    /**
     * Records the crash through logUncaught, then hands it to the handler that was installed when
     * this one was built, so the usual crash handling still runs.
     */
    private static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Context mContext;
        private Thread.UncaughtExceptionHandler mDefaultUEH;

        private CustomExceptionHandler(Context context) {
            mContext = context;
            mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
         * java.lang.Throwable)
         */
        public void uncaughtException(Thread t, Throwable tr) {
            logUncaught(mContext, tr);
            mDefaultUEH.uncaughtException(t, tr);
        }

    }

    /**
     * -1 means not yet read. A failed lookup leaves it at -1, so the next call retries.
     */
    private static int mVersion = -1;

    public static int getAppVersion(Context c){
        //get version from here
        if(mVersion < 0){
            try {
                // Looked up by a fixed package name rather than by c.getPackageName().
                PackageInfo info = c.getPackageManager().getPackageInfo("com.cyrazo.androidsony", 0);
                mVersion = info.versionCode;
            } catch (Exception e) {
                Log.e("activity", "problem retrieving package info", e);
            }
        }
        return mVersion;
    }

    /**
     * Sometimes we expect exceptions and there is nothing to do about them, this is just for debug
     * hence enabled state check is never done; without a context nothing is stored or uploaded
     *
     * @param tag
     * @param msg
     * @param tr
     */
    public static void log(String tag, String msg, Throwable tr) {
        logException(null, tag, msg, tr, false /* shouldUploadError */);

    }

    public static void logAndUpload(Context context, String tag, String msg, Throwable tr) {
        logException(context, tag, msg, tr, true /* shouldUploadError */);
    }

    /**
     * Sometimes we expect exceptions and there is nothing to do about them, this is just for debug and log to file
     * hence enabled state check is never done, but uploading to the server is skipped.
     * Note: for this to display on console use a tag+msg.
     *
     * @param tag
     * @param msg
     * @param tr
     */
    public static void log(Context context, String tag, String msg, Throwable tr) {
        logException(context, tag, msg, tr, false /* shouldUploadError */);
    }

    public static void logUncaught(Context context, Throwable tr) {
        logException(context, null, null, tr, true /* shouldUploadError */);
    }

    /**
     * Logs to the console when tag and msg are given and to the log provider when a context is given,
     * no enabled state check is done
     *
     * @param tag
     * @param msg
     * @param tr
     */
    private static void logException(Context context, String tag, String msg, Throwable tr, boolean shouldUploadError) {
        // always log here no matter whether log is enabled or not
        if (tag != null && msg != null) {
            Log.e(tag, msg, tr);
        }

        if (context != null) {
            LogDataProvider.getInstance().log(context, msg, tr, shouldUploadError);
        }
    }

    public static void initializeUncaughtHandler(Context context) {
        // The handler lives for the whole process, so it holds the application context; an
        // Activity context would be kept alive with it. Calling this again chains onto the handler
        // installed before.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(context.getApplicationContext()));
    }

    private static final String[] RECIPIENTS = {"errorlogs@support.example"};

    public static void emailLogEntries(Activity activity) {

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, RECIPIENTS);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.app_name_short) + ": Android Error Log File");
        sendIntent.setType("message/rfc822");

        StringBuilder sb = new StringBuilder();
        sb.append("Please describe the trouble you are having:\n\n\n");
        sb.append("Log file\n\n");

        for (Model model : LogDataProvider.getInstance().getLogEntries(activity)) {
            // Each entry is cast to LogEntry; any other Model type throws ClassCastException.
            LogEntry le = (LogEntry) model;
            sb.append(le.getTimestamp().toString()).append("\n");
            sb.append(le.getMessage()).append("\n");
            sb.append(le.getStacktrace()).append("\n\n");
        }
        sb.append("Version code: ").append(getAppVersion(activity));

        sb.append("\nSDK: ").append(Build.VERSION.SDK_INT);
        sb.append("\nDevice: ").append(Build.MODEL);
        sb.append("\n");

        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

        activity.startActivity(sendIntent);
    }

    // debug switch that is read from android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
    protected static boolean mInitialized = false;
    protected static boolean mLogEnabled = false;
    /**
     * The flag comes from FLAG_DEBUGGABLE and is cached after the first successful lookup. A
     * failed lookup leaves it false and retries on the next call.
     */
    public static boolean logEnabled(Context c) {
        if (!mInitialized) {
            try {
                PackageInfo info = c.getPackageManager().getPackageInfo("com.cyrazo.androidsony",
                        PackageManager.GET_META_DATA);
                mLogEnabled = ((info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                mInitialized = true;
            } catch (Exception e) {
                Log.e("activity", "problem retrieving package info", e);
            }
        }
        return mLogEnabled;
    }

    public static void e(Context c, String tag, String msg, Throwable tr) {
        if (logEnabled(c)) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.e(tag, msg);
        }
    }

    public static void d(Context c, String tag, String msg, Throwable tr) {
        if (logEnabled(c)) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.d(tag, msg);
        }
    }

    public static void w(Context c, String tag, String msg, Throwable tr) {
        if (logEnabled(c)) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(Context c, String tag, String msg) {
        if (logEnabled(c)) {
            Log.w(tag, msg);
        }
    }

    /**
     * The offset 3 skips the stack-capture frames and this method, so depth 0 names the caller of
     * getMethodName. logWithTimeAndMethod passes 1 to name its own caller.
     */
    public static String getMethodName(int depth) {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[depth + 3].getMethodName();
    }

    private static boolean mLogWithTimeInitialized = false;
    private static long mFirstLogWithTime;
    private static long mLastLogWithTime;

    /**
     * The output is "total::sinceLast:method:msg". Example: a sequence started at 1000, last log
     * at 1080 and now 1150 give "150::70:method:msg" at warn level, since 70 exceeds 50. A gap
     * over 2000 ms resets the start, but only after the current line is formatted.
     */
    public static void logWithTimeAndMethod(Context c, String msg) {
        if (logEnabled(c)) {
            long ms = new Date().getTime();
            String tag = "perf";
            if (!mLogWithTimeInitialized) {
                mFirstLogWithTime = ms;
                mLastLogWithTime = ms;
                mLogWithTimeInitialized = true;
            }
            long deltaLast = ms - mLastLogWithTime;
            String msgWithTime = (ms - mFirstLogWithTime) + "" + "::" + deltaLast + ":" + getMethodName(1) + ":"
                    + msg;

            // reset first on a gap to start a new "sequence"
            if (deltaLast > 2000) {
                mFirstLogWithTime = ms;
            }
            if (deltaLast > 100) {
                // log error
                Log.e(tag, msgWithTime);
            } else if (deltaLast > 50) {
                // log warn
                Log.w(tag, msgWithTime);
            } else {
                // log debug
                Log.d(tag, msgWithTime);
            }
            mLastLogWithTime = ms;
        }
    }

    /**
     * Logs activities to the console and, when a context is given, to the log provider
     * @param c
     * @param tag
     * @param msg
     */
    public static void logActivity(Context c, String tag, String msg) {
        // Verbose output and storage do not depend on logEnabled. The debug line below repeats the
        // message when logging is enabled.
        if (tag != null && msg != null) {
            Log.v(tag, msg);
        }

        if (c != null) {
            LogDataProvider.getInstance().log(c, msg);
        }


        if (logEnabled(c)) {
            Log.d(tag, msg);
        }
    }
}
