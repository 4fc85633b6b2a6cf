/*
 * Keeps a process-wide map from IdType to account id string and turns it into JSON on demand.
 * getAllIds walks the map while holding the class lock and emits one single-key JSON object per
 * entry, keyed by the IdType name passed through SdkUtils.toLowerCaseRoot.
 */
package app.config2;

import java.util.HashMap;
import java.util.Map;

import app.aldabex.client.SdkClient;
import app.telemetry.SdkUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that represents our Account ids, used as a manager
 */
@SuppressWarnings("WeakerAccess")
public class AccountIds {


    /**
     * Represents our current dictionary of account ids
     */
    public static final HashMap<IdType, String> accountIds = new HashMap<>();

    /**
     * @return  a JSONArray of all of the current ids
     */
    public static synchronized JSONArray getAllIds(){
        final JSONArray jsonArray = new JSONArray();
        try{
            // A failure on one entry is swallowed by the inner catch, so that entry is skipped and
            // the rest are still added; an empty map yields an empty array.
            for(Map.Entry<IdType, String> e : accountIds.entrySet()){
                JSONObject childObj = new JSONObject();
                try{
                    IdType key = e.getKey();
                    String value = e.getValue();
                    childObj.put(SdkUtils.toLowerCaseRoot(key.toString()), value);
                    jsonArray.put(childObj);
                }catch (Exception ex){
                    //NOOP
                }
            }
        }catch (Exception ex){
            // Only errors outside a single entry reach this catch, and the array built up to that
            // point is still returned.
            SdkClient.instance.reportError("AccountIDs::getAllIDs() -> got exception: " + ex.getMessage(), null);
        }
        return jsonArray;
    }


}
