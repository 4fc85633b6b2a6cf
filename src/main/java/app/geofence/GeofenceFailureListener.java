package app.geofence;

import app.util.text.StringUtils;

import b.g.a.b.n.e_2;

public class GeofenceFailureListener implements e_2 {

    public GeofenceFailureListener(GeofenceManager owner) {
        super();
    }

    @Override
    public void a(Exception e) {
        // A failure is only logged at level 4 with the exception message, and nothing is retried.
        String friendlyMessage = StringUtils.startBuilder("Failed to register geofences : ").append(e.getMessage()).toString();
        GeofenceManager.logger.log(friendlyMessage, 4);
    }
}
