/*
 * Forwards a location to a delegate callback and falls back to the helper's cached lastLocation
 * when the received location is null.
 */
package app.geofence;

import android.location.Location;

public class LocationForwarder implements LocationHelper.LocationCallback {

    public final LocationHelper helper;
    public final LocationHelper.LocationCallback delegate;

    public LocationForwarder(LocationHelper helper, LocationHelper.LocationCallback delegate) {
        super();
        this.helper = helper;
        this.delegate = delegate;
    }

    @Override
    public void onLocation(Location location) {
        if (location == null) {
            // The cached value can also be null when nothing has been cached, so the delegate
            // still sees null then.
            location = helper.lastLocation;
        }
        delegate.onLocation(location);
    }
}
