/*
 * Keeps a shared, newest-first log of timestamped messages capped at 200 lines. After each
 * addition it posts a UI refresh to the main thread when an activity holder is registered.
 */
package com.brarovan.wol;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public abstract class AppLog {
    public static final ArrayDeque<String> logLines = new ArrayDeque<>();
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static ActivityHolder activityHolder;
    public static String status = "\uc911\uc9c0\ub428";

    public static synchronized void addLog(String message) {
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        logLines.addFirst(stamp + "  " + message);
        // Entries go in at the front, so trimming from the back discards the oldest first.
        while (logLines.size() > 200) {
            logLines.removeLast();
        }
        ActivityHolder holder = activityHolder;
        if (holder != null) {
            handler.post(new ActionRunnable(holder,0));
        }
    }
}
