package app.telemetry;

import app.config2.ConfigKey;

import java.util.EnumMap;
import java.util.Map;

/**
 * The SDK settings of an EventConfig: the built-in values, and the overrides that the remote
 * configuration sets. Every getter prefers an override to the value.
 */
public class ConfigMap {

    public final Map<ConfigKey, String> values = new EnumMap<>(ConfigKey.class);
    public final Map<ConfigKey, String> overrides = new EnumMap<>(ConfigKey.class);

    public ConfigMap() {
    }

    public ConfigMap(ConfigMap other) {
        values.putAll(other.values);
        overrides.putAll(other.overrides);
    }

    public String get(ConfigKey key) {
        String override = overrides.get(key);
        return override != null ? override : values.get(key);
    }

    /**
     * A missing or non-numeric setting gives -1, which the client's validation rejects.
     */
    public int getInt(ConfigKey key) {
        return (int) getLong(key);
    }

    public long getLong(ConfigKey key) {
        try {
            return Long.parseLong(get(key).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean getBoolean(ConfigKey key) {
        return Boolean.parseBoolean(get(key));
    }
}
