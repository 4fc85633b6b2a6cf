/*
 * Immutable pairing of a Long key with a String value; both fields are final and are set only by
 * the constructor.
 */
package app.config2;

public class KeyValuePair {

    public final String value;
    public final Long key;

    public KeyValuePair(Long key, String value) {
        this.key = key;
        this.value = value;
    }
}
