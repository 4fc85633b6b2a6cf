/*
 * Receives location updates and, when the SdkClient is ready and has a context, hands each
 * plausible location to a LocationTask on EventCollector's executor. The provider and status
 * callbacks do nothing.
 */
package app.events;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.aldabex.client.SdkClient;

public class LocationTracker implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        SdkClient client = SdkClient.instance;
        Context ctx = client.getContext();
        if(client.isReady() && ctx != null && location != null ){
            Float accuracy = location.getAccuracy();
            // Rejects a negative, NaN or infinite accuracy, infinite coordinates, a latitude
            // outside -90 to 90 and a longitude outside -180 to 180; for example, a latitude of
            // 91.0 is dropped.
            if (!(accuracy < 0) && !accuracy.isNaN() && !accuracy.isInfinite()
                    && !Double.isInfinite(location.getLatitude())
                    && !Double.isInfinite(location.getLongitude())
                    && !(location.getLatitude() < -90) && !(location.getLatitude() > 90)
                    && !(location.getLongitude() < -180) && !(location.getLongitude() > 180)) {
                try {
                    // Any throwable from scheduling is swallowed, and that location is not
                    // recorded.
                    EventCollector.executor.execute(
                            new LocationTask(ctx, location)
                    );
                } catch (Throwable t) { }
            } else return;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
