/*
 * Logs a failed Google Play geofence removal at INFO level, and the saved id list stays unchanged.
 */
package app.geofence;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class RemoveGeofencesFailureListener implements OnFailureListener {
    public RemoveGeofencesFailureListener(GeofenceManager geofenceManager) {
    }

    @Override
    public void onFailure(Exception e) {
        GeofenceManager.logger.log("Failed to remove geofences : " + e.getMessage(), Log.INFO);
    }
}
