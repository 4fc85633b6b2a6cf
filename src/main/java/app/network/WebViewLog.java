/*
 * Holds only a static Logger tagged with WebViewLog's class.
 */
package app.network;

import app.analytics.util.Logger;

public class WebViewLog {
    public static final Logger logger = new Logger(WebViewLog.class);
}
