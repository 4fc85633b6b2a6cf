// Stand-in for Huawei's location kit (not served here). Without HMS Core no location is known, so
// the request fails. The app reaches HMS only when Google Play services are missing, and here it
// never gets a client (there is no LocationServices), so Google is picked.
package com.huawei.hms.location;

import android.location.Location;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    public Task<Location> getLastLocation() {
        return new Task<>(null, new Exception("HMS Core is not installed"));
    }
}
