/*
 * Splits the key overrides of a feature whose type is "event", in any letter case, into allowed
 * and blocked key names; a null feature or any other type gives two empty lists.
 */
package app.config2;

import java.util.ArrayList;

import app.telemetry.SdkUtils;

/**
 * Class representing a feature filter
 */
public class FeatureFilter {

    //allowed keys
    public ArrayList<String> allowedKeys = new ArrayList<>();

    //blocked keys
    public ArrayList<String> blockedKeys = new ArrayList<>();

    public FeatureFilter(FeatureConfig feature){
        if(feature == null) return;

        if(feature.featureType.equalsIgnoreCase("event")){
            KeyOverride[] keys = feature.keysOverride;
            if(keys != null) for(KeyOverride key : keys){
                // A value that SdkUtils.isHighPriority accepts blocks the key and any other value
                // allows it, so each override lands in exactly one list.
                if(SdkUtils.isHighPriority(key.value)) blockedKeys.add(key.key);
                else allowedKeys.add(key.key);
            }
        }
    }
}
