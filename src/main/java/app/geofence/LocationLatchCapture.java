/*
 * Callback that stores the received location, which may be null, in slot 0 of a shared array and
 * then releases a latch.
 */
package app.geofence;

import android.location.Location;

import java.util.concurrent.CountDownLatch;

public class LocationLatchCapture implements LocationHelper.LocationCallback {

    public final Location[] locations;
    public final CountDownLatch latch;

    public LocationLatchCapture(LocationHelper helper, Location[] locations, CountDownLatch latch) {
        super();
        this.locations = locations;
        this.latch = latch;
    }

    @Override
    public void onLocation(Location location) {
        // The array write comes before countDown, so a thread released from await sees the stored
        // value.
        locations[0] = location;
        latch.countDown();
    }
}
