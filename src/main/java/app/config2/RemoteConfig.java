/*
 * Wraps a JSON array of feature objects parsed from a remote settings string and derives an
 * overall status from the feature named globalConfiguration. The no-argument constructor leaves
 * status UNKNOWN, while the parsing constructor always ends with ENABLED, DISABLED or FAILURE.
 */
package app.config2;

import app.telemetry.SdkUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing a remote settings configuration for our SDK
 */
public class RemoteConfig {

    public EventConfig defaultConfig = null;

    public EventConfig activeConfig = null;

    //status, upon consturtion
    public Status status = Status.UNKNOWN;

    //JSON array of features
    public JSONArray features = null;

    public boolean loaded = false;

    //Ctor to hold our configuration
    public RemoteConfig(){

    }

    public RemoteConfig(String value){
        try{
            this.features = new JSONArray(value);
            FeatureConfig globalConfig = getFeature("globalConfiguration");
            // globalConfiguration present with a priority that isHighPriority accepts gives
            // ENABLED; present with any other priority gives DISABLED; absent gives FAILURE.
            if(globalConfig != null) this.status = globalConfig.isEnabled() ? Status.ENABLED : Status.DISABLED;
            else this.status = Status.FAILURE;
        }catch (Throwable t){
            // Input that does not parse as a JSON array, or any other error during lookup, ends
            // here.
            this.status = Status.FAILURE;
        }
    }

    public FeatureConfig getFeature(String name){
        if(features == null) return null;

        JSONObject featureObject = SdkUtils.findFeature(features, name);
        if(featureObject == null) return null;

        // A new FeatureConfig is parsed on every call; nothing is cached between lookups.
        return new FeatureConfig(featureObject);
    }

    public enum Status {
        ENABLED,
        DISABLED,
        FAILURE,    //this is basically an ERROR
        UNKNOWN
    }

}
