/*
 * Stand-in for the crash reporting service: there is no report server, so an uncaught exception
 * is logged, then handed to the handler that was there before.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("CrashHandler", "uncaught in " + thread.getName(), e);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }
}
