/*
 * Lets a campaign's web content close the campaign, store and read per-campaign string data, and
 * log campaign actions through JavascriptInterface methods. The constructor takes a CampaignHost
 * for the campaign id and dismissal, then hands itself to AnalyticsBridge.sendEvent. The
 * SessionManager arrives later through onChanged, the SettingsListener callback. Until it does,
 * the data and logging calls log a message and return. Stored data lives in the shared SdkState
 * preferences, keyed by the campaign id followed by the caller's key. Action logging also depends
 * on the enabled flag fixed at construction.
 */
package app.jsbridge;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.analytics.FollowAnalytics;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics.util.Logger;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.campaigns.content.Campaign;
import app.config.SettingsListener;
import app.host.main.AnalyticsBridge;

import java.util.HashMap;
import java.util.Map;

public class CampaignBridge implements SettingsListener {
    public static final Logger logger = new Logger(CampaignBridge.class);

    /**
     * Null until onChanged runs. Each method copies it into a local first, so its null check and
     * its later use refer to the same reference.
     */
    public SessionManager tracker;
    /**
     * Gates only logAction and the event part of handleInAppReviewAction. setData and getData
     * ignore it.
     */
    public boolean enabled;
    public CampaignHost host;

    public CampaignBridge(CampaignHost host, boolean loggingEnabledForInAppBrowser) {
        this.enabled = loggingEnabledForInAppBrowser;
        this.host = host;
        AnalyticsBridge.sendEvent(this);
    }

    public Campaign.Type getCampaign() {
        return host.getCampaign();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void close() {
        host.dismiss();
    }

    @Override
    public void onChanged(AnalyticsCore analyticsCore) {
        // Calls that arrive before this one log "SDK is not initialized" and return without
        // touching preferences.
        this.tracker = analyticsCore.sessionManager;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setData(String key, String value) {
        // The session manager is only a readiness check here. The value goes to SdkState
        // preferences, not through the tracker.
        SessionManager sessionManager = tracker;
        if (sessionManager == null) {
            logger.log("Can't set data with key \"" + key + "\" and value \"" + value + "\" : SDK is not initialized", 4);
            return;
        }
        String campaignId = host.getCampaignId();
        if (campaignId == null) {
            logger.log("Can't set data with key \"" + key + "\" and value \"" + value +
                    "\" : campaign identifier is null", 4);
            return;
        }
        if (TextUtils.isEmpty(key)) {
            logger.log("Can't set data with a null or empty key", 4);
            return;
        }
        // The stored key is the campaign id followed directly by the caller's key. For example,
        // campaign "c1" and key "score" give "c1score". With no preferences, the write is silently
        // dropped.
        SharedPreferences preferences = SdkState.INSTANCE.preferences;
        if (preferences != null) {
            // apply() commits asynchronously. A null value behaves like removing the key, so
            // getData then returns null.
            preferences.edit().putString(campaignId + key, value).apply();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getData(String key) {
        SessionManager sessionManager = tracker;
        if (sessionManager == null) {
            logger.log("Can't get data with key \"" + key + "\" : SDK is not initialized", 4);
            return null;
        }
        String campaignId = host.getCampaignId();
        if (campaignId == null) {
            logger.log("Can't get data with key \"" + key + "\" : campaign identifier is null", 4);
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            logger.log("Can't get data with a null or empty key", 4);
            return null;
        }
        String result = null;
        SharedPreferences preferences = SdkState.INSTANCE.preferences;
        if (preferences != null) {
            // A missing key yields null, the same value returned by every rejection above, so the
            // caller cannot tell these cases apart.
            result = preferences.getString(campaignId + key, null);
        }
        return result;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void handleInAppReviewAction() {
        // The no-argument form logs with the action "RequestInAppReview".
        handleInAppReviewAction("RequestInAppReview");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void handleInAppReviewAction(String action) {
        String campaignId = host.getCampaignId();
        SessionManager tracker = this.tracker;
        // Unlike logAction, a missing tracker or campaign id skips the event silently, and the
        // dismissal and review request below still run.
        boolean canLog = enabled && tracker != null && campaignId != null;
        if (canLog) {
            Map<String, String> event = new HashMap<>();
            event.put("campaign_id", campaignId);
            event.put("action", action);
            tracker.logWithMap(LogEntry.LogType.AUTOMATIC, "FALogNameCampaignAction", event);
        }
        // The campaign is dismissed first, then the review prompt is requested.
        close();
        FollowAnalytics.showInAppReview();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logAction(String action) {
        // Returns without any log message when disabled, unlike the checks below.
        if (!enabled) {
            return;
        }
        SessionManager sessionManager = tracker;
        if (sessionManager == null) {
            logger.log("Can't log action \"" + action + "\" : SDK is not initialized", 4);
            return;
        }
        String campaignId = host.getCampaignId();
        if (campaignId == null) {
            logger.log("Can't log action \"" + action + "\" : campaign identifier is null", 4);
            return;
        }
        if (TextUtils.isEmpty(action)) {
            logger.log("Can't log a null or empty action", 4);
            return;
        }
        Map<String, String> event = new HashMap<>();
        event.put("campaign_id", campaignId);
        event.put("action", action);
        // Same event name and map shape as handleInAppReviewAction, so both paths produce
        // identical campaign-action records.
        sessionManager.logWithMap(LogEntry.LogType.AUTOMATIC, "FALogNameCampaignAction", event);
    }
}
