/*
 * Holds process-wide SDK state in a single enum instance: the application context, the main shared
 * preferences, push preferences, the API key and cached device facts. AnalyticsCore's constructor
 * fills in the context, preferences, API key and push preferences. Many static helpers dereference
 * those fields without checks and so depend on that having happened, while a few return early or
 * give a default when preferences are null. Idiom, country code and package info are computed once
 * and kept in fields, and persistent values go through the preferences file, mostly via
 * putPreference. HMS services are reached through reflection and give null when their classes are
 * missing.
 */
package app.analytics2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import app.analytics.util.Logger;
import app.analytics.util.NotificationPermissionChecker;
import app.config.PushPreferences;
import app.util.FlagUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.GeofenceService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public enum SdkState {

    INSTANCE;

    public static final Logger logger = new Logger(SdkState.class);
    public static final String device = Build.DEVICE;
    public static final String osVersion = Build.VERSION.RELEASE;

    public int apiIdStatus = 1;
    public Context context;
    public SharedPreferences preferences;
    /**
     * Set once by AnalyticsCore, so a later core does not replace the context and preferences.
     */
    public boolean contextSet = false;
    public PushPreferences pushPreferences;
    public String idiom;
    public String dorbeVexId;
    /**
     * True when the API key given at startup differs from the one stored by the previous run.
     */
    public boolean dorbeVexIdChanged;
    public String countryCode;
    public PackageInfo packageInfo = null;
    /**
     * Static and volatile, so writes are seen across threads without locking.
     */
    public static volatile boolean initialized;

    /**
     * Synchronized on the class, the same lock AnalyticsCore holds while writing dorbeVexId.
     */
    public static synchronized String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static String getCustomerId() {
        // Null when no customer id has been stored.
        return INSTANCE.preferences.getString("customer_id", null);
    }

    public static void setShouldAuthenticate(boolean shouldAuthenticate) {
        SharedPreferences.Editor editor = INSTANCE.preferences.edit();
        // Read by AnalyticsCore.loadSession, which treats a missing value as true.
        editor.putBoolean("com.followanalytics.android.should_authenticate", shouldAuthenticate);
        editor.apply();
    }

    public static String getLocale() {
        Context context = INSTANCE.context;
        // The first locale of the current configuration, rendered by Locale.toString, e.g. en_US.
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    public static String getPackageName() {
        return INSTANCE.context.getPackageName();
    }

    public static boolean isApiIdGranted() {
        SharedPreferences sharedPreferences = INSTANCE.preferences;

        if (sharedPreferences == null) return false;

        // Granted only when the stored status is 0; a missing value defaults to 1, not granted,
        // and null preferences also count as not granted.
        return sharedPreferences.getInt("com.followanalytics.android.api_id_status", 1) == 0;
    }

    public static void setApiIdStatus(int apiIdStatus) {
        SdkState sdkState = INSTANCE;

        if (sdkState.preferences == null) return;

        // Stored in FlagUtil's encoded form, which is the value isApiIdGranted compares with 0.
        int storedStatus = FlagUtil.encode(apiIdStatus);
        SharedPreferences.Editor editor = sdkState.preferences.edit();
        editor.putInt("com.followanalytics.android.api_id_status", storedStatus);
        editor.apply();
    }

    /**
     * Converts density-independent pixels using the default display's density, truncating the
     * result. Example: 16 dp at density 2.0 gives 32 px; 10.5 dp at density 1.5 gives 15.75,
     * returned as 15. Returns 0 when there is no window manager.
     */
    public static int dpToPx(double dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null) return 0;
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, metrics);
    }

    public static int[] getScreenSize() {
        // Get screen width/height in dp
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return new int[]{0, 0};
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Pixels divided by density, then rounded. Example: 1080 px wide at density 2.625 gives
        // 411.43, reported as 411.
        int width = Math.round(metrics.widthPixels / metrics.density);
        int height = Math.round(metrics.heightPixels / metrics.density);
        return new int[] { width, height };
    }

    /**
     * Represents if Google Play Services is available
     *
     * @return boolean is google play services available
     */
    public static boolean isGooglePlayAvailable() {
        // Any result other than SUCCESS counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INSTANCE.context) == ConnectionResult.SUCCESS;
    }

    public static String getCountryCode() {
        SdkState sdkState = INSTANCE;

        // Loaded lazily from preferences; a null result is not cached, so each call rereads the
        // preference until a code is set.
        if (sdkState.countryCode == null) {
            sdkState.countryCode = sdkState.preferences.getString("country_code", null);
        }
        return sdkState.countryCode;
    }

    public static boolean isAllowed() {
        SdkState sdkState = INSTANCE;
        // Both the SDK's own push authorization and the system notification permission must hold.
        boolean pushEnabled = sdkState.pushPreferences.pushAuthorized;
        boolean notificationEnable = NotificationPermissionChecker.isNotificationAuthorized(sdkState.context);

        return pushEnabled && notificationEnable ;
    }


    public static String getIdiom() {
        SdkState sdkState = INSTANCE;

        // Computed once and cached for the life of the process, including the fallback value.
        if (sdkState.idiom != null) return sdkState.idiom;

        try {
            // get resolution
            DisplayMetrics metrics = sdkState.context.getResources().getDisplayMetrics();
            // Physical width and height in inches: the pixel count on each axis divided by that
            // axis's dots per inch.
            float actualWidth = metrics.widthPixels / metrics.xdpi;
            float actualHeight = metrics.heightPixels / metrics.ydpi;

            //get diagonal display in inches
            double diagonal = Math.sqrt(Math.pow(actualWidth, 2) + Math.pow(actualHeight, 2));

            String idiom = "phone";
            // Example: 720 by 1280 px at 320 dpi is 2.25 by 4.0 inches, a diagonal of about 4.59,
            // so phone unless the device is a watch; 6 inches or more always gives tablet, even on
            // a watch.
            if (diagonal >= 6) {
                idiom = "tablet";

            } else {
                if (isWatch()) {
                    idiom = "wearable";
                }
            }
            sdkState.idiom = idiom;
        } catch (Exception e) {
            logger.error("An issue occured when determining idioms", e);
            // Any failure caches phone.
            sdkState.idiom = "phone";
        }
        return sdkState.idiom;
    }

    public static boolean isWatch(){
        try {
            // Any exception, such as a missing context, is logged and counts as not a watch.
            return INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        } catch (Exception e) {
            logger.debug(e.toString());
            return false;
        }
    }

    public static String getDensityName() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return"retina";
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Low, medium and high densities give normal, and xhigh through xxxhigh give hdpi. Every
        // other density, such as 420 or tvdpi, gives retina, as does a missing window manager.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return "normal";

            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "hdpi";
        }

        return "retina";
    }

    public static String getDeviceId(){
        SdkState sdkState = INSTANCE;

        String deviceId = null;
        if(sdkState.preferences != null){
            deviceId = sdkState.preferences.getString("com.followanalytics.android.device_id", null);

            // A blank or missing stored id is replaced by ANDROID_ID, or by a random UUID when
            // that is null, and saved so later calls return the same value. With null preferences
            // nothing is read or stored, and null is returned.
            if (sdkState.context != null && (deviceId == null || deviceId.trim().length() == 0)) {
                deviceId = Settings.Secure.getString(sdkState.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                }
                sdkState.putPreference("com.followanalytics.android.device_id", deviceId);
            }
        }
        return deviceId;
    }

    public static FusedLocationProviderClient getFusedLocationClient() {

        FusedLocationProviderClient client = null;

        try {

            // Resolved by reflection, so missing HMS location classes or methods end in a logged
            // message and a null client that callers must handle.
            Class<?> locationServices = Class.forName("com.huawei.hms.location.LocationServices");

            Method getFusedLocationProviderClient = locationServices.getDeclaredMethod("getFusedLocationProviderClient", Context.class);

            client = (FusedLocationProviderClient) getFusedLocationProviderClient.invoke(null, INSTANCE.context);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log("HMS Location Kit is not implemented: location features may not work on HMS devices", 2);
        }

        return client;
    }

    public static GeofenceService getGeofenceService() {

        GeofenceService geofenceService = null;

        try {

            // Same reflective lookup as getFusedLocationClient; null means geofencing is
            // unavailable.
            Class<?> geofenceServices = Class.forName("com.huawei.hms.location.LocationServices");

            Method getGeofenceService = geofenceServices.getDeclaredMethod("getGeofenceService", Context.class);

            geofenceService = (GeofenceService) getGeofenceService.invoke(null, INSTANCE.context);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log("HMS Location Kit is not implemented: geofencing feature will not work on HMS devices", 2);
        }

        return geofenceService;
    }

    public static boolean isRooted() {
        String[] paths = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/system/su",
                "/system/bin/.ext/.su",
                "/system/usr/we-need-root/su-backup",
                "/system/xbin/mu",
                "/system/app/Superuser.apk",
        };
        boolean result = false;
        try {
            // Once one path exists, the || short-circuits and the remaining files are not checked;
            // any Throwable resets the result to false.
            for (String path : paths) {
                result = result || new File(path).exists();
            }

        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    public static String getHmsAppId() {

        String appId = null;

        try {

            // Loaded only to test that the HMS instance id class is present; if it is absent, the
            // lookup ends with a logged message and a null app id.
            Class.forName("com.huawei.hms.aaid.HmsInstanceId");

            Class<?> agcConfig = Class.forName("com.huawei.agconnect.config.AGConnectServicesConfig");

            Method fromContext = agcConfig.getDeclaredMethod("fromContext", Context.class);

            AGConnectServicesConfig config = (AGConnectServicesConfig) fromContext.invoke(null, INSTANCE.context);

            // AnalyticsCore.loadSession starts the HMS token thread only when this gives a
            // non-null id.
            appId = config.getString("client/app_id");

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log("Huawei Mobile Services are not implemented: push messages will not work on HMS devices", 2);
        }

        return appId;

    }

    public static void putData(String key, String data){
        SharedPreferences preferences = INSTANCE.preferences;
        if(preferences == null){
            return;
        }
        // Keys are namespaced: putData("foo", x) writes com.followanalytics.data.foo. Does nothing
        // when preferences are not set.
        preferences.edit().putString("com.followanalytics.data." + key, data).apply();
    }


    @SuppressLint("CommitPrefEdits")
    public final void putPreference(String key, String data){
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key instead of storing it, so later reads get their default.
        // Requires preferences to be set.
        if (data == null){
            editor.remove(key);
        }else{
            editor.putString(key, data);
        }
        editor.apply();
    }

    public final synchronized PackageInfo getPackageInfo() {
        // Cached after the first success; when the package lookup fails, null is returned and the
        // lookup is retried on the next call. Synchronized, so concurrent first calls do not race
        // on the field.
        if (packageInfo == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.error("cannot load version name", e);
            }
        }
        return packageInfo;
    }

}
