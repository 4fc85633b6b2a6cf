/*
 * Describes one circular area and turns it into a geofence for either Google Play services or
 * Huawei HMS location. Both builders use the area id as the geofence id and choose the enter or
 * exit trigger from the conversion string, "EnterArea" or "ExitArea" in any case. Each logs at
 * level 4 and returns null when the area id is null, monitoring is off, or the conversion is
 * anything else.
 */
package app.geofence.triggers;

import com.huawei.hms.location.Geofence;

import app.analytics.util.Logger;

public class GeofenceFactory {
    public static final Logger logger = new Logger(GeofenceFactory.class);

    public String areaId;
    public boolean monitoring;
    public double centerLat;
    public double centerLng;
    public int radius;

    public String getAreaId() {
        return areaId;
    }

    /**
     * The Google Play services geofence of this area, under the same rules as createGeofence.
     */
    public com.google.android.gms.location.Geofence createGMSGeofence(String conversion) {
        int transition;
        // Both refusal reasons share one message here, while createGeofence logs them separately.
        if (areaId == null || !monitoring) {
            logger.log("Unable to create GMS geofence with areaId " + areaId, 4);
            return null;
        } else if ("EnterArea".equalsIgnoreCase(conversion)) {
            transition = com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
        } else if ("ExitArea".equalsIgnoreCase(conversion)) {
            transition = com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
        } else {
            logger.log("Unable to create GMS geofence with areaId " + areaId + " : conversion is \"" + conversion + "\"", 4);
            return null;
        }
        // NEVER_EXPIRE keeps this geofence from timing out.
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(areaId)
                .setTransitionTypes(transition)
                .setCircularRegion(centerLat, centerLng, radius)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .build();
    }

    public Geofence createGeofence(String conversion) {
        if (areaId == null) {
            logger.log("Unable to create HMS geofence" +
                    " : areaId is null", 4);
            return null;
        }

        if (!monitoring) {
            logger.log("Unable to create HMS geofence" +
                    " with areaId " + areaId +
                    " : monitoring flag is false", 4);
            return null;
        }

        // For example, "exitarea" gives EXIT_GEOFENCE_CONVERSION, while null or "" falls through
        // to the error branch.
        int conv;
        if ("EnterArea".equalsIgnoreCase(conversion)) {
            conv = Geofence.ENTER_GEOFENCE_CONVERSION;
        } else if ("ExitArea".equalsIgnoreCase(conversion)) {
            conv = Geofence.EXIT_GEOFENCE_CONVERSION;
        } else {
            logger.log("Unable to create HMS geofence" +
                    " with areaId " + areaId +
                    " : conversion is \"" + conversion + "\"", 4);
            return null;
        }

        // Takes the same inputs as the Play services version: area id, one conversion, center and
        // radius.
        return new Geofence.Builder()
                .setUniqueId(areaId)
                .setConversions(conv)
                .setRoundArea(centerLat, centerLng, radius)
                .setValidContinueTime(-1)
                .build();
    }
}
