/*
 * Keeps the geofences registered on the device in step with the areas of current campaigns, using
 * Google Play services when they are available and otherwise the Huawei location service.
 * syncGeofences compares the area ids from the store with the ids saved in private preferences,
 * removes the stale ones and registers the new ones. The add and remove calls are asynchronous,
 * and their success callbacks rewrite the saved id list. That comma-joined list is the only local
 * record of what is registered. Both services get the same broadcast PendingIntent, so every
 * geofence event reaches one receiver.
 */
package app.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.analytics2.SdkState;
import app.campaigns.content.Campaign;
import app.geofence.triggers.GeofenceFactory;
import app.analytics2.info.AppInfo;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceManager {

    /**
     * Shared with the standalone remove listeners, which log through it instead of holding their
     * own logger.
     */
    public static final Logger logger = new Logger(GeofenceManager.class);

    /**
     * Stored geofence data older than this version is cleared.
     */
    public final static Integer dataVersion = 1;
    public final Context context;
    public final AppInfo geofenceStore;
    public final GeofencingClient geofencingClient;
    public final GeofenceService geofenceService;
    /**
     * Built once and passed to every add call, so all registered geofences deliver their
     * transitions to the same broadcast.
     */
    public final PendingIntent pendingIntent;
    public final CampaignDataStore campaignDataStore;
    /**
     * Holds LOADED_GEOFENCES, the comma-joined ids believed registered, and VERSION, the data
     * version that was current when that list was last saved.
     */
    public final SharedPreferences preferences;

    public GeofenceManager(Context context, AppInfo geofenceStore, CampaignDataStore campaignDataStore) {
        this.context = context;
        this.geofenceStore = geofenceStore;
        geofencingClient = LocationServices.getGeofencingClient(context);
        geofenceService = SdkState.getGeofenceService();
        // From Android 12 (API level 31) a PendingIntent must state its mutability. FLAG_MUTABLE
        // lets the location service add the geofence event extras to the broadcast.
        // FLAG_UPDATE_CURRENT makes repeated constructions reuse one PendingIntent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        pendingIntent = PendingIntent.getBroadcast(context, 0, FaSdkReceiver.createIntent(context, "com.dorbevex.android.geofencing"), flags);
        this.campaignDataStore = campaignDataStore;
        this.preferences = context.getSharedPreferences("dorbevex_geofencing", Context.MODE_PRIVATE);
        // VERSION is written only by saveLoadedGeofences, so a store never saved reads 0, which is
        // below 1, and is cleared. It is cleared again on each construction until the first save
        // stamps it.
        if (preferences.getInt("VERSION", 0) < dataVersion) {
            preferences.edit().clear().apply();
            logger.debug("Migrated geofence data to version : " + dataVersion);
        }
    }

    public final void addGeofences(List<GeofenceFactory> geofences) {
        // Only fine location is checked. Without it nothing is registered and the saved id list is
        // left unchanged, so the next sync tries the same areas again.
        if (!LocationHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.debug("Location permission is not granted. Northwind SDK cannot create geofences.");
            return;
        }
        // Google Play services win whenever both are present. The Huawei path runs only when Play
        // is unavailable and a GeofenceService was obtained.
        if (SdkState.isGooglePlayAvailable()) {
            // GMS
            ArrayList<com.google.android.gms.location.Geofence> geofenceList = new ArrayList<>();
            for (GeofenceFactory geofence : geofences) {
                // The event name is looked up per area id and handed to the factory. A factory
                // that returns null for an area leaves that area out of the request.
                String eventName = campaignDataStore.getEventNameByDetail(geofence.getAreaId());
                com.google.android.gms.location.Geofence geo = geofence.createGMSGeofence(eventName);
                if (geo != null) {
                    geofenceList.add(geo);
                }
            }
            // An empty request is not sent, for example when every factory returned null.
            if (geofenceList.isEmpty()) {
                return;
            }
            // INITIAL_TRIGGER_ENTER with DWELL makes the service fire at once for areas the device
            // is already inside or lingering in, instead of waiting for the next crossing.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofences(geofenceList).build();
            // Bookkeeping of the saved id list on success is left to GeofenceSuccessListener,
            // which receives this manager and the built request.
            geofencingClient.addGeofences(request, pendingIntent)
                    .addOnSuccessListener(new GeofenceSuccessListener(this, request))
                    .addOnFailureListener(new GeofenceFailureListener(this));
        } else if (geofenceService != null) {
            // HMS
            addHuaweiGeofences(geofences);
        } else {
            logger.debug("Unable to find a geofencing service on this device: geofencing campaigns will not work.");
        }
    }

    /**
     * Suppressed because the permission check lives in addGeofences. Calling this method directly
     * skips that check.
     */
    @SuppressLint("MissingPermission")
    public final void addHuaweiGeofences(List<GeofenceFactory> geofences) {
        ArrayList<Geofence> geofenceList = new ArrayList<>();
        for (GeofenceFactory geofence : geofences) {
            String eventName = campaignDataStore.getEventNameByDetail(geofence.getAreaId());
            Geofence geo = geofence.createGeofence(eventName);
            if (geo != null) {
                geofenceList.add(geo);
            }
        }
        if (geofenceList.isEmpty()) {
            return;
        }
        GeofenceRequest geofenceRequest = new GeofenceRequest.Builder()
                .setInitConversions(1)
                .createGeofenceList(geofenceList).build();
        geofenceService.createGeofenceList(geofenceRequest, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The saved list is read at callback time rather than before the request,
                        // so removals that finished in the meantime are kept.
                        List<String> allGeofenceIds = loadedGeofenceIds();
                        StringBuilder sb = new StringBuilder();
                        sb.append("The following geofences were loaded with success : ").append("\n");
                        sb.append("-------------").append("\n");
                        // Every id of the input list is appended, including areas whose factory
                        // returned null. Appending does not check for duplicates.
                        for (GeofenceFactory geofence : geofences) {
                            allGeofenceIds.add(geofence.getAreaId());
                        }
                        sb.append("-------------").append("\n");
                        logger.debug(sb.toString());
                        saveLoadedGeofences(allGeofenceIds);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.log("Failed to load geofences : " + e.getMessage(), Log.ERROR);
                    }
                });
    }

    /**
     * The refresh runs outside the lock. Only the diff and the dispatch of add and remove calls
     * are serialized per manager. The callbacks that save the list run later, outside it.
     */
    public void syncGeofences() {
        geofenceStore.refresh();
        // Get all geofences from existing campaigns
        List<GeofenceFactory> allGeofences = geofenceStore.getAllGeofences();
        synchronized (this) {
            // Get all already loaded geofence ids
            List<String> loadedGeofenceIds = loadedGeofenceIds();
            List<String> currentGeofenceIds = new ArrayList<>();

            List<GeofenceFactory> toAdd = new ArrayList<>();
            List<String> toRemove = new ArrayList<>();

            // With saved ids [a, b] and campaign areas [b, c], c goes to toAdd. The loop below
            // puts a into toRemove, and b is left alone.
            for (GeofenceFactory geofence : allGeofences) {
                currentGeofenceIds.add(geofence.getAreaId());

                // Add geofences that are not loaded yet
                if (!loadedGeofenceIds.contains(geofence.getAreaId())) {
                    toAdd.add(geofence);
                }
            }

            for (String geofenceId : loadedGeofenceIds) {
                // Remove all geofence that are stored but not in any of the campaigns' geofences
                if (!currentGeofenceIds.contains(geofenceId)) {
                    toRemove.add(geofenceId);
                }
            }

            // Removals are dispatched before additions. Both complete asynchronously, so their
            // callbacks may save the list in either order.
            if (!toRemove.isEmpty()) {
                removeGeofences(toRemove);
            }
            if (!toAdd.isEmpty()) {
                addGeofences(toAdd);
            }
        }
    }

    /**
     * Unlike addGeofences, this method needs no location permission and logs nothing when no
     * geofencing service exists.
     */
    public final void removeGeofences(final List<String> geofenceIds) {
        if (SdkState.isGooglePlayAvailable()) {
            geofencingClient.removeGeofences(geofenceIds)
                    .addOnSuccessListener(new RemoveGeofencesSuccessListener(GeofenceManager.this, geofenceIds))
                    .addOnFailureListener(new RemoveGeofencesFailureListener(this));
        } else if (geofenceService != null) {
            removeHuaweiGeofences(geofenceIds);
        }
    }

    /**
     * A campaign with no monitored areas makes no service call at all.
     */
    public void removeGeofencesOfAreaSet(Campaign campaign) {
        List<? extends GeofenceFactory> geofences = campaign.getMonitoredAreas();
        List<String> geofenceIds = new ArrayList<>();
        if (!geofences.isEmpty()) {
            for (GeofenceFactory geofence : geofences) {
                geofenceIds.add(geofence.getAreaId());
            }
            this.removeGeofences(geofenceIds);
        }
    }

    /**
     * Returns a new mutable list on each call, so callers may add or remove ids freely before
     * saving. When nothing has been saved, the list is empty.
     */
    public final List<String> loadedGeofenceIds() {
        List<String> list = new ArrayList<>();
        String joined = preferences.getString("LOADED_GEOFENCES", null);
        if (joined != null) {
            // Splitting on commas means an area id that contains a comma would come back as two
            // ids.
            list.addAll(Arrays.asList(joined.split(",")));
        }
        return list;
    }

    public final void removeHuaweiGeofences(final List<String> geofenceIds) {
        geofenceService.deleteGeofenceList(geofenceIds)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // List.remove drops only the first match of each id. If an id was saved
                        // twice, one copy remains.
                        List<String> allGeofenceIds = loadedGeofenceIds();
                        StringBuilder sb = new StringBuilder();
                        sb.append("The following geofences were removed with success : ").append("\n");
                        sb.append("-------------").append("\n");
                        for (String geofenceId : geofenceIds) {
                            sb.append("Geofence request identifier : ").append(geofenceId).append("\n");
                            allGeofenceIds.remove(geofenceId);
                        }
                        sb.append("-------------").append("\n");
                        logger.debug(sb.toString());
                        saveLoadedGeofences(allGeofenceIds);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.log("Failed to remove geofences : " + e.getMessage(), Log.ERROR);
                    }
                });
    }

    /**
     * Stamping VERSION here marks the stored list as current, so the constructor stops clearing
     * it.
     */
    public final void saveLoadedGeofences(List<String> geofenceIds) {
        String joined = TextUtils.join(",", geofenceIds);
        preferences.edit()
                .putString("LOADED_GEOFENCES", joined)
                .putInt("VERSION", dataVersion)
                .apply();
    }
}
