// Stand-in for Huawei's location kit (not served here). Without HMS Core no intent carries
// geofence data, so every intent reads as a failure with no geofences.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class GeofenceData {
    private GeofenceData() {
    }

    public static GeofenceData getDataFromIntent(Intent intent) {
        return new GeofenceData();
    }

    public boolean isFailure() {
        return true;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getConversion() {
        return 0;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return Collections.emptyList();
    }
}
