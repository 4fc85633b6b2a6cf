/*
 * Shows an in-app template campaign inside a CampaignContainer web view and reports its display,
 * resume and dismissal through BaseActivity. onCreate finds the campaign, either by id or as a
 * parcel. It picks the container style from the display options. On first creation it loads the
 * template's index URL with an optional entry animation. The exit paths (back press, dismiss call
 * and timeout) end in finish, often after an exit animation. onDestroy reports the close only when
 * the activity is really finishing and no instance state was saved, and onSaveInstanceState stores
 * the campaign the same way onCreate found it, plus the web view history.
 */
package com.dorbevex.android.internal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.animation.Animation;

import app.network.DeviceUtils;
import app.inapp.CampaignContainer;
import app.analytics2.SdkState;
import app.campaigns.content.Campaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.display.options.DisplayOption;
import app.tracking.sdk.internal.activity.BaseActivity;
import app.jsbridge.CampaignHost;

public class InAppTemplateActivity extends BaseActivity implements CampaignHost, Animation.AnimationListener {
    public static final int defaultCode;
    private static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    private static final String EXTRA_CAMPAIGN_OBJECT = "com.dorbevex.internal.CAMPAIGN_OBJECT";
    /**
     * Set when a back press closes the activity instead of going back in web history; onResume
     * clears it.
     */
    public boolean backPressed;
    public InAppTemplateCampaign campaign;
    public String campaignId;
    /**
     * True from onPause until the next onResume; the timeout runnable checks it so a paused
     * activity is not dismissed.
     */
    public boolean paused;
    public DisplayOption settings;
    /**
     * Set by onSaveInstanceState and cleared on resume or on a result for request code 100; while
     * it is set, onDestroy skips the dismissal report.
     */
    public boolean stateSaved;
    public CampaignContainer view;

    public InAppTemplateActivity() {
        this.settings = null;
        this.campaignId = null;
    }

    @Override
    public Campaign.Type getCampaign() {
        return Campaign.Type.IN_APP_TEMPLATE;
    }

    @Override
    public String getCampaignId() {
        return this.campaignId;
    }

    @Override
    public void dismiss() {
        // While the options call for a close button that the container has not added yet, the call
        // does nothing.
        if (!this.settings.hasCloseButton || this.view.closeButtonAdded) {
            // Posted to the main looper so the view work runs on the UI thread whatever thread
            // calls dismiss.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    InAppTemplateActivity activity = InAppTemplateActivity.this;
                    // False means no exit animation runs, so the activity finishes now; otherwise
                    // this activity, passed in as the listener, finishes in onAnimationEnd.
                    if (!activity.view.playExitAnimation(activity, activity)) {
                        InAppTemplateActivity.this.finish();
                    }
                }
            });
        }
    }

    public void finish() {
        super.finish();
        // Zero for both resources turns off the window transition, so the activity closes with no
        // system animation.
        overridePendingTransition(0, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 100 clears stateSaved, so a later finish is again reported as
        // a dismissal in onDestroy.
        if (requestCode == 100) {
            this.stateSaved = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAnimationEnd(Animation animation) {
        finish();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the SDK is not ready nothing below runs: no campaign is loaded and no content view
        // is set.
        if (this.sdkReady) {
            boolean builtinStyle;
            // Saved state takes precedence over the launching intent, so a recreated activity uses
            // what onSaveInstanceState stored.
            this.campaignId = savedInstanceState != null ? savedInstanceState.getString(EXTRA_CAMPAIGN_ID) : getIntent().getStringExtra(EXTRA_CAMPAIGN_ID);
            Parcelable object;
            // campaignIdUsed records which lookup was used, so onSaveInstanceState saves the
            // campaign the same way.
            if (this.campaignId != null) {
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
            this.campaign = (InAppTemplateCampaign) object;
            if (this.campaign != null) {
                this.campaignId = this.campaign.identifier;
                this.settings = this.campaign.settings;
                InAppTemplateCampaign inAppTemplateCampaign = this.campaign;
                // full size unless the template is smaller than the screen
                if (inAppTemplateCampaign.settings.type == DisplayOption.Type2.FULLSCREEN || Double.valueOf(inAppTemplateCampaign.settings.sizeVertical).intValue() == 0 || Double.valueOf(inAppTemplateCampaign.settings.sizeHorizontal).intValue() == 0) {
                    builtinStyle = true;
                } else {
                    // Sizes are truncated to int before comparing. Example: on a 1080 by 1920
                    // screen, a template 1080.0 wide and 1920.0 high keeps the built-in style,
                    // while 1000 wide and 1920 high loses it because the width is smaller.
                    int displayWidth = SdkState.getScreenSize()[0];
                    int displayHeight = SdkState.getScreenSize()[1];
                    builtinStyle = (Double.valueOf(inAppTemplateCampaign.settings.sizeVertical).intValue() < displayHeight || Double.valueOf(inAppTemplateCampaign.settings.sizeHorizontal).intValue() < displayWidth) ? false : true;
                }
                DisplayOption displayOption = this.settings;
                setContentView(this.view = new CampaignContainer(this, builtinStyle, displayOption, this, this.loggingEnabled));
                // Only a fresh start reports a display and loads the page; after recreation the
                // web view history comes back in onRestoreInstanceState instead.
                if (savedInstanceState == null) {
                    reportDisplayed(campaignId);
                    this.view.contentView.loadUrl(campaign.getIndexUrl());
                    CampaignContainer container = this.view;
                    DisplayOption options = container.style;
                    Animation animation;
                    // An entry delay of 0.0 means no entry animation at all.
                    if (options.entryDelay == 0.0) {
                        animation = null;
                    } else {
                        // Example: an entryDelay of 2.5 gives 2500 ms, and 8 is capped to 5000 ms.
                        animation = DeviceUtils.createPageAnimation(options.entryEffect, this, "entry");
                        // duration is given in seconds and capped at five
                        animation.setDuration(Double.valueOf(Math.min(options.entryDelay, 5.0) * 1000.0).longValue());
                    }
                    if (animation != null) {
                        container.startAnimation(animation);
                    }
                }
                return;
            }
            // Reached when neither the id lookup nor the parcel yields a campaign; the activity
            // logs the error and closes at once.
            logError(this.campaignId, "Unable to create InAppTemplateActivity");
            finish();
        }
    }

    public void onDestroy() {
        // A close is logged, and release runs, for an exit (back press, close button, page or
        // timeout) that was not followed by a state save.
        if (this.sdkReady && !this.stateSaved && isFinishing() && this.displayHandler != null) {
            reportDismissed(campaignId);
            clearCampaign();
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        boolean processed;
        CampaignContainer campaignContainer = this.view;
        // A back press first walks back through the web view history; only with no history left
        // can it close the activity.
        if (campaignContainer.contentView.canGoBack()) {
            campaignContainer.contentView.goBack();
            processed = true;
        } else {
            processed = false;
        }
        // With a close button required but not yet added, the press is ignored, as in dismiss.
        if (!processed && (this.view.closeButtonAdded || !this.settings.hasCloseButton)) {
            this.backPressed = true;
            if (!this.view.playExitAnimation(this, this)) {
                finish();
            }
        }
    }

    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    public void onResume() {
        super.onResume();
        if (this.displayHandler != null) {
            reportResumed(this.campaignId);
        }
        this.backPressed = false;
        this.stateSaved = false;
        // The timeout is in milliseconds, and 0 or less disables auto-dismiss. Each resume posts a
        // new delayed runnable, which dismisses only if the activity is not paused when it fires.
        if (this.settings != null && this.settings.timeout > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!InAppTemplateActivity.this.paused) {
                        InAppTemplateActivity.this.dismiss();
                    }
                }
            }, this.settings.timeout);
        }
        this.paused = false;
        DeviceUtils.setFullscreen(this, false);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CampaignContainer view = this.view;
        // Restores the web view history that onSaveInstanceState stored under this key; a missing
        // bundle is skipped.
        Bundle state = savedInstanceState.getBundle("EXTRA_WEB_VIEW_HISTORY");
        if (state != null) {
            view.contentView.restoreState(state);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves either the id or the whole campaign, following how onCreate found it.
        if (this.campaignIdUsed) {
            outState.putString(EXTRA_CAMPAIGN_ID, this.campaignId);
        } else {
            outState.putParcelable(EXTRA_CAMPAIGN_OBJECT, this.campaign);
        }
        CampaignContainer view = this.view;
        Bundle webViewState = new Bundle();
        view.contentView.saveState(webViewState);
        outState.putBundle("EXTRA_WEB_VIEW_HISTORY", webViewState);
        // If the system destroys the activity after this point, onDestroy skips the dismissal
        // report.
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    static {
        defaultCode = 0;
    }
}
