// Stand-in for Huawei's location kit (not served here): the geofences of one request.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {
    private GeofenceRequest() {
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitConversions(int conversions) {
            return this;
        }

        public Builder createGeofenceList(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        /**
         * The collected geofences are dropped here. The real builder puts them in the request.
         */
        public GeofenceRequest build() {
            return new GeofenceRequest();
        }
    }
}
