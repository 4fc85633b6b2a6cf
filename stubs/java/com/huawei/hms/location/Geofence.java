// Stand-in for Huawei's location kit (not served here): a round area with an id and the
// conversions (enter, exit) it reports.
package com.huawei.hms.location;

public class Geofence {
    public static final int ENTER_GEOFENCE_CONVERSION = 1;
    public static final int EXIT_GEOFENCE_CONVERSION = 2;

    private final String uniqueId;

    private Geofence(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static class Builder {
        private String uniqueId;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /**
         * Conversions, the round area and the valid time are ignored here. The real builder keeps
         * them in the geofence it builds.
         */
        public Builder setConversions(int conversions) {
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setValidContinueTime(long duration) {
            return this;
        }

        public Geofence build() {
            return new Geofence(uniqueId);
        }
    }
}
