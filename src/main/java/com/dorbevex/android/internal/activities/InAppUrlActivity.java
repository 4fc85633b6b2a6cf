/*
 * Shows a URL campaign in a full-size CampaignContainer web view, with the same lifecycle
 * reporting as the template activity but no animations, timeout or close-button rule. onCreate
 * finds the campaign by id or as a parcel, and only on first creation does it report the display
 * and load the campaign URL. Back presses go back through web history before finishing. onDestroy
 * reports a close only for a real finish with no saved state.
 */
package com.dorbevex.android.internal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import app.network.DeviceUtils;
import app.inapp.CampaignContainer;
import app.campaigns.content.Campaign;
import app.campaigns.content.InAppUrlCampaign;
import app.tracking.sdk.internal.activity.BaseActivity;
import app.jsbridge.CampaignHost;

public class InAppUrlActivity extends BaseActivity implements CampaignHost {
    public static final int defaultCode;
    private static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    private static final String EXTRA_CAMPAIGN_OBJECT = "com.dorbevex.internal.CAMPAIGN_OBJECT";
    public boolean backPressed;
    public InAppUrlCampaign campaign;
    public String campaignId;
    /**
     * Set on state save and cleared on resume or on a request-code-100 result; while it is set,
     * onDestroy skips the dismissal report.
     */
    public boolean stateSaved;
    public CampaignContainer view;

    public InAppUrlActivity() {
        this.campaignId = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView is
        // called below.
        requestWindowFeature(1);
        if (this.sdkReady) {
            Parcelable object;
            // Saved state takes precedence over the launching intent.
            this.campaignId = savedInstanceState != null ? savedInstanceState.getString(EXTRA_CAMPAIGN_ID) : getIntent().getStringExtra(EXTRA_CAMPAIGN_ID);
            if (this.campaignId != null) {
                // campaignIdUsed tells onSaveInstanceState whether to save the id or the whole
                // campaign.
                campaignIdUsed = true;
                object = this.campaignDisplayManager.findCampaign(this.campaignId);
            } else {
                campaignIdUsed = false;
                if (savedInstanceState != null) {
                    object = savedInstanceState.getParcelable(EXTRA_CAMPAIGN_OBJECT);
                } else {
                    object = getIntent().getParcelableExtra(EXTRA_CAMPAIGN_OBJECT);
                }
            }
            this.campaign = (InAppUrlCampaign) object;
            if (this.campaign != null) {
                this.campaignId = this.campaign.identifier;
                // This container always uses the built-in style, with no size check.
                setContentView(this.view = new CampaignContainer(this, true, this.campaign.settings, this, this.loggingEnabled));
                // After recreation the page is not reloaded; onRestoreInstanceState brings back
                // the web view history.
                if (savedInstanceState == null) {
                    reportDisplayed(this.campaignId);
                    this.view.contentView.loadUrl(this.campaign.url);
                }
                return;
            }
            logError(this.campaignId, "Unable to create InAppUrlActivity");
            finish();
        }
    }

    public void onDestroy() {
        // Only an exit (back press or dismiss), with no pending state save, counts as a close.
        if (this.sdkReady && !this.stateSaved && isFinishing() && this.displayHandler != null) {
            reportDismissed(this.campaignId);
            clearCampaign();
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        boolean processed;
        CampaignContainer campaignContainer = this.view;
        // Web history is used up first; with none left the activity finishes at once, with no exit
        // animation.
        if (campaignContainer.contentView.canGoBack()) {
            campaignContainer.contentView.goBack();
            processed = true;
        } else {
            processed = false;
        }
        if (!processed) {
            this.backPressed = true;
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        if (this.displayHandler != null) {
            reportResumed(this.campaignId);
        }
        this.backPressed = false;
        DeviceUtils.setFullscreen(this, false);
        this.stateSaved = false;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CampaignContainer view = this.view;
        Bundle state = savedInstanceState.getBundle("EXTRA_WEB_VIEW_HISTORY");
        if (state != null) {
            view.contentView.restoreState(state);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.campaignIdUsed) {
            outState.putString(EXTRA_CAMPAIGN_ID, this.campaignId);
        } else {
            outState.putParcelable(EXTRA_CAMPAIGN_OBJECT, this.campaign);
        }
        CampaignContainer view = this.view;
        Bundle webViewState = new Bundle();
        view.contentView.saveState(webViewState);
        outState.putBundle("EXTRA_WEB_VIEW_HISTORY", webViewState);
        // Keeps onDestroy from reporting a dismissal if the activity is destroyed after saving.
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            this.stateSaved = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dismiss() {
        // Closes at once; no close-button check or animation applies here.
        finish();
    }

    @Override
    public String getCampaignId() {
        return this.campaignId;
    }

    @Override
    public Campaign.Type getCampaign() {
        return Campaign.Type.IN_APP_URL;
    }

    static {
        defaultCode = 0;
    }
}
