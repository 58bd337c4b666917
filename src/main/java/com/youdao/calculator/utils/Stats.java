/*
 * Formats each event as a one-line info entry under the tag "Stats", prefixed by its kind (init,
 * page, action or key), with an optional label or formula after a colon. For example,
 * doActionEvent("copy", "result") logs "action copy: result".
 */
package com.youdao.calculator.utils;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. There is no analytics service here: each event is written to the log.
 */
public class Stats {
    private static final String TAG = "Stats";

    public static void init(Context context, boolean debug) {
        Log.i(TAG, "init " + context.getPackageName() + (debug ? " (debug)" : ""));
    }

    public static void doPageEvent(String page) {
        Log.i(TAG, "page " + page);
    }

    public static void doActionEvent(String action) {
        Log.i(TAG, "action " + action);
    }

    public static void doActionEvent(String action, String label) {
        Log.i(TAG, "action " + action + ": " + label);
    }

    public static void doKeyboardEvent(String key) {
        Log.i(TAG, "key " + key);
    }

    public static void doKeyboardEvent(String key, String formula) {
        Log.i(TAG, "key " + key + ": " + formula);
    }
}
