/*
 * Contract that each recorded event meets: a timestamp, a name, a metadata object and a full JSON
 * form.
 */
package app.payloads;

import org.json.JSONObject;

/**
 * Interface representing a type of event that we listen to
 */
public interface EventData {
    long getTimestamp();
    JSONObject getMetadata();
    JSONObject getJson();
    String getName();
}
