/*
 * Builds a human-readable diagnostics report of the SDK setup and returns it as styled text parsed
 * from HTML. buildDiagnosticsReport first computes each check: the location permissions, scans of
 * the manifest's receivers and activities, and a reflective Tune SDK lookup through
 * TuneSdkReflector. It then reads the API key status and the crash-test flag from the shared
 * SdkState preferences and assembles the sections in a fixed order. checkIdsMatch compares one
 * Tune identifier with the matching FollowAnalytics one and reports each failed comparison through
 * logFailure.
 */
package app.analytics.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;

import app.network.DeviceUtils;
import app.analytics2.SdkState;
import app.attribution.IdTag;
import app.attribution.SdkError;
import app.attribution.SdkName;
import app.analytics.FollowAnalytics;
import app.util.FlagUtil;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.util.HashMap;

public class DiagnosticReport {

    public static final Logger logger = new Logger(DiagnosticReport.class);

    /**
     * These fully qualified class names are compared against ActivityInfo.name, which holds the
     * class name each manifest component declares.
     */
    public static final String receiverClassName = FaSdkReceiver.class.getName();
    public static final String inAppTemplateActivityName = InAppTemplateActivity.class.getName();
    public static final String inAppUrlActivityName = InAppUrlActivity.class.getName();
    public static final String dialogActivityName = DialogActivity.class.getName();
    public static final String deviceIdActivityName = DeviceIdActivity.class.getName();
    public static final String validatorActivityName = FaSDKValidatorActivity.class.getName();

    /**
     * config must be non-null because its fields are read directly. A failed package lookup, a
     * missing component or a Tune error only leaves that check false and never aborts the report.
     */
    public static CharSequence buildDiagnosticsReport(Context context, FollowAnalytics.FollowConfig config) {
        boolean locationCoarsePermission;
        boolean locationFinePermission;
        boolean receiversPresent;
        boolean activitiesPresent;
        boolean tuneSdkConfigured;
        boolean crashTestSucceeded;

        locationCoarsePermission = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationFinePermission = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        // Stays false unless at least one declared receiver has exactly the SDK receiver's class
        // name; NameNotFoundException also leaves it false.
        receiversPresent = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (pi.receivers != null) {
                for (ActivityInfo activityInfo : pi.receivers) {
                    if (activityInfo.name.equals(receiverClassName)) {
                        receiversPresent = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        activitiesPresent = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Each flag records one required activity; the else-if chain sets at most one flag per
            // manifest entry.
            boolean hasTemplateActivity = false, hasUrlActivity = false, hasDialogActivity = false;
            boolean hasDeviceIdActivity = false, hasValidatorActivity = false;
            if (pi.activities != null) {
                for (ActivityInfo activityInfo : pi.activities) {
                    String canonicalClassName = activityInfo.name;
                    if (canonicalClassName.equals(inAppTemplateActivityName)) {
                        hasTemplateActivity = true;
                    } else if (canonicalClassName.equals(inAppUrlActivityName)) {
                        hasUrlActivity = true;
                    } else if (canonicalClassName.equals(dialogActivityName)) {
                        hasDialogActivity = true;
                    } else if (canonicalClassName.equals(deviceIdActivityName)) {
                        hasDeviceIdActivity = true;
                    } else if (canonicalClassName.equals(validatorActivityName)) {
                        hasValidatorActivity = true;
                    }
                }
            }

            // All five activities must be declared: if four are found and DialogActivity is
            // missing, the result is false.
            activitiesPresent = hasTemplateActivity && hasUrlActivity && hasDialogActivity
                    && hasDeviceIdActivity && hasValidatorActivity;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        tuneSdkConfigured = false;
        try {
            // loadTune throws when Tune is absent or its methods differ, which skips the ID
            // comparison and keeps tuneSdkConfigured false.
            TuneSdkReflector tuneSdkRef = new TuneSdkReflector();
            tuneSdkRef.loadTune();

            // The user IDs are only compared when the device IDs don't match
            tuneSdkConfigured = checkIdsMatch(tuneSdkRef.androidId, FollowAnalytics.getDeviceId(), IdTag.DEVICE_ID_TAG)
                    || checkIdsMatch(tuneSdkRef.userId, FollowAnalytics.getUserId(), IdTag.USER_ID_TAG);
        } catch (Exception ex) {
            // ClassNotFoundException is the expected case when the app does not bundle Tune, so it
            // is logged only at debug level.
            if (ex instanceof ClassNotFoundException) {
                logger.debug("Optional Tune SDK is missing");
            } else {
                logger.log("Tune SDK is not properly set up", 4);
            }
        }

        SdkState sdkState = SdkState.INSTANCE;
        // preferences may be null, and both the API key status and the crash-test flag below
        // handle that case.
        SharedPreferences preferences = sdkState.preferences;

        StringBuilder builder = new StringBuilder();

        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("<b>Configuration</b>");
        configBuilder.append("<br/>");
        configBuilder.append("OptInAnalyticsDefault : ");
        configBuilder.append(config.autoTrack);
        configBuilder.append("<br/>");
        configBuilder.append("Archive Push Messages : ");
        configBuilder.append(config.archivePushMessages);
        configBuilder.append("<br/>");
        configBuilder.append("Archive InApp Messages : ");
        configBuilder.append(config.archiveInAppMessages);
        configBuilder.append("<br/>");
        configBuilder.append("Notification Channel Name : ");
        configBuilder.append(config.getAppName(context));
        configBuilder.append("<br/>");
        String apiKey = config.apiKey;

        String okUnicode = "✅";
        String nokUnicode = "❌";
        String warnUnicode = "\u2755";

        int status;

        if (preferences == null) {
            // With no preferences the status is set to 2, the same value the invalid-key branch
            // below tests for.
            status = 2;
        } else {
            // The stored value, which defaults to 1 when unset, is used as an index into
            // FlagUtil.apiKeyStatusValues(), so it must be a valid index of that array.
            status = preferences.getInt("com.followanalytics.android.api_id_status", 1);
            status = FlagUtil.apiKeyStatusValues()[status];
        }

        // A missing key is checked before the status, so an empty key is reported as missing
        // whatever the status is. Only the final branch keeps the real key. For example, "abc"
        // with an accepted status renders as "✅ ApiKey : abc".
        if (apiKey == null || apiKey.isEmpty()) {
            configBuilder.append(nokUnicode);
            apiKey = " ApiKey";
        } else if (FlagUtil.matchesStatus(status, 2)) {
            configBuilder.append(nokUnicode);
            apiKey = " ApiKey invalid";
        } else if (FlagUtil.matchesStatus(status, 3)) {
            configBuilder.append(nokUnicode);
            apiKey = " ApiKey disallowed";
        } else {
            configBuilder.append(okUnicode);
            configBuilder.append(" ApiKey : ");
        }

        // apiKey now holds either the configured key or the replacement text chosen above.
        configBuilder.append(apiKey);
        configBuilder.append("<br/>");
        configBuilder.append("Environment Protocol : ");
        configBuilder.append(config.scheme);
        configBuilder.append("<br/>");
        configBuilder.append("Environment Domain : ");
        configBuilder.append(config.host);
        configBuilder.append("<br/>");
        String environmentUrl = config.path;
        // The environment path line appears only when a non-empty path is configured.
        if (environmentUrl != null && !environmentUrl.isEmpty()) {
            configBuilder.append("Environment : ");
            configBuilder.append(environmentUrl);
            configBuilder.append("<br/>");
        }
        configBuilder.append("ApiMode : ");
        configBuilder.append(config.environment);
        configBuilder.append("<br/>");
        configBuilder.append("IsVerbose : ");
        configBuilder.append(config.debug);
        configBuilder.append("<br/>");
        configBuilder.append("MaxBackgroundTimeWithinSession : ");
        configBuilder.append(config.maxBackgroundTime);
        configBuilder.append("<br/>");
        builder.append(configBuilder);
        builder.append("<br/>");

        builder.append("<b>Manifest</b>");
        builder.append("<br/>");
        builder.append(locationCoarsePermission ? okUnicode : nokUnicode);
        builder.append(" Coarse location permission");
        builder.append("<br/>");
        // A missing fine-location permission shows only a warning mark, whereas a missing coarse
        // permission shows the error mark.
        builder.append(locationFinePermission ? okUnicode : warnUnicode);
        builder.append(" Fine location permission");
        if (!locationFinePermission) {
            builder.append(" (geofencing features won't work)");
        }
        builder.append("<br/>");
        builder.append(receiversPresent ? okUnicode : nokUnicode);
        builder.append(" SDK receivers are all declared");
        builder.append("<br/>");
        builder.append(activitiesPresent ? okUnicode : nokUnicode);
        builder.append(" SDK activities are all declared");
        builder.append("<br/>");
        builder.append("<br/>");
        builder.append("<b>Tune SDK </b>");
        builder.append("<br/>");
        builder.append(tuneSdkConfigured ? okUnicode : warnUnicode);
        builder.append(tuneSdkConfigured ? "  Tune SDK correctly set up" : " Tune SDK absent or not correctly set up (optional)");
        builder.append("<br/>");
        builder.append("<br/>");

        // Counts as succeeded only when preferences exist and the crash-test key is stored as
        // true; an absent key reads as false.
        crashTestSucceeded = preferences != null && preferences.getBoolean("com.followanalytics.key_crash_test", false);
        builder.append("<br/>");
        builder.append("<b>Crash Test </b>");
        builder.append("<br/>");
        builder.append(crashTestSucceeded ? okUnicode : warnUnicode);
        builder.append(crashTestSucceeded ? " Crash detected" : "No crash detected");
        builder.append("<br/>");
        builder.append("<br/>");
        builder.append("<b>Fa Device ID</b>");
        builder.append("<br/>");
        String deviceId = FollowAnalytics.getDeviceId();
        builder.append(deviceId);

        // Flags 0 is Html.FROM_HTML_MODE_LEGACY, so the <b> and <br/> tags become bold spans and
        // line breaks.
        CharSequence summarizedInfo = Html.fromHtml(builder.toString(), 0);
        return summarizedInfo;
    }


    /**
     * Every SDK error is written at level 4 through the shared class logger.
     */
    public static void logFailure(SdkError sdkError) {
        logger.log(sdkError.errorMessage, 4);
    }

    /**
     * Returns true only when both values are non-null and equal ignoring case, so "ABC" and "abc"
     * match. The single map is reused for every lookup. If both values are null, two failures are
     * logged: first keyed with FOLLOW_ANALYTICS, then with TUNE.
     */
    public static boolean checkIdsMatch(String tuneValue, String faValue, IdTag tag) {
        HashMap<IdTag, SdkName> result = new HashMap<>();

        // We cannot check values if one is null
        if (faValue == null) {
            result.put(tag, SdkName.FOLLOW_ANALYTICS);
            logFailure(SdkError.findByKeys(result));
        }

        if (tuneValue == null) {
            // The put overwrites the same tag key, so the second lookup sees only TUNE even when
            // faValue was also null.
            result.put(tag, SdkName.TUNE);
            logFailure(SdkError.findByKeys(result));
        }

        if (faValue != null && tuneValue != null) {
            if (tuneValue.equalsIgnoreCase(faValue)) {
                // Success!
                return true;
            } else {
                // A null SdkName under the tag marks a mismatch between two present values rather
                // than a missing one.
                result.put(tag, null);
                logFailure(SdkError.findByKeys(result));
            }
        }

        return false;
    }

}
