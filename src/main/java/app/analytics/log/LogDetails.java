/*
 * Wraps a JSON object of log details so it can be parcelled, printed and sized. A payload whose
 * only key is the empty string holds a single bare value, and toString then returns that value
 * instead of JSON. estimateSize walks objects and arrays recursively, adding key lengths and the
 * byte length of each leaf's string form. Parcelling writes the payload as one JSON string, and
 * reading it back falls back to an empty object if parsing fails.
 */
package app.analytics.log;

import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.util.Logger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogDetails implements Parcelable {

    public final JSONObject payload;

    public static final Logger logger = new Logger(LogDetails.class);

    public LogDetails(final JSONObject payload) {
        this.payload = payload;
    }

    /**
     * True only for a payload with exactly one key, and that key empty, which is the form
     * LogEntry.createWithUser builds.
     */
    public boolean hasOnlyDefaultKey() {
        if (payload.length() != 1) {
            return false;
        }
        final String key = payload.keys().next();
        return key.isEmpty();
    }

    /**
     * Key lengths count chars, while leaves count bytes of String.valueOf in the default charset,
     * and null gives 0. Example: {"ab": [1, "xyz"]} gives 2 for the key, 1 for "1" and 3 for
     * "xyz", so 6.
     */
    public final int estimateSize(final Object obj) {
        int size = 0;

        if (obj != null) {
            if (obj instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject) obj;
                for (final Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    final String key = it.next();
                    try {
                        size += key.length() + estimateSize(jsonObject.get(key));
                    } catch (final JSONException e) {
                        // an unreadable value adds nothing
                    }
                }
            } else if (obj instanceof JSONArray) {
                final JSONArray jsonArray = (JSONArray) obj;
                for (int i = 0, count = jsonArray.length(); i < count; i++) {
                    try {
                        size += estimateSize(jsonArray.get(i));
                    } catch (final JSONException e) {
                        // an unreadable value adds nothing
                    }
                }
            } else {
                size = String.valueOf(obj).getBytes().length;
            }
        }
        return size;
    }

    @Override
    public String toString() {
        if (this.hasOnlyDefaultKey()) {
            return payload.optString("");
        }
        return payload.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(payload.toString());
    }

    /**
     * Counterpart of writeToParcel; malformed JSON yields an empty payload instead of an
     * exception.
     */
    public LogDetails(final Parcel in) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(in.readString());
        } catch (final JSONException e) {
            jsonObject = new JSONObject();
        }
        payload = jsonObject;
    }

    public static final Creator CREATOR = new Creator() {
        public LogDetails createFromParcel(final Parcel source) {
            return new LogDetails(source);
        }

        public LogDetails[] newArray(final int size) {
            return new LogDetails[size];
        }
    };
}
