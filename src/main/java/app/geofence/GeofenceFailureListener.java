/*
 * Failure callback for geofence registration: it logs the exception's message behind a fixed
 * prefix through GeofenceManager's shared logger at level 4.
 */
package app.geofence;

import app.util.text.StringUtils;

import com.google.android.gms.tasks.OnFailureListener;

public class GeofenceFailureListener implements OnFailureListener {

    public GeofenceFailureListener(GeofenceManager owner) {
        super();
    }

    @Override
    public void onFailure(Exception e) {
        String friendlyMessage = StringUtils.startBuilder("Failed to register geofences : ").append(e.getMessage()).toString();
        GeofenceManager.logger.log(friendlyMessage, 4);
    }
}
