/*
 * Runs after Google Play services confirms a removal. It drops the removed ids from the manager's
 * saved list and saves the list again, logging each removed id.
 */
package app.geofence;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public class RemoveGeofencesSuccessListener implements OnSuccessListener<Void> {
    public final GeofenceManager manager;
    public final List<String> ids;

    public RemoveGeofencesSuccessListener(GeofenceManager manager, List<String> ids) {
        this.manager = manager;
        this.ids = ids;
    }

    @Override
    public void onSuccess(Void v) {
        // The list is reloaded at callback time, so changes saved since the removal was requested
        // are kept.
        List<String> allGeofenceIds = this.manager.loadedGeofenceIds();
        StringBuilder sb = new StringBuilder();
        sb.append("The following geofences were removed with success : ").append("\n");
        sb.append("-------------").append("\n");
        for (String id : this.ids) {
            sb.append("Geofence request identifier : ").append(id).append("\n");
            // Only the first copy of each id is removed.
            allGeofenceIds.remove(id);
        }
        sb.append("-------------").append("\n");
        GeofenceManager.logger.debug(sb.toString());
        this.manager.saveLoadedGeofences(allGeofenceIds);
    }
}
