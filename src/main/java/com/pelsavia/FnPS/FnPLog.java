package com.pelsavia.FnPS;

import android.util.Log;

/**
 * Logging for the Java side, through android.util.Log.
 */
public class FnPLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
