/*
 * Parses one feature object from the remote configuration into its type, priority and key
 * overrides. It reports the feature as enabled when SdkUtils.isHighPriority accepts the priority.
 */
package app.config2;

import app.telemetry.SdkUtils;
import org.json.JSONObject;

public class FeatureConfig {
    public String featureType = null;
    public String priority = null;
    public KeyOverride[] keysOverride = null;

    public FeatureConfig(JSONObject featureObject){
        try{
            // The result is discarded; the call only requires featureName to exist, since
            // getString throws when it is missing and every field then stays null.
            featureObject.getString("featureName");
            this.featureType = featureObject.getString("featureType");
            this.priority = featureObject.getString("priority");

            // Fields are assigned in order, so a failure here keeps featureType and priority but
            // leaves keysOverride null.
            JSONObject keysOverride = featureObject.getJSONObject("keysOverride");
            this.keysOverride = SdkUtils.toKeyOverrides(keysOverride);

        }catch (Throwable t){
            //NOOP
        }
    }

    public boolean isEnabled(){
        return SdkUtils.isHighPriority(this.priority);
    }

    public boolean isDisabled(){
        return !isEnabled();
    }
}
