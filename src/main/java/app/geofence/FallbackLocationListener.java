/*
 * Wraps another location callback and replaces a null location with the helper's cached
 * lastLocation before forwarding it.
 */
package app.geofence;

import android.location.Location;

public class FallbackLocationListener implements LocationHelper.LocationCallback {

    public final LocationHelper helper;
    public final LocationHelper.LocationCallback delegate;

    public FallbackLocationListener(LocationHelper helper, LocationHelper.LocationCallback delegate) {
        super();
        this.helper = helper;
        this.delegate = delegate;
    }

    @Override
    public void onLocation(Location location) {
        if (location == null) {
            // lastLocation can itself be null when no fix was ever cached, so the delegate must
            // still accept null.
            location = helper.lastLocation;
        }
        delegate.onLocation(location);
    }
}
