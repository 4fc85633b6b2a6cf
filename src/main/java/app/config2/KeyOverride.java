/*
 * Pairs a key name with its override value, both strings; FeatureFilter sorts keys by whether
 * SdkUtils.isHighPriority accepts the value.
 */
package app.config2;

public class KeyOverride {
    public String key = null;
    public String value = null;

    public KeyOverride(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
