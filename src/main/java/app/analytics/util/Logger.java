/*
 * Wraps android.util.Log, tagging every message with the owning class's fully qualified name. A
 * numeric level is mapped through FlagUtil.levelIndex to a Log method. Once the static config is
 * set, each message is also posted as a LogPostRunnable to the static handler. The static fields
 * are shared by every Logger instance.
 */
package app.analytics.util;

import android.os.Handler;
import android.util.Log;

import app.analytics.FollowAnalytics;
import app.util.FlagUtil;

public class Logger {

    /**
     * Gates debug() for every Logger at once; other methods ignore it.
     */
    public static boolean debugEnabled;
    /**
     * Must be non-null whenever config is set, because log() posts to it without a null check.
     */
    public static Handler handler;
    public static FollowAnalytics.FollowConfig config;

    public String tag;

    public Logger(Class<?> clazz) {
        this.tag = clazz.getName();
    }

    /**
     * Logs the message at debug level, only when debug logging is enabled.
     */
    public void debug(String message) {
        if (debugEnabled) {
            log(message, 1);
        }
    }

    public void error(String message, Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append(message);
        builder.append(" ");
        // The throwable is appended through its toString, which gives its class and message but no
        // stack trace.
        builder.append(throwable);
        log(builder.toString(), 4);
    }

    public final void log(String message, int level) {
        // A null message is dropped completely: it is neither printed nor posted.
        if (message != null) {

            // Only indices 0 to 4 reach Logcat; any other index prints nothing but the message is
            // still posted below.
            switch (FlagUtil.levelIndex(level)) {
                case 0:
                    Log.d(tag, message);
                    break;
                case 1:
                    Log.i(tag, message);
                    break;
                case 2:
                    Log.w(tag, message);
                    break;
                case 3:
                    Log.e(tag, message);
                    break;
                case 4:
                    Log.v(tag, message);
                    break;
            }

            // Post message to log stream only once the config is set
            if (config != null) {
                LogPostRunnable logRunnable = new LogPostRunnable(this, message, level);
                handler.post(logRunnable);
            }
        }
    }

}
