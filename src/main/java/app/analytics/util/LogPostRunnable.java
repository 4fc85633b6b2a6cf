/*
 * Runnable that Logger posts to its handler for each message. When run, it reads the shared
 * Logger.config and the logger's tag, and requires config to be non-null.
 */
package app.analytics.util;

import app.analytics.FollowAnalytics;

import java.util.Objects;

public class LogPostRunnable implements Runnable {
    public final Logger logger;
    public final String message;
    public final int level;

    public LogPostRunnable(Logger logger, String message, int level) {
        this.logger = logger;
        this.message = message;
        this.level = level;
    }

    @Override
    public void run() {
        FollowAnalytics.FollowConfig config = Logger.config;
        String tag = logger.tag;
        // Throws NullPointerException if Logger.config has been cleared between posting and
        // running.
        Objects.requireNonNull(config);
    }
}
