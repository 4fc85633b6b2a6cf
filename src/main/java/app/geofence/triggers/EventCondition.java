/*
 * Describes one condition that a logged event must meet, and tests LogEntry records against it.
 * fromJson builds a condition from its name, log type and optional detail criteria. matches checks
 * the entry's name and type, then its details against a key, a list of values or a whole details
 * string. When a campaign is attached, it finally checks whether the location lies in the
 * campaign's required area. Area enter and exit events skip all of these checks and compare only
 * the details string.
 */
package app.geofence.triggers;

import android.location.Location;
import android.text.TextUtils;

import app.analytics.log.LogEntry;
import app.campaigns.content.Campaign;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCondition {
    public long id;
    public LogEntry.LogType type;
    public String name;
    public String detailKey;
    public String detailString;
    public JSONArray detailValues;
    public boolean triggered;
    public boolean negated;
    public Campaign campaign;

    public static EventCondition fromJson(JSONObject json) throws JSONException {
        EventCondition cond = new EventCondition();
        // A missing type or name throws JSONException. Missing detail strings become "", and a
        // missing or non-array detail_values becomes null. id, the flags and campaign are left for
        // the caller.
        cond.type = LogEntry.LogType.fromOrdinal(json.getInt("type"));
        cond.name = json.getString("name");
        cond.detailString = json.optString("detail_string");
        cond.detailKey = json.optString("detail_key");
        cond.detailValues = json.optJSONArray("detail_values");
        return cond;
    }

    public final boolean hasDetailKey() {
        return !TextUtils.isEmpty(detailKey);
    }

    public final boolean hasDetailValues() {
        // True even for an empty array, which can then match no value.
        return detailValues != null;
    }

    public boolean matches(LogEntry entry, Location gpsLocation) {
        // Enter and exit area conditions compare the whole details text with detailString,
        // ignoring case. They return without the name, type or area checks.
        if ((name.equalsIgnoreCase("EnterArea") && "FALogNameUserEnteredArea".equals(entry.name))
                || (name.equalsIgnoreCase("ExitArea") && "FALogNameUserExitedArea".equals(entry.name))) {
            return entry.details.toString().equalsIgnoreCase(detailString);
        }

        if (!name.equals(entry.name) || type != entry.logType) {
            return false;
        }

        // without any detail criteria only the area is checked
        if (!TextUtils.isEmpty(detailString) || hasDetailKey() || hasDetailValues()) {
            boolean valuesCondition = false, matchesKey = false;

            // Key only: passes when the entry's payload contains detailKey, whatever its value.
            if (hasDetailKey() && !hasDetailValues()) {
                // detail key match
                Iterator<String> keys = entry.details.payload.keys();
                while (!matchesKey && keys.hasNext()) {
                    String next = keys.next();
                    if (next.equals(detailKey)) {
                        matchesKey = true;
                    }
                }
            }

            if (!matchesKey && !hasDetailKey() && hasDetailValues()) {
                // check detail values
                for (int i = 0; !valuesCondition && i < detailValues.length(); i++) {
                    valuesCondition = entry.details.toString().equals(detailValues.optString(i));
                }
            }

            // Key and values: passes when the payload value under detailKey equals one of the
            // values. For example, key "screen" with values ["home","cart"] passes for payload
            // {"screen":"cart"}.
            if (!matchesKey && hasDetailKey() && hasDetailValues()) {
                JSONObject details = entry.details.payload;
                Iterator<String> keys = details.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    if (detailKey.equals(next)) {
                        String value = details.optString(next);
                        for (int i = 0; !valuesCondition && i < detailValues.length(); i++) {
                            valuesCondition = value.equals(detailValues.optString(i));
                        }
                    }
                }
            }

            boolean keyCondition = matchesKey;

            if (!valuesCondition && !keyCondition) {
                // If neither test passed, a non-empty detailString equal to the details text still
                // lets the entry through. When only detailString is set, this is the sole test.
                if (TextUtils.isEmpty(detailString) || !entry.details.toString().equals(detailString)) {
                    return false;
                }
            }
        }

        boolean correctArea = true;

        // check geofence
        if (campaign != null) {
            TriggerRule triggerConfig = campaign.triggerConfig;
            EventCondition areaCondition = null;
            if (triggerConfig != null) {
                for (EventGroup g : triggerConfig.groups) {
                    if (areaCondition == null) {
                        areaCondition =  g.findAreaCondition();
                    }
                }
            }

            if (areaCondition != null) {
                List<String> ids = campaign.getMatchingAreaIds(gpsLocation);
                correctArea = ids.contains(areaCondition.detailString);
            }
        }


        return correctArea;
    }
}
