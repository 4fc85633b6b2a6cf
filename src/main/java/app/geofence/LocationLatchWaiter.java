/*
 * Hands a location result to a waiting thread through slot 0 of a shared array and a latch, and
 * stores null unchanged.
 */
package app.geofence;

import android.location.Location;

import java.util.concurrent.CountDownLatch;

public class LocationLatchWaiter implements LocationHelper.LocationCallback {

    public final Location[] locations;
    public final CountDownLatch latch;

    public LocationLatchWaiter(LocationHelper helper, Location[] locations, CountDownLatch latch) {
        super();
        this.locations = locations;
        this.latch = latch;
    }

    @Override
    public void onLocation(Location location) {
        // The array is written before the latch is counted down, so the thread woken by await
        // reads the new value.
        locations[0] = location;
        latch.countDown();
    }
}
