// Stand-in for Huawei's location kit geofences (not served here). Without HMS Core the service
// refuses every request.
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import java.util.List;

public class GeofenceService {
    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        return new Task<>(null, new Exception("HMS Core is not installed"));
    }

    public Task<Void> deleteGeofenceList(List<String> geofenceIds) {
        return new Task<>(null, new Exception("HMS Core is not installed"));
    }
}
