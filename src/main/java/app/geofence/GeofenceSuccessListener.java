package app.geofence;

import b.g.a.b.n.f_2;

import java.util.ArrayList;
import java.util.List;

public class GeofenceSuccessListener implements f_2<Void> {

    public final GeofenceManager owner;
    public final b.g.a.b.i.e_2 geofences;

    public GeofenceSuccessListener(GeofenceManager owner, b.g.a.b.i.e_2 geofences) {
        super();
        this.owner = owner;
        this.geofences = geofences;
    }

    @Override
    public void b(Void aVoid) {
        StringBuilder builder = new StringBuilder();
        builder.append("The following geofences were added with success : ");
        builder.append("\n");
        builder.append("-------------");
        builder.append("\n");

        // Requested ids are appended to the ids already loaded and saved back as one list. The
        // list does not drop duplicates, so re-adding an id stores it twice.
        List<String> ids = owner.loadedGeofenceIds();
        ArrayList<b.g.a.b.i.b_2> requested = new ArrayList<>();
        requested.addAll(geofences.m);
        for (b.g.a.b.i.b_2 geofence : requested) {
            String id = geofence.d();
            builder.append("Geofence request identifier : ");
            builder.append(id);
            builder.append("\n");
            ids.add(id);
        }
        builder.append("-------------");
        builder.append("\n");
        GeofenceManager.logger.debug(builder.toString());

        owner.saveLoadedGeofences(ids);
    }
}
