/*
 * Success callback for geofence registration. It logs the request identifier of each geofence in
 * the request and appends those identifiers to the owner's list of loaded identifiers. It then
 * saves the extended list back through the owner.
 */
package app.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class GeofenceSuccessListener implements OnSuccessListener<Void> {

    public final GeofenceManager owner;
    public final GeofencingRequest geofences;

    public GeofenceSuccessListener(GeofenceManager owner, GeofencingRequest geofences) {
        super();
        this.owner = owner;
        this.geofences = geofences;
    }

    @Override
    public void onSuccess(Void aVoid) {
        StringBuilder builder = new StringBuilder();
        builder.append("The following geofences were added with success : ");
        builder.append("\n");
        builder.append("-------------");
        builder.append("\n");

        // This list must be mutable, since the loop below adds each requested identifier to it in
        // place.
        List<String> ids = owner.loadedGeofenceIds();
        ArrayList<Geofence> requested = new ArrayList<>();
        requested.addAll(geofences.getGeofences());
        for (Geofence geofence : requested) {
            String id = geofence.getRequestId();
            builder.append("Geofence request identifier : ");
            builder.append(id);
            builder.append("\n");
            ids.add(id);
        }
        builder.append("-------------");
        builder.append("\n");
        GeofenceManager.logger.debug(builder.toString());

        // The list is saved only after the loop, so the stored list holds every identifier from
        // this request.
        owner.saveLoadedGeofences(ids);
    }
}
