/*
 * Adds one more JSON object, the extended data, to the EventData contract.
 */
package app.payloads;

import org.json.JSONObject;

public interface ExtendedEventData extends EventData {
    public JSONObject getExtendedData();
}
