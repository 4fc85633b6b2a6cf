/*
 * Holds one SDK configuration: identity fields, network flags and a ConfigMap of settings kept as
 * strings. The main constructor seeds every known ConfigKey with a default, and the typed getters
 * parse those strings back when read, so a key left out of the defaults has no seeded value for a
 * getter to parse. The copy constructor gives the new instance its own ConfigMap object, built
 * from the source's settings.
 */
package app.config2;

import app.telemetry.ConfigMap;
import app.telemetry.SdkUtils;

/**
 * Configuration settings for the SDK
 */
public class EventConfig {
    /**
     * Our site id
     */
    public String siteId   = null;
    /**
     * Boxed, so null can mean not yet decided, as distinct from true or false.
     */
    public Boolean usingIDs         = null;
    /**
     * ConnectivityReceiver overwrites this after each connectivity change; when it goes from false
     * to true there, buffered events are sent first.
     */
    public boolean networkAvailable = true;
    public boolean networkEnabled   = true;
    public String mobileUid;
    public String accountId;
    public String userAgent;

    /**
     * Map storing SDK settings
     */
    public ConfigMap settings = new ConfigMap();

    /**
     * Our EventConfig Ctor
     * @param siteId
     * @param mobileUid
     */
    public EventConfig(String siteId, String mobileUid) {
        this.siteId  = siteId;
        this.mobileUid = mobileUid;
        this.userAgent = SdkUtils.getUserAgent();
        
        //Pre-initializer our settings
        this.settings.values.put(ConfigKey.EXPLICIT_BUFFER_FLUSHING, "false");
        this.settings.values.put(ConfigKey.SHOULD_REGISTER_FOR_LOCATION_UPDATES, "false");
        this.settings.values.put(ConfigKey.CACHE_EVENTS, "true");
        this.settings.values.put(ConfigKey.REDUCE_BACKGROUND_NETWORKING, "true");
        this.settings.values.put(ConfigKey.COMPRESS_EVENTS, "true");
        this.settings.values.put(ConfigKey.GZIP_ENABLED, "true");
        this.settings.values.put(ConfigKey.FORCE_GET_REQUESTS, "false");
        // Numbers are stored as their String.valueOf text, for example 10 becomes "10", 10000L
        // becomes "10000" and 1.0F becomes "1.0", and the getters parse them back.
        this.settings.values.put(ConfigKey.NETWORK_SUBMIT_INTERVAL_SECONDS, String.valueOf(10));
        // 86400 seconds is 24 hours; the cache period on the next line, 3600 seconds, is one hour.
        this.settings.values.put(ConfigKey.EVENT_MAX_AGE_SECONDS, String.valueOf(86400));
        this.settings.values.put(ConfigKey.EVENT_CACHE_FOR_SECONDS, String.valueOf(3600));
        this.settings.values.put(ConfigKey.BUFFER_MAX_EVENTS, String.valueOf(1000));
        this.settings.values.put(ConfigKey.NETWORK_MAX_RETRIES, String.valueOf(3));
        this.settings.values.put(ConfigKey.NETWORK_EXECUTOR_THREAD_POOL_SIZE, String.valueOf(2));
        this.settings.values.put(ConfigKey.NETWORK_INITIAL_SOCKET_TIMEOUT, String.valueOf(5000));
        this.settings.values.put(ConfigKey.LOCATION_REFRESH_RATIO_METERS, String.valueOf(100));
        this.settings.values.put(ConfigKey.LOCATION_REFRESH_RATIO_SECONDS, String.valueOf(300));
        this.settings.values.put(ConfigKey.SHOULD_GENERATE_CON_EVENT, "false");
        this.settings.values.put(ConfigKey.CON_CALCULATION_TIMEOUT_MILLISECONDS, String.valueOf(10000L));
        this.settings.values.put(ConfigKey.CON_CALCULATION_MAX_KEYS, String.valueOf(100));
        this.settings.values.put(ConfigKey.LOG_LEVEL, String.valueOf(0));
        this.settings.values.put(ConfigKey.MAX_EVENT_SIZE, String.valueOf(16000L));
        this.settings.values.put(ConfigKey.NETWORK_TIMEOUT_BACKOFF_MULTIPLIER, String.valueOf(1.0F));
        this.settings.values.put(ConfigKey.BASE_API_URL, "");
        this.settings.values.put(ConfigKey.ERROR_REPORTING_API_URL, "");
    }

    /**
     * Returns -1 when the key has no value; a non-numeric string makes Float.valueOf throw
     * NumberFormatException.
     */
    public float getBackoffMultiplier(){
        ConfigKey key = ConfigKey.NETWORK_TIMEOUT_BACKOFF_MULTIPLIER;
        String value = settings.values.get(key);
        return value != null ? Float.valueOf(value) : -1;
    }

    /**
     * Copies every field from config; settings becomes a new ConfigMap constructed from
     * config.settings rather than the same reference.
     */
    public EventConfig(EventConfig config) {
        this.siteId    = config.siteId;
        this.mobileUid = config.mobileUid;
        this.accountId = config.accountId;
        this.userAgent = config.userAgent;
        this.usingIDs  = config.usingIDs;

        //Make sure we `deep-copy` the settings
        this.networkAvailable = config.networkAvailable;
        this.networkEnabled = config.networkEnabled;
        this.settings       = new ConfigMap(config.settings);
    }

    /**
     * Maximum number of events to buffer
     */
    public int getBufferMaxEvents(){
        // Yields the seeded "1000" parsed as 1000 unless the settings were changed; the parsing is
        // done by ConfigMap.getInt.
        return settings.getInt(ConfigKey.BUFFER_MAX_EVENTS);
    }

    /**
     * @return  the maximum size of a single event
     */
    public long getMaxEventSize() {
        return settings.getLong(ConfigKey.MAX_EVENT_SIZE);
    }

    public int getInitialSocketTimeout() {
        return settings.getInt(ConfigKey.NETWORK_INITIAL_SOCKET_TIMEOUT);
    }

    public int getMaxRetries() {
        return settings.getInt(ConfigKey.NETWORK_MAX_RETRIES);
    }

    /**
     * @return  the network submit interval in seconds
     */
    public int getSubmitIntervalSeconds() {
        return settings.getInt(ConfigKey.NETWORK_SUBMIT_INTERVAL_SECONDS);
    }
}
