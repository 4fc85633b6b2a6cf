/*
 * Collects static helpers an SDK uses to read its shared remote configuration, describe the device
 * and its network, build page transition animations and handle small stream, date and file chores.
 * The configuration getters copy SdkClient.instance.config while holding the client's monitor,
 * then query that copy outside the lock. Device and network helpers query Android system services
 * through the passed Context and reduce the answers to short strings, hashed identifiers, string
 * arrays or JSON, mostly turning failures into fallback values instead of exceptions. The class
 * keeps no state of its own; each method works only on its arguments and the shared client.
 */
package app.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.config2.FeatureConfig;
import app.config2.KeyOverride;
import app.config2.RemoteConfig;
import app.aldabex.client.ClientDispatcher;
import app.aldabex.client.SdkClient;
import app.telemetry.SdkUtils;
import app.telemetry.TelephonyInfo;
import app.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device, network, animation and configuration helpers
 */
public final class DeviceUtils {

    /**
     * Safe getters
     */
    public static FeatureConfig getFeatureConfig(String featureName) {
        // The config reference is read under the same monitor that isTagDisabled uses, and the
        // feature lookup runs after the lock is released; a null config yields null rather than an
        // exception.
        RemoteConfig config = null;
        synchronized (SdkClient.instance) {
            config = SdkClient.instance.config;
        }
        if (config != null) return config.getFeature(featureName);
        return null;
    }
    /**
     * Converts a boxed Double or Integer to double
     */
    static public double toDouble(Object o) throws IllegalAccessException {
        // Only these two boxed types unwrap, e.g. Integer 3 becomes 3.0; Long, Float, null or
        // anything else falls to the exception.
        if (o instanceof Double)        { return (double) o; }
        else if (o instanceof Integer)  { return (int) o;  }
        else {
            throw new IllegalAccessException("Type not implemented.");
        }
    }

    /**
     * Read stream as string in UTF-8
     */
    public static String readStream(InputStream s) throws IOException {
        // readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
        // comes back as "ab". The stream is left open for the caller to close.
        BufferedReader br = new BufferedReader(new InputStreamReader(s, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Because isTagDisabled returns false when the client is not ready or has no config, this
     * returns true in those cases.
     */
    public static boolean isTagEnabled(String feature, String tag) {
        return !DeviceUtils.isTagDisabled(feature, tag);
    }

    /**
     * True unless the given feature is enabled and its key override for tag has a high priority.
     * Returns false if the client is not ready or has no config.
     **/
    public static boolean isTagDisabled(String feature, String tag) {
        SdkClient client = SdkClient.instance;
        RemoteConfig remoteConfig = null;
        synchronized (client) {
            remoteConfig = client.config;
        }

        // A client that is not ready, or one with no config yet, reports the tag as not disabled.
        if (client.isReady() && null != remoteConfig) {
            FeatureConfig cfg = remoteConfig.getFeature(feature);

            String prio = null;
            if (null != cfg && cfg.isEnabled()) {
                KeyOverride settings = null;
                try {
                    // The first override whose key equals tag wins; a null keysOverride list or a
                    // null key makes the loop throw, which is caught and leaves settings null.
                    for (KeyOverride val : cfg.keysOverride) { if (val.key.equals(tag)) { settings = val; break; } }
                } catch (Throwable t) { settings = null; }
                prio = (null != settings) ? settings.value : null;
            }
            // prio is null when the feature is missing or disabled or has no override for tag; the
            // result then rests on how SdkUtils.isHighPriority treats null.
            return !SdkUtils.isHighPriority(prio);
        }

        return false;
    }


    /**
     * Formats a date as ISO-8601 with milliseconds and zone offset
     */
    static public String formatDate(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // Z pattern writes the offset without a colon, such as -0500; a null date makes format
        // throw, which is swallowed into a null result.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            return dateFormat.format(date);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Animation generation
     */
    static public Animation createTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        // With RELATIVE_TO_PARENT each value is multiplied by the parent's width or height, so
        // fromX 0.5 in a 400 px wide parent starts 200 px to the right.
        return new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, fromX, TranslateAnimation.RELATIVE_TO_PARENT, toX,
                TranslateAnimation.RELATIVE_TO_PARENT, fromY, TranslateAnimation.RELATIVE_TO_PARENT, toY);
    }

    static public Animation createHorizontalSlide(float from, float to) {
        return createTranslateAnimation(from, to, 0, 0);
    }

    static public Animation createVerticalSlide(float from, float to) {
        return createTranslateAnimation(0, 0, from, to);
    }

    /**
     * Direction picks the axis and side; type "entry" slides from the offset to 0, any other type
     * slides from 0 to the offset. Null or unknown strings match no literal and reach the fade
     * branch, which needs a usable ctx.
     */
    static public Animation createPageAnimation(String direction, Context ctx, String type) {
        Animation trans = null;

        if ("fromright".equalsIgnoreCase(direction)) {
            trans = "entry".equalsIgnoreCase(type) ? createHorizontalSlide(100, 0) : createHorizontalSlide(0, 100);
        } else if ("fromleft".equalsIgnoreCase(direction)) {
            trans = "entry".equalsIgnoreCase(type) ? createHorizontalSlide(-100, 0) : createHorizontalSlide(0, -100);
        } else if ("frombottom".equalsIgnoreCase(direction)) {
            trans = "entry".equalsIgnoreCase(type) ? createVerticalSlide(100, 0) : createVerticalSlide(0, 100);
        } else if ("fromtop".equalsIgnoreCase(direction)) {
            trans = "entry".equalsIgnoreCase(type) ? createVerticalSlide(-100, 0) : createVerticalSlide(0, -100);
        }

        if (null != trans) return trans;

        Animation a;
        if ("fadein".equalsIgnoreCase(direction)) {
            // fadein and fadeout take the same path: entry fades in, anything else fades out.
            a = "entry".equalsIgnoreCase(type) ? AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in) : AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        } else if ("fadeout".equalsIgnoreCase(direction)) {
            a = "entry".equalsIgnoreCase(type) ? AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in) : AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        } else {
            // An unknown direction gets a fade-in with zero duration, so the view shows at once
            // with no visible transition.
            a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
            a.setDuration(0);
        }

        return a;
    }

    public static EventConfig createSdkConf(String siteId, String mobileUid, String accountId) {
        // A missing site ID is only reported; the config is still built with the null or empty
        // siteId.
        if ((siteId == null) || (siteId.equals(""))) {
            ClientDispatcher.instance.reportErrorMessage(String.format("Tried to generate SDKConf without site ID. mobileUid: %s | accountId: %s", mobileUid, accountId));
        }
        EventConfig config = new EventConfig(siteId, mobileUid);
        config.accountId = accountId;
        config.userAgent = SdkUtils.getUserAgent();
        // LOG_LEVEL is set to "0" after construction, replacing whatever value the settings map
        // held for that key.
        config.settings.values.put(ConfigKey.LOG_LEVEL, String.valueOf(0));
        return config;

    }

    /**
     * Returns "none" when there is no manager, no active network or it is not available; Wi-Fi and
     * Ethernet both map to "Wifi", every other type to "WWAN". The test uses isAvailable, unlike
     * getNetworkType's isConnected.
     */
    static public String getConnectionType(Context context) {
        boolean isConnected = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != connectivityManager) ? connectivityManager.getActiveNetworkInfo() : null;
        if (null == info || !info.isAvailable()) isConnected = false;
        if (!isConnected) return "none";

        String ans = "WWAN";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                ans = "Wifi";
                break;
        }
        return ans;
    }

    static public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != connectivityManager) ? connectivityManager.getActiveNetworkInfo() : null;
        // Applies the same test that makes getConnectionType return "none", inverted.
        return (info != null && info.isAvailable());
    }

    /**
     * The result is a reason code followed by the SHA-1 hex of the chosen ID. Codes: "1" telephony
     * ID used, "2" null or failed read, "3" no TelephonyManager, "4" and "5" for two rejected
     * values. Example: no manager gives "3", the Android ID is found, and the result is "3" plus
     * the hash of that ID.
     */
    public static String getDeviceIdentifier(Context context) {
        String imei = null;
        // "2" also covers a read of the telephony ID that throws: from API 29 the ID is withheld,
        // by a SecurityException or a null, from apps without the privileged permission.
        String imeiSrc = "2";
        try {
            TelephonyManager mgr = TelephonyInfo.getTelephonyManager(context);
            if (null != mgr) {
                // getImei is used above API 25; earlier releases only offer getDeviceId.
                imei = (android.os.Build.VERSION.SDK_INT > 25) ? mgr.getImei() : mgr.getDeviceId();
                // The code becomes "1" before the checks, so it stays "1" only when none of the
                // rejections below fire.
                imeiSrc = "1";
                if (null == imei) { imeiSrc = "2"; throw new Exception(); }
                else if (imei.equals("000000000000000")) { imeiSrc = "4"; throw new Exception(); }
                else if (imei.equals("358240051111110")) { imeiSrc = "5"; throw new Exception(); }

            } else {
                imeiSrc = "3";
                throw new Exception("");
            }
        } catch (Exception e) {
            // Fall back to the Android ID, keeping the reason code as prefix
            try {
                imei = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // A device without an Android ID fails this lookup too.
                if (null == imei) throw new Exception();
            } catch (Exception e2) {
                // An empty prefix marks that both lookups failed, and the fixed word "failure" is
                // hashed in place of an ID.
                imeiSrc = "";
                imei = "failure";
            }
        }

        return StringUtils.startBuilder(imeiSrc).append(SdkUtils.sha1Hex(imei)).toString();
    }

    public static String getNetworkType(Context context) {
        // "FAILURE" survives only when the lookup throws, for instance when the connectivity
        // service is absent and the cast result is dereferenced.
        String cType = "FAILURE";
        try {
            boolean isWifi = false;
            NetworkInfo activeNetInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Requires isConnected; Ethernet and any type other than Wi-Fi or mobile end up as
            // "OFFLINE".
            if ((null != activeNetInfo) && activeNetInfo.isConnected() && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI))
                isWifi = true;

            if (isWifi) {
                cType = "WiFi";
            } else {
                boolean isMobile = false;
                NetworkInfo activeNetInfo1 = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if ((null != activeNetInfo1) && activeNetInfo1.isConnected() && (activeNetInfo1.getType() == ConnectivityManager.TYPE_MOBILE))
                    isMobile = true;
                cType = isMobile ? "DATA" : "OFFLINE";
            }
        } catch (Exception e) {
        }
        return cType;
    }

    /**
     * Maps an opacity percentage 0 to 100 to a two-digit uppercase hex alpha byte, for building
     * colour strings.
     */
    public static Map<Integer, String> createHexAlphaMap() {
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (double opacity = 1; opacity >= 0; opacity -= 0.01) {
            // Rounding to two decimals on each pass re-snaps the accumulated double to a
            // hundredth, so the decrement by 0.01 does not drift across keys.
            opacity = (double) Math.round(opacity * 100) / 100;
            // Example: opacity 0.5 gives Math.round(127.5) = 128, hex "80".
            String hexVal = Integer.toHexString((int) Math.round(opacity * 255)).toUpperCase();
            // Single digits are padded: opacity 0.04 gives 10, hex "A", stored as "0A".
            if (hexVal.length() == 1) hexVal = StringUtils.concatPair("0", hexVal);
            map.put((int) Math.round(opacity * 100), hexVal);
        }
        // Key 58 is 0.58's alpha, the value the loop gives it too
        map.put(58, "94");
        return map;
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty.
     */
    public static boolean deleteRecursively(File f) {
        if (f == null) return false;
        if (!f.exists()) return false;
        if (f.isDirectory()) {
            boolean ans = true;
            File[] list = f.listFiles();
            if (null != list) {
                // The recursive call is evaluated before ans, so every child is still tried after
                // an earlier failure.
                for (File v : list) ans = deleteRecursively(v) && ans;
            }

            // The directory itself is deleted only when all its children were; otherwise it stays
            // and false is returned.
            return ans ? f.delete() : ans;
        } else if (f.isFile()) {
            return f.delete();
        }

        // Something that exists but is neither a file nor a directory is left alone and reported
        // as false.
        return false;
    }

    /**
     * Counts installed packages other than this app that request the mock location permission; -2
     * signals that the package listing itself failed.
     */
    public static int countMockLocationApps(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            int count = 0;
            for (ApplicationInfo a : apps) {
                try {
                    // A package removed between the listing and this lookup raises
                    // NameNotFoundException, which is logged and skipped.
                    PackageInfo pinfo = pm.getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS);
                    String[] permissions = pinfo.requestedPermissions;
                    if (permissions == null) continue;
                    for (String perm : permissions) {
                        // The count is per matching entry, so a package listing the permission
                        // twice is counted twice.
                        if (perm.equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !a.packageName.equals(ctx.getPackageName())) {
                            count++;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("tag", "Got exception " + e.getMessage());
                }
            }
            return count;
        } catch (Exception e) {
            return -2;
        }
    }

    public static Date parseDate(String str) {
        try {
            // The pattern has no zone, so the text is read in the device's default time zone; a
            // null or unparsable string ends as a RuntimeException, unlike formatDate's null.
            SimpleDateFormat readDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return readDate.parse(str);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a JSON object keyed by interface display name; interfaces without addresses are
     * skipped.
     */
    public static JSONObject getNetworkInterfacesJson() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            JSONObject networkInterfaces = new JSONObject();

            while (interfaces.hasMoreElements()) {

                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                if (addresses.hasMoreElements()) {

                    String displayName = networkInterface.getDisplayName();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        JSONObject confs = new JSONObject();
                        // getCanonicalHostName can perform a reverse DNS lookup and block the
                        // calling thread.
                        confs.put("hostname", address.getCanonicalHostName());
                        confs.put("addr", address.getHostAddress());

                        // Each address writes the same key, so only the last address of an
                        // interface remains in the result.
                        networkInterfaces.put(displayName, confs);
                    }
                }
            }
            return networkInterfaces;
        } catch (Exception ex) {
            // Any failure, including a null enumeration, discards partial results and returns an
            // empty object.
            return new JSONObject();
        }

    }

    public static void setFullscreen(Activity ctx, boolean fullscreen) {

        // The cutout mode is set only when entering fullscreen on API 28 and later; leaving
        // fullscreen does not reset it.
        if (Build.VERSION.SDK_INT >= 28 && fullscreen) {
            ctx.getWindow().getAttributes().layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Immersive sticky lets swiped-in bars hide again on their own; leaving passes
        // SYSTEM_UI_FLAG_VISIBLE, which clears every flag set here.
        ctx.getWindow().getDecorView().setSystemUiVisibility(fullscreen ? flags : View.SYSTEM_UI_FLAG_VISIBLE);

    }

    public static boolean hasPermission(Context c, String permission) {
        // Checks this app's own package, and only PERMISSION_GRANTED counts as true.
        int res = c.getPackageManager().checkPermission(permission, c.getPackageName());
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getProxySettings(Context context) {
        String host, port, exclusionList;
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                ProxyInfo proxyInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getDefaultProxy();
                if (proxyInfo != null) {
                    host = proxyInfo.getHost();
                    port = String.valueOf(proxyInfo.getPort());
                    // Exclusion entries are joined with commas, and an empty string stands for no
                    // list.
                    exclusionList = (proxyInfo.getExclusionList() != null) ? SdkUtils.join(proxyInfo.getExclusionList(), ',') : "";
                    return new String[]{host, port, exclusionList};
                }
            } catch (Exception ex) {
            }
        }

        try {
            Method m;
            try {
                // getProxy is looked up by reflection; a platform without it gives null.
                m = ConnectivityManager.class.getMethod("getProxy");
            } catch (NoSuchMethodException e) {
                return null;
            }
            final Object proxy = m.invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE));

            if (proxy == null) {
                return null;
            }
            // Exceptions from the reflective reads land in the catch below and also give null.
            return readProxyProperties(proxy);
        } catch (Exception ex) {

        }
        return null;
    }

    @SuppressLint("PrivateApi")
    public static String[] readProxyProperties(Object proxy) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String[] values = new String[3];
        final Class<?> cls = Class.forName("android.net.ProxyProperties");
        values[0] = (String) cls.getMethod("getHost").invoke(proxy);
        values[1] = String.valueOf(cls.getMethod("getPort").invoke(proxy));
        values[2] = (String) cls.getMethod("getExclusionList").invoke(proxy);
        return (values[0] == null) ? null : values;
    }


}
