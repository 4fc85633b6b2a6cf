/*
 * Shows a native dialog for one campaign and reports its display, resume and dismissal through
 * BaseActivity. onChanged supplies the SDK state, display manager and config. onCreate resolves
 * the campaign either by ID through the display manager or as a Parcelable from the saved state or
 * intent, and finishes when none is found. onPostResume builds the dialog once, choosing its view
 * by campaign type and viewState. onSaveInstanceState stores the campaign source and the
 * view-state name, so that a recreated instance rebuilds the same dialog without reporting the
 * display a second time.
 */
package com.dorbevex.android.internal.activities;

import android.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import app.analytics.FollowAnalytics;
import app.config.SettingsListener;
import app.analytics2.ActionInfo;
import app.analytics2.AnalyticsCore;
import app.tracking.sdk.internal.activity.BaseActivity;
import app.util.FlagUtil;
import app.campaigns.content.Campaign;
import app.campaigns.content.EvaluationCampaign;
import app.campaigns.content.PopupCampaign;
import app.analytics.util.Logger;
import app.inapp.ListDialogView;
import app.inapp.ThreeButtonDialogView;
import app.inapp.TwoButtonDialogView;

import java.lang.reflect.Field;

public class DialogActivity extends BaseActivity implements SettingsListener {
    public static final Logger log = new Logger(DialogActivity.class);
    /**
     * Null until onCreate resolves it; a null campaign makes onPostResume and onDestroy skip their
     * work.
     */
    public Campaign campaign;

    public String campaignId;
    /**
     * Set when state was restored, so that onPostResume does not report the display again.
     */
    public boolean restoredFromState = false;
    /**
     * Set in onResume and cleared in onSaveInstanceState; onDestroy reports dismissal only while
     * it is true.
     */
    public boolean resumed;

    /**
     * Saved as a name through FlagUtil.dialogViewName and read back through dialogViewValueOf,
     * with "DEFAULT" when the key is absent.
     */
    public int viewState = 1;

    /**
     * Non-null once built, which stops onPostResume from building a second dialog.
     */
    public AlertDialog dialog;

    public FollowAnalytics.FollowConfig sdkOptions;

    @Override
    public void onChanged(AnalyticsCore instances) {
        this.sdkState = instances.state;
        // The same display manager fills both campaignDisplayManager and displayHandler.
        this.campaignDisplayManager = instances.campaignDisplayManager;
        this.displayHandler = instances.campaignDisplayManager;
        this.sdkOptions = instances.config;
    }


    /**
     * Needs a non-null campaign, since its identifier and name are read directly.
     */
    public final FollowAnalytics.PushMessage createEvent(final String action){
        ActionInfo event = new ActionInfo(campaign.identifier, action);
        event.campaignName = campaign.name;

        return event;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The platform theme is looked up by reflection; on any failure the error is logged
            // and the activity keeps its default theme.
            Field appTheme = R.style.class.getDeclaredField("Theme_Holo_Light_Panel");
            setTheme(appTheme.getInt(null));
        } catch (Exception e) {
            log.error("cannot set app theme", e);
        }

        // Without a ready SDK the campaign stays null, so onPostResume and onDestroy do nothing.
        if (!this.sdkReady) {
            return;
        }

        if (savedInstanceState != null) {
            this.restoredFromState = true;
            // Saved state takes precedence over the intent, so a recreated dialog comes back at
            // the same view state.
            this.viewState = FlagUtil.dialogViewValueOf(savedInstanceState.getString("EXTRA_DIALOG_VIEW_STATE", "DEFAULT"));
            this.campaignId = savedInstanceState.getString("com.dorbevex.internal.CAMPAIGN_ID");
        } else {
            this.campaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
        }

        // campaignIdUsed records which source was used, and onSaveInstanceState writes back only
        // that one.
        if (this.campaignId != null) {
            this.campaignIdUsed = true;
            this.campaign = this.campaignDisplayManager.findCampaign(this.campaignId);
        } else {
            this.campaignIdUsed = false;
            this.campaign = (Campaign) (savedInstanceState != null ? savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT") : getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT"));
        }

        if (this.campaign == null) {
            super.logError(this.campaignId, "Unable to create DialogActivity");
            // finish does not stop onCreate returning normally; later callbacks see the null
            // campaign and skip.
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissal is reported only for an activity that reached onResume and has not saved its
        // state since.
        if(this.sdkReady
                && this.campaign != null
                && this.resumed){

            if(this.displayHandler != null) {
                super.reportDismissed(this.campaign.identifier);
                clearCampaign();
            }

        }
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Every later resume returns here once the dialog exists.
        if (this.dialog != null || this.campaign == null) {
            return;
        }
        int viewStateToUse = this.viewState;
        log.debug("Dialog Activity #displayCampaignDialog   " + campaign.type.name());
        if (this.campaign instanceof PopupCampaign) {
            PopupCampaign popupCampaign = (PopupCampaign) this.campaign;
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setView(new ListDialogView(this, popupCampaign));
            applyDialogDefaults(builder);
            this.dialog = builder.create();
            this.dialog.show();
        } else if (this.campaign instanceof EvaluationCampaign) {
            // FlagUtil.ordinal maps the stored value: case 0 builds the three-button view, and
            // cases 1 and 2 build the two-button view with the same value.
            switch (FlagUtil.ordinal(viewStateToUse)) {
                case 0:
                    final EvaluationCampaign evaluationCampaign = (EvaluationCampaign) this.campaign;
                    final AlertDialog.Builder builder = createDialogBuilder();
                    final ThreeButtonDialogView dialogView = new ThreeButtonDialogView(this, evaluationCampaign);
                    builder.setView(dialogView);
                    applyDialogDefaults(builder);
                    this.dialog = builder.create();
                    this.dialog.show();
                    break;
                case 1:
                case 2:
                    showNativeDialog((EvaluationCampaign) this.campaign, viewStateToUse);
                    break;
            }
        } else {
            // Other campaign types finish and return, so no display is reported for them.
            log.log("Not a native campaign, will not be displayed", 4);
            finish();
            return;
        }

        // Only a fresh instance reports the display; a restored one already did so before being
        // recreated.
        if(!this.restoredFromState){
            super.reportDisplayed(this.campaign.identifier);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.campaign != null && this.displayHandler != null) {
            super.reportResumed(this.campaign.identifier);
        }
        this.resumed = true;
    }

    @Override
    public void finish() {
        // The dialog is dismissed before the activity finishes so that its window does not outlive
        // the activity.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        super.finish();
    }

    public final void showNativeDialog(EvaluationCampaign evaluationCampaign, int viewState) {
        final AlertDialog.Builder builder = createDialogBuilder();
        final TwoButtonDialogView dialogView = new TwoButtonDialogView(this, evaluationCampaign, viewState);
        builder.setView(dialogView);
        applyDialogDefaults(builder);
        this.dialog = builder.create();
        this.dialog.show();
        // Records the value so that a later save restores this same two-button view.
        this.viewState = viewState;
    }

    public final AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(new ContextThemeWrapper(this, com.july.pacsun.R.style.AppDialogStyle));
    }

    public final void applyDialogDefaults(AlertDialog.Builder builder) {
        // Not cancelable, so the back key goes only to the listener below.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key code 4 is the Android back key: it closes the dialog and finishes the
                // activity, and returning false leaves the event unconsumed.
                if (event.getKeyCode() == 4) {
                    dialog.dismiss();
                    DialogActivity.this.finish();
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request code 100 with an evaluation campaign marks the activity resumed again, which
        // re-enables the dismissal report.
        if (requestCode == 100 && this.campaign instanceof EvaluationCampaign) {
            this.resumed = true;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (campaignIdUsed) {
            outState.putString("com.dorbevex.internal.CAMPAIGN_ID", this.campaignId);
        } else {
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", this.campaign);
        }
        outState.putString("EXTRA_DIALOG_VIEW_STATE", FlagUtil.dialogViewName(this.viewState));

        // Cleared so that a destroy following the save, as during recreation, does not report a
        // dismissal.
        this.resumed = false;
        super.onSaveInstanceState(outState);
    }
}
