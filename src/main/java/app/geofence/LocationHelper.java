/*
 * Supplies the device's last known location from three sources: the platform LocationManager
 * according to the granted permission, the Google Play Services fused client, and the Huawei fused
 * client. Locations from the Huawei client are cached in lastLocation and written to private
 * preferences. The constructor rebuilds that cache, so it outlives the process. Each lookup drops
 * fixes older than two hours, so callers and LocationCallback implementations can receive null.
 */
package app.geofence;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.util.text.StringUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.FusedLocationProviderClient;

import java.util.concurrent.TimeUnit;

public class LocationHelper {

    /**
     * 3600 seconds converted to milliseconds, which is 3,600,000.
     */
    public static final long maxLocationAgeMillis = TimeUnit.SECONDS.toMillis(3600L);

    public static final Logger log = new Logger(LocationHelper.class);

    public final Context context;
    public final LocationManager locationManager;
    /**
     * Cached fix, null when no provider string is stored. requestFusedLocation replaces it, and
     * LocationForwarder and FallbackLocationListener read it as their fallback for null.
     */
    public Location lastLocation;

    /**
     * Google Play Services client, used only by requestGmsLocation.
     */
    public final com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Huawei client taken from SdkState, used only by requestFusedLocation.
     */
    public final FusedLocationProviderClient fusedClient;

    public final PrefsHolder prefs;

    public LocationHelper(Context context) {
        super();
        PrefsHolder prefs = new PrefsHolder(context);
        this.context = context;
        this.locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.prefs = prefs;
        // The provider string marks whether a location is stored: without it nothing is rebuilt,
        // whatever coordinates are stored.
        String provider = prefs.prefs.getString("provider", null);
        // Coordinates are stored as the long bits of the double because SharedPreferences has no
        // double type, and a missing key decodes to 0.0.
        double latitude = Double.longBitsToDouble(prefs.prefs.getLong("latitude", Double.doubleToLongBits(0.0)));
        double longitude = Double.longBitsToDouble(prefs.prefs.getLong("longitude", Double.doubleToLongBits(0.0)));
        long time = prefs.prefs.getLong("time", 0L);
        Location location = null;
        if (provider != null) {
            // Only provider, coordinates and time are restored, so accuracy, altitude and other
            // fields keep the defaults of a new Location.
            location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(time);
        }
        this.lastLocation = location;

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        this.fusedClient = SdkState.getFusedLocationClient();
    }

    /**
     * A fix is recent when its time is less than two hours (7,200,000 ms) before now by the wall
     * clock. A fix from 1 h 59 min ago passes and one from exactly 2 h ago fails. A future
     * timestamp passes because the difference is negative. The argument must be non-null.
     */
    public boolean isRecent(Location location) {
        boolean isRecent =
                System.currentTimeMillis() - location.getTime() <
                        TimeUnit.HOURS.toMillis(2L);
        if (!isRecent) {
            log.debug("Location is not recent, Acme SDK won't process it.");
        }
        return isRecent;
    }

    /**
     * Receives a lookup result. Implementations must accept null, which is passed on failure or
     * for a stale or missing fix.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Responsible to check location permission and return null if none of the permission are
     * granted.
     *
     * @return null or location from device.
     */
    public Location getBestLastLocation() {
        Location location = null;
        // Fine permission selects the GPS provider. Coarse permission is checked only when fine is
        // missing, and selects the network provider. With neither, nothing is queried.
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // A null or stale GPS fix does not fall back to the network provider, and the result is
        // simply null.
        if (location != null && !isRecent(location)) {
            location = null;
        }

        return location;
    }

    /**
     * Checks whether the given permission is granted.
     *
     * @return true if the permission is granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        int locationPermissionStatus = ContextCompat.checkSelfPermission(context, permission);
        return locationPermissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handle location request to Google Mobile Service device.
     *
     * @param callback receives the location, or null.
     */
    public final void requestGmsLocation(final LocationCallback callback) {

        // Only the cached last fix is requested, so the task can succeed with a null location.
        final Task<Location> locationTask = this.locationClient.getLastLocation();

        // The callback runs through one of two listeners. The success listener drops stale
        // locations first, and the failure listener passes null.
        locationTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Runs on the main thread because the listener was added with
                // TaskExecutors.MAIN_THREAD, so the callback runs there too.
                log.debug(StringUtils.startBuilder("Last known location from Google Play Services : ").append(location != null ? location.toString() : null).toString());
                if (location != null && !isRecent(location)) {
                    location = null;
                }
                callback.onLocation(location);
            }
        });

        locationTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                log.log(StringUtils.startBuilder("Unable to retrieve last known location from Google Play Services : ").append(e.getMessage()).toString(), 4);
                callback.onLocation(null);
            }
        });
    }

    /**
     * On success a new non-null location is saved to prefs and lastLocation even when stale. The
     * recency check runs afterwards, so only the callback sees null. On failure the callback gets
     * null.
     */
    public final void requestFusedLocation(final LocationCallback callback) {
        FusedLocationProviderClient locationClient = this.fusedClient;
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // When the fix equals the cached one, the preferences write and the
                            // field update are skipped.
                            if (!location.equals(lastLocation)) {
                                SharedPreferences.Editor editor = prefs.prefs.edit();
                                editor.putString("provider", location.getProvider());
                                // Uses the same long-bit encoding that the constructor decodes.
                                editor.putLong("latitude", Double.doubleToLongBits(location.getLatitude()));
                                editor.putLong("longitude", Double.doubleToLongBits(location.getLongitude()));
                                editor.putLong("time", location.getTime());
                                // apply writes to disk asynchronously, while lastLocation is set
                                // immediately below.
                                editor.apply();
                                lastLocation = location;
                            }

                            if (!isRecent(location)) {
                                location = null;
                            }
                        }
                        callback.onLocation(location);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Nothing is logged on this path, unlike the Google Play Services failure
                // listener.
                callback.onLocation(null);
            }
        });
    }

    /**
     * Wraps the private preferences file that holds the cached fix. The file name is fixed, so
     * every helper instance shares the same stored location.
     */
    public static final class PrefsHolder {
        public final SharedPreferences prefs;

        public PrefsHolder(Context context) {
            prefs = context.getSharedPreferences("followanalytics.preferences.falocationmanager", Context.MODE_PRIVATE);
        }
    }
}
