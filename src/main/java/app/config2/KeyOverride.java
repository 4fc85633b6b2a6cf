package app.config2;

public class KeyOverride {
    public String key = null;
    public String priority = null;

    public KeyOverride(final String key, final String priority) {
        this.key = key;
        this.priority = priority;
    }
}
