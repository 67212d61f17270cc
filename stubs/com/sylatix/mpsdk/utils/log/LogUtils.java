// Stand-in for the payments SDK's LogUtils (com.sylatix.mpsdk, served by no registry): tagged logging to android.util.Log.
package com.sylatix.mpsdk.utils.log;

import android.util.Log;

public final class LogUtils {

    private final String mTag;

    private LogUtils(String tag) {
        mTag = tag;
    }

    public static LogUtils getInstance(String tag) {
        return new LogUtils(tag);
    }

    public void beginLog(String methodName) {
        Log.d(mTag, "begin " + methodName);
    }

    public void endLog(String methodName) {
        Log.d(mTag, "end " + methodName);
    }

    /** Logs the message, formatted with String.format where arguments are given. */
    public void debugLog(String message, Object... args) {
        Log.d(mTag, args.length == 0 ? message : String.format(message, args));
    }

    public void errorLog(String message) {
        Log.e(mTag, message);
    }

    public void errorLog(Throwable throwable, String message) {
        Log.e(mTag, message, throwable);
    }
}
