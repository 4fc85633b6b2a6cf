/*
 * String-valued settings keyed by ConfigKey, with typed readers that parse on every call.
 */
package app.telemetry;

import app.config2.ConfigKey;

import java.util.EnumMap;
import java.util.Map;

/**
 * The SDK settings of an EventConfig: the built-in values, which the remote configuration's
 * overrides replace in the copy that SdkUtils.applyConfigOverrides makes.
 */
public class ConfigMap {

    public final Map<ConfigKey, String> values = new EnumMap<>(ConfigKey.class);

    public ConfigMap() {
    }

    public ConfigMap(ConfigMap other) {
        values.putAll(other.values);
    }

    /**
     * A missing or non-numeric setting gives -1, which the client's validation rejects.
     */
    public int getInt(ConfigKey key) {
        return (int) getLong(key);
    }

    public long getLong(ConfigKey key) {
        try {
            // A missing key gives null, and the NullPointerException is caught like a parse
            // failure, so both return -1. Example: " 30 " parses to 30 because of trim.
            return Long.parseLong(values.get(key).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean getBoolean(ConfigKey key) {
        // parseBoolean is true only for "true" in any case. Null or any other text gives false.
        return Boolean.parseBoolean(values.get(key));
    }
}
