/*
 * Static helpers for a telemetry client: stream copying and hashing, lookup of JSON feature
 * entries and config overrides, snapshots of device, camera, sensor, user, ringtone and keyboard
 * state, a preference-backed installation ID, and argument and thread checks. The snapshot methods
 * catch their own failures and return partial JSON or "FAILURE" placeholders instead of throwing.
 * The Parcel helpers frame each field with an int header holding the field id and body size:
 * writers pair beginHeader with finishHeader, which goes back and fills in the size, and readers
 * call readSize and then jump to start plus size so later fields stay aligned. The only shared
 * state is the static Boolean caches, which isWatch and isCnGoogleWatch fill on first use without
 * synchronization.
 */
package app.telemetry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import androidx.annotation.RecentlyNonNull;
import androidx.collection.ArrayMap;

import app.aldabex.client.ClientDispatcher;
import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.config2.KeyOverride;
import app.util.text.StringUtils;

import com.google.android.datatransport.runtime.retries.Function;
import com.google.android.datatransport.runtime.retries.Retries;
import com.google.android.datatransport.runtime.retries.RetryStrategy;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.util.PlatformVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and holding only static members, so it is used as a namespace and never instantiated.
 */
public abstract class SdkUtils {

    /**
     * Null until the first isWatch call, then holds the PackageManager answer for the life of the
     * process; two threads racing on the first call may each query it, and both store the same
     * answer.
     */
    public static Boolean hasWatchFeature;
    /**
     * Filled lazily by isCnGoogleWatch, and only after isWatch has returned true.
     */
    public static Boolean hasCnGoogleFeature;
    public static Boolean cachedFlag = null;

    /**
     * Copies 1024-byte chunks until read returns -1 and returns the byte count; a 2500-byte stream
     * reads 1024, 1024 and 452 and returns 2500. Neither stream is closed here, and an IOException
     * escapes unchecked through sneakyThrow even though no throws clause is declared.
     */
    @Deprecated
    @RecentlyNonNull
    public static long copyStream(@RecentlyNonNull InputStream in, @RecentlyNonNull OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            long total = 0L;
            while (true) {
                int read = in.read(buffer, 0, 1024);
                if (read == -1) {
                    return total;
                }
                total += read;
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates as is.
        throw (T) thrown;
    }

    /**
     * The exception is returned, not thrown, so the caller must throw it.
     */
    public static ApiException exceptionFromStatus(Status status) {
        // a status carrying a resolution yields the resolvable variant
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }

    /**
     * A maxAttempts below 1 still makes exactly one call. Otherwise the function runs at most
     * maxAttempts times, as long as retryStrategy gives a follow-up input (e.g. a redirect).
     */
    public static <TInput, TResult, TException extends Throwable> TResult retryWithRedirects(int maxAttempts, TInput input,
            Function<TInput, TResult, TException> function, RetryStrategy<TInput, TResult> retryStrategy) throws TException {
        return Retries.retry(maxAttempts, input, function, retryStrategy);
    }

    /**
     * Hashes the UTF-8 bytes and turns the 20-byte digest into 40 lowercase hex characters. Any
     * failure, including a null text, prints a stack trace and returns null.
     */
    public static String sha1Hex(String text) {
        try {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.update(text.getBytes("UTF-8"));
            byte[] digest = sha1Digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits so substring(1) keeps exactly two with the
                // leading zero: byte 0x0A gives 266, "10a", "0a"; byte -1 is masked to 255, giving
                // 511, "1ff", "ff".
                String h = Integer.toString((b & 0xff) + 0x100, 16);
                hexString.append(h.substring(1));
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Puts the six pairs in order into an ArrayMap sized for six and wraps it unmodifiable; a
     * repeated key keeps the later value, so the map can hold fewer than six entries.
     */
    @RecentlyNonNull
    public static <K, V> Map<K, V> mapOf(@RecentlyNonNull K k0, @RecentlyNonNull V v0, @RecentlyNonNull K k1, @RecentlyNonNull V v1, @RecentlyNonNull K k2, @RecentlyNonNull V v2, @RecentlyNonNull K k3, @RecentlyNonNull V v3, @RecentlyNonNull K k4, @RecentlyNonNull V v4, @RecentlyNonNull K k5, @RecentlyNonNull V v5) {
        Map map = new ArrayMap(6);
        map.put(k0, v0);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map = Collections.unmodifiableMap(map);
        return map;
    }

    /**
     * Returns the first element whose "featureName" equals featureName; an element without that
     * field compares as the empty string. A non-object element or a null array throws inside the
     * loop, which is caught and ends the search with null, even if a later element would have
     * matched.
     */
    public static JSONObject findFeature(JSONArray features, String featureName){
        try {
            int l = features.length();
            for (int i = 0; i < l; i++) {
                JSONObject jo = features.getJSONObject(i);
                if (jo.optString("featureName").equals(featureName)) {
                     return jo;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;

    }

    /**
     * Leaves config as is unless a "globalConfiguration" feature holds a non-empty "keysOverride"
     * object, whose entries then go into a new EventConfig keyed by ConfigKey. Any failure is
     * reported and the untouched config is returned, so a single bad key discards every override,
     * not only that one.
     */
    public static EventConfig applyConfigOverrides(EventConfig config, JSONArray features) {
        try {
            JSONObject globalConfigurationFeature = findFeature(features,"globalConfiguration");
            if(globalConfigurationFeature==null){
                //not found feature
                return config;
            }
            // getJSONObject throws when "keysOverride" is missing or is not an object; the catch
            // below then returns the original config.
            JSONObject keysOverride=globalConfigurationFeature.getJSONObject("keysOverride");
            if(keysOverride==null || !keysOverride.keys().hasNext()){
                //no override
                return config;
            }
            //something to override. create temp config
            EventConfig tempConfig = new EventConfig(config);
            Iterator<String> keys = keysOverride.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value=keysOverride.getString(key);

                if(key==null || value==null){
                    continue;
                }
                // valueOf needs the exact enum constant name; a key such as "foo" throws
                // IllegalArgumentException and sends control to the catch block.
                ConfigKey k = ConfigKey.valueOf(key);
                tempConfig.settings.values.put(k,value);
            }
            return tempConfig;

        }
        catch (Throwable t){
            ClientDispatcher.instance.reportErrorWithDetails("RTConfigurationUtils::processSDKConfigurationArray got exception",t.getMessage());
            return config;
        }

    }



    /**
     * Turns each key and its string value into a KeyOverride, in the order the keys iterate. A
     * null or empty map gives an empty array, and any exception also returns the empty array,
     * dropping entries already collected.
     */
    public static KeyOverride[] toKeyOverrides(JSONObject map){
        KeyOverride[] result=new KeyOverride[0];
        try{
            if(map==null || !map.keys().hasNext()){
                return result;
            }
            ArrayList<KeyOverride> tmpResult=new ArrayList<>();
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = map.getString(key);
                if(key != null && value!=null){
                    tmpResult.add(new KeyOverride(key, value));
                }
            }
            // Passing the zero-length array makes toArray allocate a new array of exactly the
            // list's size.
            result = tmpResult.toArray(result);
            return result;
        }
        catch (Exception e){
            return result;
        }
    }

    /**
     * Collects Build fields into one JSON object. A JSONException ends the filling and the partial
     * object is returned. As org.json does, a put with a null value stores no key, so null Build
     * fields are left out.
     */
    @SuppressLint({"NewApi", "HardwareIds"})
    public static JSONObject getDeviceInfo() {
        JSONObject jO = new JSONObject();
        try {
            String serial = "FAILURE";
            // Only on API 23 and above; a failure here is reported but does not stop the fields
            // that follow.
            if (Build.VERSION.SDK_INT > 22) {
                /**
                 * From the post-Lollipop SDK we can ask for more specific data
                 * that describe the current system build.
                 */
                try {
                    jO.put("VERSION_BASE_OS", Build.VERSION.BASE_OS);
                    jO.put("VERSION_PREVIEW_SDK_INT", Build.VERSION.PREVIEW_SDK_INT);
                    jO.put("VERSION_SECURITY_PATCH", Build.VERSION.SECURITY_PATCH);
                } catch (Throwable exc) {
                    ClientDispatcher.instance.reportErrorMessage("OSUtils => Failed collecting API>22 params: " + exc);
                }
            }

            jO.put("VERSION_CODENAME", Build.VERSION.CODENAME);
            jO.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
            jO.put("VERSION_RELEASE", Build.VERSION.RELEASE);
            jO.put("VERSION_SDK_INT", Build.VERSION.SDK_INT);
            jO.put("BOARD", Build.BOARD);
            jO.put("BRAND", Build.BRAND);
            jO.put("BOOTLOADER", Build.BOOTLOADER);
            jO.put("DEVICE", Build.DEVICE);
            jO.put("DISPLAY", Build.DISPLAY);
            jO.put("FINGERPRINT", Build.FINGERPRINT);
            jO.put("HARDWARE", Build.HARDWARE);
            jO.put("MANUFACTURER", Build.MANUFACTURER);
            jO.put("MODEL", Build.MODEL);
            jO.put("PRODUCT", Build.PRODUCT);
            try {
                // getSerial on API 26 and above can throw when the permission is missing; the
                // catch keeps "FAILURE" as the stored value.
                serial = Build.VERSION.SDK_INT > 25 ? Build.getSerial() : Build.SERIAL;
            } catch (Exception exc) {

            }
            jO.put("SERIAL", serial);
            jO.put("TAGS", Build.TAGS);
            jO.put("TYPE", Build.TYPE);
            jO.put("TIME", Build.TIME);
            // The SDK_INT check picks getRadioVersion from API 14; if it returns null the RADIO
            // key is left out.
            String radio = Build.VERSION.SDK_INT >= 14 ? Build.getRadioVersion() : Build.RADIO;
            jO.put("RADIO", radio);
        } catch (JSONException e) {

        }
        return jO;
    }

    /**
     * Returns "width,height" in pixels of the default display, such as "1080,1920"; any exception
     * while reading the metrics gives "FAILURE".
     */
    public static String getScreenSize(Context context)
    {

        String result = "FAILURE";
        DisplayMetrics metrics = null;
        try{
            metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            d.getMetrics(metrics);
        }
        catch (Exception ignored){
            metrics = null;
        }
        if (metrics != null) {
            result = metrics.widthPixels + "," + metrics.heightPixels;
        }
        return result;
    }

    /**
     * True for the same reference, including both null; otherwise first must be non-null and
     * first.equals(second) decides, so (null, "a") is false.
     */
    @RecentlyNonNull
    public static boolean objectEquals(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }

    /**
     * Writes a placeholder int, then the body, then goes back and overwrites the placeholder with
     * the body's byte length. Example: placeholder at 100, body from 104 to 136, so 32 is written
     * at 100 and the position returns to 136. Parcel.createTypedArray reads that int as a presence
     * flag, so a non-empty body reads back as present, while the array writers below write 0 for a
     * null element.
     */
    public static <T extends Parcelable> void writeNestedParcelable(Parcel parcel, T parcelable, int flags) {
        int sizePosition = parcel.dataPosition();
        parcel.writeInt(1);
        int startPosition = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int endPosition = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(endPosition - startPosition);
        parcel.setDataPosition(endPosition);
    }

    /**
     * The id is ORed with 0xFFFF0000 (all upper 16 bits set), which marks a long-form header; a
     * zero size follows as a placeholder. The returned position is where the body starts and must
     * be passed to finishHeader.
     */
    public static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * startPosition - 4 is the size placeholder. Example: a header written at 40 occupies 40..43,
     * the placeholder 44..47, and the body starts at 48; a 12-byte body ends at 60, so 12 is
     * written at 44 and the position returns to 60.
     */
    public static void finishHeader(Parcel parcel, int startPosition) {
        int endPosition = parcel.dataPosition();
        parcel.setDataPosition(startPosition - 4);
        parcel.writeInt(endPosition - startPosition);
        parcel.setDataPosition(endPosition);
    }

    @RecentlyNonNull
    public static int readSize(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        return (header & -65536) != -65536 ? header >> 16 & 0xFFFF : parcel.readInt();
    }

    @RecentlyNonNull
    public static int readObjectHeader(@RecentlyNonNull Parcel parcel) {
        // The header's low 16 bits must be 20293, and the body must fit inside the parcel; end >=
        // start rejects a negative size and end <= dataSize rejects one that overruns. The
        // returned end is meant for checkReadPosition after all fields are read.
        int header = parcel.readInt();
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if ((header & 0xFFFF) != 20293) {
            String hex = Integer.toHexString(header);
            throw new SafeParcelReader.ParseException(hex.length() != 0?"Expected object header. Got 0x".concat(hex):new String("Expected object header. Got 0x"), parcel);
        } else {
            int end = size + start;
            if (end >= start && end <= parcel.dataSize()) {
                return end;
            } else {
                throw new SafeParcelReader.ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
            }
        }
    }

    /**
     * Throws when the position differs from end in either direction, meaning the fields read did
     * not use exactly the declared object size.
     */
    public static void checkReadPosition(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int end) {
        if(parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException(StringUtils.buildString(37, "Overread allowed size end=", end), parcel);
        }
    }

    /**
     * Used for field ids the reader does not handle. For a long-form header, readSize has already
     * consumed the size int, so the skip starts right at the body.
     */
    public static void skipField(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        int size = readSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    @RecentlyNonNull
    public static int readInt(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        checkExactSize(parcel, header, 4);
        return parcel.readInt();
    }

    @RecentlyNonNull
    public static boolean readBoolean(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        checkExactSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    @RecentlyNonNull
    public static long readLong(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        checkExactSize(parcel, header, 8);
        return parcel.readLong();
    }

    @RecentlyNonNull
    public static float readFloat(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        checkExactSize(parcel, header, 4);
        return parcel.readFloat();
    }

    /**
     * Reads the size through readSize, so a long-form size int is consumed here, then throws with
     * the expected size, the actual size and its hex form when they differ.
     */
    public static void checkExactSize(Parcel parcel, int header, int expectedSize) {
        int size = readSize(parcel, header);
        if (size != expectedSize) {
            String hex = Integer.toHexString(size);
            int capacity = StringUtils.lengthOffset(hex, 46);
            String message = StringUtils.appendTriple(new StringBuilder(capacity).append("Expected size ").append(expectedSize).append(" got ").append(size),
                    " (0x", hex, ")");
            throw new SafeParcelReader.ParseException(message, parcel);
        }
    }

    /**
     * Same message as checkExactSize, but the size is already known, so the parcel position is not
     * touched.
     */
    public static void checkSize(Parcel parcel, int size, int expectedSize) {
        if (size != expectedSize) {
            String hex = Integer.toHexString(size);
            int capacity = StringUtils.lengthOffset(hex, 46);
            String message = StringUtils.appendTriple(new StringBuilder(capacity).append("Expected size ").append(expectedSize).append(" got ").append(size),
                    " (0x", hex, ")");
            throw new SafeParcelReader.ParseException(message, parcel);
        }
    }

    @RecentlyNonNull
    public static Bundle readBundle(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            Bundle bundle = parcel.readBundle();
            parcel.setDataPosition(start + size);
            return bundle;
        }
    }

    @RecentlyNonNull
    public static IBinder readStrongBinder(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            IBinder binder = parcel.readStrongBinder();
            parcel.setDataPosition(start + size);
            return binder;
        }
    }

    @RecentlyNonNull
    public static String readString(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            String value = parcel.readString();
            parcel.setDataPosition(start + size);
            return value;
        }
    }

    /**
     * A null bundle with writeNull writes one short-form header of size 0 so readers get null;
     * without writeNull nothing is written and the field is simply absent. A non-null bundle
     * always uses the long form through beginHeader, whatever its size.
     */
    public static void writeBundleOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull Bundle bundle, @RecentlyNonNull boolean writeNull) {
        if(bundle == null) {
            if(writeNull) {
                // With size 0, writeHeader produces a single int equal to id.
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            parcel.writeBundle(bundle);
            finishHeader(parcel, p);
        }
    }

    /**
     * Same null handling as writeBundleOptional; the body is whatever the parcelable's own
     * writeToParcel writes.
     */
    public static void writeParcelableOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull Parcelable parcelable, @RecentlyNonNull int flags, @RecentlyNonNull boolean writeNull) {
        if(parcelable == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            parcelable.writeToParcel(parcel, flags);
            finishHeader(parcel, p);
        }
    }

    public static void writeStringOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull String s, @RecentlyNonNull boolean writeNull) {
        if(s == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            parcel.writeString(s);
            finishHeader(parcel, p);
        }
    }

    public static void writeStrongBinderOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull IBinder binder, @RecentlyNonNull boolean writeNull) {
        if(binder == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            parcel.writeStrongBinder(binder);
            finishHeader(parcel, p);
        }
    }

    /**
     * Layout is the element count, then per element either 0 for null or a length-prefixed body
     * from writeNestedParcelable. Example: [a, null] writes 2, len(a), a's bytes, 0.
     */
    public static <T extends Parcelable> void writeTypedArrayOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull T[] parcelables, @RecentlyNonNull int flags, @RecentlyNonNull boolean writeNull) {
        if(parcelables == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            int length = parcelables.length;
            parcel.writeInt(length);

            for(int i = 0; i < length; ++i) {
                Parcelable item = parcelables[i];
                if(item == null) {
                    parcel.writeInt(0);
                } else {
                    writeNestedParcelable(parcel, item, flags);
                }
            }

            finishHeader(parcel, p);
        }
    }

    /**
     * Same layout as writeTypedArrayOptional, but every element is written with flags 0.
     */
    public static <T extends Parcelable> void writeTypedListOptional(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int id, @RecentlyNonNull List<T> list, @RecentlyNonNull boolean writeNull) {
        if(list == null) {
            if(writeNull) {
                writeHeader(parcel, id, 0);
            }

        } else {
            int p = beginHeader(parcel, id);
            int size = list.size();
            parcel.writeInt(size);

            for(int i = 0; i < size; ++i) {
                Parcelable item = list.get(i);
                if(item == null) {
                    parcel.writeInt(0);
                } else {
                    writeNestedParcelable(parcel, item, 0);
                }
            }

            finishHeader(parcel, p);
        }
    }

    /**
     * Sizes below 0xFFFF go in the upper 16 bits of one int: id 3 with size 8 gives 0x00080003.
     * From 0xFFFF upward the upper half is all ones, the long-form marker readSize checks, and the
     * size follows in its own int, so 70000 writes 0xFFFF0003 then 70000.
     */
    public static void writeHeader(Parcel parcel, int id, int size) {
        if(size >= 0xFFFF) {
            parcel.writeInt(id | -65536);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(id | size << 16);
        }

    }

    @RecentlyNonNull
    public static ArrayList<String> readStringList(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            ArrayList<String> list = parcel.createStringArrayList();
            parcel.setDataPosition(start + size);
            return list;
        }
    }

    @RecentlyNonNull
    public static <T extends Parcelable> T readParcelable(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            T parcelable = creator.createFromParcel(parcel);
            parcel.setDataPosition(start + size);
            return parcelable;
        }
    }

    @RecentlyNonNull
    public static <T> T[] readTypedArray(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            Object[] items = parcel.createTypedArray(creator);
            parcel.setDataPosition(start + size);
            return (T[]) items;
        }
    }

    @RecentlyNonNull
    public static <T> ArrayList<T> readTypedList(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if(size == 0) {
            return null;
        } else {
            ArrayList list = parcel.createTypedArrayList(creator);
            parcel.setDataPosition(start + size);
            return list;
        }
    }


    /**
     * Buffers the whole stream in memory in 4096-byte reads until read returns -1, and does not
     * close the stream.
     */
    @Deprecated
    @RecentlyNonNull
    public static byte[] readAllBytes(@RecentlyNonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Objects.requireNonNull(in, "null reference");
        byte[] buffer = new byte[4096];

        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        return out.toByteArray();
    }




    /**
     * The pid goes in the high 32 bits and the wake lock's identity hash in the low bits, making a
     * number distinct per lock within a process. Example: pid 1234 and hash 5 give 5299989643269,
     * then the tag is appended; a null or empty tag leaves the number alone.
     */
    @RecentlyNonNull
    public static String wakeLockTag(@RecentlyNonNull PowerManager.WakeLock wakeLock, @RecentlyNonNull String tag) {
        long key = ((long)android.os.Process.myPid() << 32) | (long)System.identityHashCode(wakeLock);
        String keyString = String.valueOf(key);
        String suffix = TextUtils.isEmpty(tag)?"":tag;
        return suffix.length() != 0?keyString.concat(suffix):new String(keyString);
    }

    /**
     * All three log methods pass the tag through prefixTag; the debug variants format with
     * String.format in the default locale, and a format that does not match the arguments throws.
     */
    public static void logInfo(String tag, String msg) {
        Log.i(prefixTag(tag), msg);
    }

    public static void logDebug(String tag, String msgFormat, Object obj) {
        Log.d(prefixTag(tag), String.format(msgFormat,obj));
    }

    public static void logDebugArgs(String tag, String msgFormat, Object... obj) {
        Log.d(prefixTag(tag), String.format(msgFormat,obj));
    }

    public static String prefixTag(String tag) {
        return StringUtils.concatPair("TransportRuntime.",tag);

    }

    /**
     * A zero or negative index logs a warning and returns ""; otherwise ("item", 3) gives "item3".
     * A null prefix with a positive index throws at prefix.length().
     */
    public static String indexedName(String prefix, int index) {
        if (index <= 0) {
            Log.w("SdkUtils", "index out of range for prefix " + prefix);
            return "";
        }

        StringBuilder result = new StringBuilder(prefix.length() + 11); // 11 is the maximum number of digits to store a 32bit int.
        result.append(prefix).append(index);

        return result.toString();
    }

    /**
     * Returns an empty array unless the device is on API 21 or above and CAMERA permission is
     * granted. Each camera adds one object, with -1, false or "FAILURE" for missing values. An
     * exception during the loop, such as from getCameraCharacteristics, ends it but keeps the
     * cameras already added.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONArray getCameraInfo(Context context) {
        JSONArray cameras = new JSONArray();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    String[] cameraIds = null;
                    try {
                        // An AssertionError from the ID list is reported here and leaves cameraIds
                        // null, so no cameras are listed.
                        cameraIds = cm.getCameraIdList();
                    } catch (AssertionError e) {
                        ClientDispatcher.instance.reportErrorWithDetails("Got AssertionErr while getting camera ID list",e.getMessage());
                    }

                    if (cameraIds != null) {
                        for (String id : cameraIds) {
                            CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                            int[] capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                            Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                            Integer level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            ColorSpaceTransform transform = cc.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);

                            JSONObject map = new JSONObject();
                            map.put("id", id);
                            // Records only how many capabilities the camera reports, not which
                            // ones.
                            map.put("caps", capabilities != null ? capabilities.length : 0);
                            map.put("lensFacing", facing != null ? facing.intValue() : -1);
                            map.put("flash", flash != null ? flash.booleanValue() : false);
                            map.put("level", level != null ? level.intValue() : -1);
                            map.put("transformation", transform != null ? transform.toString() : "FAILURE");
                            cameras.put(map);
                        }
                    }
                }
            }
        } catch (AssertionError e) {
            ClientDispatcher.instance.reportErrorWithDetails("Got AssertionErr while generating camera info",e.getMessage());
        } catch (Exception e) {
            //skip camera load
        }
        return cameras;
    }

    /**
     * The pattern gives English day and month abbreviations, the day of month, the year, 24-hour
     * time, a numeric GMT offset and the zone name in parentheses. Both an Exception and an
     * AssertionError are reported, and either leaves "FAILURE".
     */
    public static String formatLocalTime() {
        Calendar cal = Calendar.getInstance();
        Date curDate = cal.getTime();
        String formattedDate = "FAILURE";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z (z)", Locale.ENGLISH);
            formattedDate = sdf.format(curDate);
        } catch (Exception e) {
            ClientDispatcher.instance.reportErrorWithDetails("Failed formatting local time",e.getMessage());

        }
        catch (AssertionError e) {
            ClientDispatcher.instance.reportErrorWithDetails("Failed formatting local time (AssertionErr)",e.getMessage());
        }
        return formattedDate;
    }

    /**
     * One object per sensor from TYPE_ALL; an exception partway through returns the sensors
     * gathered so far.
     */
    public static JSONArray getSensorInfo(Context context) {
        JSONArray sensorJsArr = new JSONArray();
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : deviceSensors) {
                JSONObject sensorMap = new JSONObject();
                sensorMap.put("name", sensor.getName());
                sensorMap.put("vendor", sensor.getVendor());
                sensorMap.put("version", sensor.getVersion());
                sensorMap.put("type", sensor.getType());//type sensor (int)
                sensorMap.put("maxRange", sensor.getMaximumRange());
                sensorMap.put("resolution", sensor.getResolution());
                sensorMap.put("power", sensor.getPower());
                sensorMap.put("minDelay", sensor.getMinDelay());
                sensorJsArr.put(sensorMap);
            }
        } catch (Exception e) {
            //skip sensor load
        }
        return sensorJsArr;
    }

    /**
     * Fills nothing below API 21. Fields needing a newer API store "FAILURE" or -1 instead, and
     * those present are stored as strings, while isAMonkey stays a boolean.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static JSONObject getUserInfo(Context context) {
        JSONObject map = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                map.put("isAMonkey", ActivityManager.isUserAMonkey());
                map.put("isDemoUser", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? String.valueOf(um.isDemoUser()) : "FAILURE");
                map.put("isSystemUser", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? String.valueOf(um.isSystemUser()) : "FAILURE");
                JSONArray profiles = new JSONArray();
                for (UserHandle userProfile : um.getUserProfiles()) {
                    JSONObject userProfileJson = new JSONObject();
                    userProfileJson.put("creationTime", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? um.getUserCreationTime(userProfile) : -1L);
                    userProfileJson.put("quiteMode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? String.valueOf(um.isQuietModeEnabled(userProfile)) : "FAILURE");
                    profiles.put(userProfileJson);
                }
                map.put("profiles", profiles);
                // getUserProfiles is called a second time here, so userCount comes from a separate
                // query than the profiles array above.
                map.put("userCount", um.getUserProfiles().size());
            }
        } catch (Exception e) {
            //skip user load
        }
        return map;
    }

    /**
     * Stores the title of each default sound, or "FAILURE" when no Ringtone is returned; an
     * exception keeps only the keys put before it.
     */
    public static JSONObject getRingtoneInfo(Context context) {
        JSONObject map = new JSONObject();
        try {
            Ringtone defaultRingtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
            Ringtone notification = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_NOTIFICATION_URI);
            Ringtone alarm = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
            map.put("default", defaultRingtone != null ? defaultRingtone.getTitle(context) : "FAILURE");
            map.put("notification", notification != null ? notification.getTitle(context) : "FAILURE");
            map.put("alarm", alarm != null ? alarm.getTitle(context) : "FAILURE");
        } catch (Exception e) {
            //skip ringtone load
        }
        return map;
    }

    /**
     * Joins the locale of every enabled keyboard-mode subtype, each preceded by ";", as in
     * ";en_US;de_DE". With no such subtype the result is "" rather than "FAILURE", which only an
     * exception produces.
     */
    public static String getKeyboardLocales(Context context) {
        String locales = "FAILURE";
        try {
            StringBuilder sb = new StringBuilder();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            for (InputMethodInfo imInfo : imm.getEnabledInputMethodList()) {
                for (InputMethodSubtype imSub : imm.getEnabledInputMethodSubtypeList(imInfo, true)) {
                    if (imSub.getMode().equals("keyboard")) {
                        String locale = imSub.getLocale();
                        sb.append(";").append(locale);
                    }
                }
            }
            locales = sb.toString();
        } catch (Exception e) {
            //skip locale load
        }
        return locales;

    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    public static String getVersionString() {
        return String.format(Locale.ENGLISH, "%s(%d)", "2.1.2", Integer.valueOf(58));
    }

    /**
     * Uses the app's integer versionCode, or "0" when it cannot be read, as the middle part of the
     * prefix built by concatTriple.
     */
    public static String getPrefsName(Context context) {

        String versionName = "0";
        try {
            versionName = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {

        }
        return StringUtils.concatTriple("aldabex_sdk_prefs_",versionName,"_");
    }

    /**
     * static synchronized serializes callers of this method, so two first calls cannot both see no
     * ID and store different UUIDs. apply writes the in-memory preferences at once and the disk
     * later, so an immediate getStoredInstallationId sees the new ID. Any exception returns
     * "FAILURE" and stores nothing.
     */
    public static synchronized String getInstallationId(Context context) {
        try {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getPrefsName(context) + "installation_guid";
            String id = getStoredInstallationId(context);
            if (id == null) {
                // Generate a new ID and save it
                id = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(key, id);
                editor.apply();
            }
            return id;
        } catch (Exception e) {
            return "FAILURE";
        }
    }

    /**
     * Returns null when no ID is stored; the key must be built exactly as in getInstallationId.
     */
    public static String getStoredInstallationId(Context context) {
        String key = getPrefsName(context) + "installation_guid";
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, null);
    }

    /**
     * Uses the SIM country first: "de" becomes "DE", then Locale("", "DE"), then "EUR". A missing
     * SIM gives an empty ISO, Currency.getInstance throws, and the default locale is tried
     * instead. A null TelephonyManager returns "FAILURE" at once and skips that fallback.
     */
    public static String getCurrencyCode(Context context) {
        String result = "FAILURE";
        try {
            TelephonyManager telephonyManager = TelephonyInfo.getTelephonyManager(context);
            if (telephonyManager == null) return result;
            String countryId = telephonyManager.getSimCountryIso().toUpperCase(Locale.ROOT);
            Locale locale = new Locale("", countryId);
            Currency currency = Currency.getInstance(locale);
            return currency.getCurrencyCode();
        } catch (Exception e) {
            try {
                Locale locale = Locale.getDefault();
                // A plain "en" locale has no country, which Currency.getInstance rejects, so it is
                // mapped to US; other language-only locales still throw and leave "FAILURE".
                if (locale != null && locale.toString().equals("en")) {
                    locale = Locale.US;
                }
                if (locale != null) {
                    Currency currency = Currency.getInstance(locale);
                    result = currency.getCurrencyCode();
                }
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * Returns null when the property is unset; "UNKNOWN" comes only from an exception.
     */
    public static String getUserAgent() {
        try{
            return System.getProperty("http.agent");
        }
        catch (Exception e){
            return "UNKNOWN";

        }

    }

    /**
     * Tasks run one at a time, in submission order, on a thread made by SdkThreadFactory.
     */
    public static ExecutorService newSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor(new SdkThreadFactory());
    }

    /**
     * Locale.ROOT avoids locale-specific case rules; in a Turkish default locale "TITLE" would
     * otherwise lowercase to a dotless "tıtle".
     */
    public static String toLowerCaseRoot(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    public static boolean isHighPriority(String priority) {
        boolean result = false;
        try {
            // "503" gives true and "404" gives false. A null or non-numeric priority fails parsing and
            // also gives false.
            if (Integer.valueOf(priority).intValue() >= 500) {
                result = true;
            }
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * A thread without a Looper has a null myLooper, which never equals the main Looper, so it
     * throws.
     */
    public static void checkMainThread(@RecentlyNonNull String msg) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(msg);
        }
    }

    public static void checkNotMainThread(@RecentlyNonNull String msg) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(msg);
        }
    }

    @RecentlyNonNull
    public static String checkNotEmpty(@RecentlyNonNull String arg) {
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException("Given String is empty or null");
        } else {
            return arg;
        }
    }

    @EnsuresNonNull("#1")
    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference, "null reference");
    }

    @RecentlyNonNull
    public static String checkNotEmptyWithMessage(@RecentlyNonNull String arg, @RecentlyNonNull Object message) {
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException(String.valueOf(message));
        } else {
            return arg;
        }
    }

    /**
     * These check methods throw IllegalArgumentException or IllegalStateException, with
     * String.valueOf(msg) as the message when one is given, so a null msg becomes "null".
     */
    public static void checkArgument(@RecentlyNonNull boolean arg) {
        if (!arg) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgumentMessage(@RecentlyNonNull boolean condition, @RecentlyNonNull Object msg) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(msg));
        }
    }


    /**
     * The message names the handler's thread and the calling thread, or "null current looper" when
     * the caller has no Looper.
     */
    public static void checkHandlerThread(@RecentlyNonNull Handler handler) {
        Looper current = Looper.myLooper();
        if (current != handler.getLooper()) {
            String currentName = "null current looper";
            if (current != null) {
                currentName = current.getThread().getName();
            }
            throw new IllegalStateException("Must be called on " + handler.getLooper().getThread().getName() + " thread, but got " + currentName + ".");
        }
    }

    @EnsuresNonNull("#1")
    public static <T> T checkNotNullWithMessage(@RecentlyNonNull T reference, @RecentlyNonNull Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        } else {
            return reference;
        }
    }

    public static void checkState(@RecentlyNonNull boolean arg) {
        if (!arg) {
            throw new IllegalStateException();
        }
    }

    public static void checkStateMessage(@RecentlyNonNull boolean condition, @RecentlyNonNull Object msg) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(msg));
        }
    }

    /**
     * getPackageManager is still called each time, but FEATURE_WATCH is queried only once.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @RecentlyNonNull
    public static boolean isWatch(@RecentlyNonNull Context context) {
        PackageManager packageManager = context.getPackageManager();

        if (hasWatchFeature == null) {
            hasWatchFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }
        return hasWatchFeature;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RecentlyNonNull
    public static boolean
    isCnGoogleWatch(@RecentlyNonNull Context context) {
        // True only on a watch that has the "cn.google" system feature and for which
        // PlatformVersion.isAtLeastO() is false.
        if (isWatch(context)) {
            // Queried only once a watch has been detected, then cached.
            if (hasCnGoogleFeature == null) {
                hasCnGoogleFeature = context.getPackageManager().hasSystemFeature("cn.google");
            }
            if (hasCnGoogleFeature && !PlatformVersion.isAtLeastO()) {
                return true;
            }
        }
        return false;
    }

        /**
         * Alternates characters starting with str1, which must be as long as str2 or one longer:
         * ("abc", "12") gives "a1b2c", and ("ab", "123") throws.
         */
        public static String interleave(final String str1, final String str2) {
            final int sizeDiff = str1.length() - str2.length();
            // only allow the difference in string size to be 0 or 1
            if(sizeDiff < 0 || sizeDiff > 1){
                throw new IllegalArgumentException("Invalid input received");
            }
            final StringBuilder result = new StringBuilder(str1.length() + str2.length());
            for(int i = 0; i < str1.length(); i++){
                result.append(str1.charAt(i));
                if(str2.length() > i){
                    result.append(str2.charAt(i));
                }
            }
            return result.toString();
        }

        /**
         * ({"a", "b"}, ',') gives "a,b"; an empty array gives "". A null first element throws in
         * the StringBuilder constructor, while a later null is appended as "null".
         */
        public static String join(String[] list, char delimiter) {
        if (list.length == 0)
            return "";
        StringBuilder builder = new StringBuilder(list[0]);
        for (int i = 1; i < list.length; i++) {
            builder.append(delimiter).append(list[i]);
        }
        return builder.toString();
    }

}
