/*
 * Lists the geofencing_areas columns, ending with monitored, which the version-18 migration step
 * adds and fills with 0 or 1.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class GeofencingAreaColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "trigger_conf_identifier",
            "campaign_identifier",
            "area_id",
            "latitude",
            "longitude",
            "radius",
            "monitored"
    };

}
