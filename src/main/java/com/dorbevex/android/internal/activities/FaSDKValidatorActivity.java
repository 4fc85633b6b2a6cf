/*
 * Shows an SDK integration check. It asks the analytics bridge to fill a one-element array with
 * the SDK configuration, and when that slot is filled it shows an alert holding a diagnostics
 * report, with buttons to trigger a test crash or to restart the app. Each time it is created it
 * also resets the stored crash-test flag to false.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.analytics.FollowAnalytics;
import app.host.main.AnalyticsBridge;
import app.analytics2.SdkState;
import app.analytics.util.CrashTestClickListener;
import app.analytics.util.DiagnosticReport;
import app.analytics.util.Logger;
import app.analytics.util.ResultSlotUpdater;
import app.analytics.util.RestartAppClickListener;

public class FaSDKValidatorActivity extends Activity {
    public static final Logger log = new Logger(FaSDKValidatorActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(FaSDKValidatorActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(50, 50, 50, 50);
        mainLayout.setGravity(Gravity.CENTER);

        // The listener puts the SDK configuration into the single slot
        FollowAnalytics.FollowConfig[] sdkConfig = new FollowAnalytics.FollowConfig[1];
        AnalyticsBridge.sendEvent(new ResultSlotUpdater(sdkConfig));
        // An empty slot means no configuration was delivered, and then no dialog is shown.
        if(sdkConfig[0] != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FaSDKValidatorActivity.this);
            builder.setTitle("FA SDK Integration Check");
            builder.setMessage(DiagnosticReport.buildDiagnosticsReport(FaSDKValidatorActivity.this.getApplicationContext(), sdkConfig[0]));
            builder.setPositiveButton("Test Crash", new CrashTestClickListener());
            builder.setNegativeButton("OK", new RestartAppClickListener(FaSDKValidatorActivity.this));
            builder.create().show();
        }

        // The preferences may be null, and then the crash-test flag is left as it is.
        SharedPreferences preferences = SdkState.INSTANCE.preferences;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.followanalytics.key_crash_test", false);
            editor.apply();
        }
        log.debug("FaSDKValidatorActivity #onCreate");
    }
}
