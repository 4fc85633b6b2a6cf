/*
 * Base for campaign activities. onCreate checks whether the SDK core is initialised. If it is,
 * onCreate copies the core's session manager, state and display manager into fields. The report
 * methods and clearCampaign then work through those fields.
 */
package app.tracking.sdk.internal.activity;

import android.app.Activity;
import android.os.Bundle;

import app.analytics.FollowAnalytics;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.config.SettingsListener;
import app.display.CampaignDisplayManager;

/**
 * Base of the SDK's campaign activities. It takes the SDK's parts when the SDK is initialised
 * (sdkReady), and reports a campaign's display, resume and dismissal: one campaign is on display
 * at a time, and the next queued one is scheduled once it is gone.
 */
public class BaseActivity extends Activity implements SettingsListener {

    public SdkState sdkState;
    public CampaignDisplayManager campaignDisplayManager;
    /**
     * Set from the same display manager as campaignDisplayManager.
     */
    public CampaignDisplayManager displayHandler;
    public SessionManager sessionManager;
    public boolean sdkReady;
    /** True when the campaign came by identifier, false when it came as an object. */
    public boolean campaignIdUsed;
    /** False when the campaign was shown directly with should_send_log set to false. */
    public boolean loggingEnabled;

    @Override
    public void onChanged(AnalyticsCore core) {
        // Also the settings callback: a new core replaces the state and both display manager
        // fields. The session manager is taken only in onCreate.
        this.sdkState = core.state;
        this.campaignDisplayManager = core.campaignDisplayManager;
        this.displayHandler = core.campaignDisplayManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsCore core = FollowAnalytics.config;
        this.sdkReady = FollowAnalytics.isInitialized(core);
        // A missing extra defaults to true, so logging stays on unless the intent turns it off.
        this.loggingEnabled = getIntent().getBooleanExtra("should_send_log", true);
        if (this.sdkReady) {
            this.sessionManager = core.sessionManager;
            onChanged(core);
        }
    }

    public void reportDisplayed(String campaignId) {
        // Marks a display as in progress, then saves the campaign as shown. This needs sdkReady,
        // because displayHandler and sessionManager are set only then.
        this.displayHandler.displayInProgress.set(true);
        this.sessionManager.saveInAppDisplayed(campaignId);
    }

    public void reportResumed(String campaignId) {
        this.displayHandler.displayInProgress.set(true);
        this.sessionManager.saveInAppDisplayed(campaignId);
    }

    public void reportDismissed(String campaignId) {
        if (this.loggingEnabled) {
            // Logged only when the intent allowed it; display reports are saved either way.
            this.sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed", campaignId);
        }
    }

    public void clearCampaign() {
        this.displayHandler.displayInProgress.set(false);
        // Clears the in-progress flag before posting the empty message, so the handler sees no
        // display running.
        this.displayHandler.handler.sendEmptyMessage(1);
    }

    public void logError(String campaignId, String message) {
        // Unlike the other report methods, this one accepts a missing session manager and then
        // logs nothing.
        if (this.sessionManager != null) {
            this.sessionManager.logCampaignError(campaignId, message);
        }
    }
}
