/*
 * Reads a push payload whose data sits under "aps" and its nested "other"."FA" object and turns it
 * into a PushMessage. parse decides whether a string is accepted, and the constructor copies
 * titles, custom key/value pairs, URL, badge and campaign-pull flag. The "fa_silence" custom
 * parameter makes the push silent and then lets the FA title and body replace the visible ones.
 * toNotification copies everything across and falls back to the "fa_attachment" parameter when no
 * attachment was given.
 */
package campaign.push;

import android.text.TextUtils;

import app.analytics2.SdkState;
import push.message.PushMessage;
import push.message.PushMessageObserver;
import app.net.InboxMessageJson;
import app.analytics.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData implements PushMessageObserver {
    public static final Logger LOG = new Logger(PushMessageObserver.class);

    /**
     * Stays 0 unless the payload carries "badge_delta".
     */
    public int badge = 0;
    public boolean shouldForceDisplayWhenForeground;
    /**
     * Replaced by a freshly parsed map whenever the FA object has a "c" array.
     */
    public Map<String, String> customParams = new HashMap<>();

    /**
     * Starts as "" but becomes null when an "aps" object exists without a title.
     */
    public String title = "";
    public String attachment;
    public String message;
    public String sound;
    public String openingUrl;
    public String identifier;
    public String displayTitle;
    public String displayBody;
    public String category;
    public boolean pullCampaigns;

    public JSONObject payload;

    /**
     * Without "aps" every field except payload and category keeps its default, and
     * shouldForceDisplayWhenForeground stays false.
     */
    public PushData(JSONObject json) {
        this.payload = json;
        this.category = "";
        JSONObject aps = json.optJSONObject("aps");
        if (aps != null) {
            this.title = aps.optString("title", null);
            this.message = aps.optString("alert", null);
            this.sound = aps.optString("sound", null);
            this.category = aps.optString("category", null);
            if (aps.optJSONObject("other") != null) {
                JSONObject fa = aps.optJSONObject("other").optJSONObject("FA");
                if (fa != null) {
                    this.attachment = fa.optString("attachment", null);

                    // Each array element is an object with "k" and "v"; elements missing either
                    // value are skipped, and a repeated key keeps the last value.
                    JSONArray data = fa.optJSONArray("c");
                    if (data != null) {
                        HashMap<String, String> customParams = new HashMap<>();
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject tmp = data.optJSONObject(i);
                            if (tmp != null) {
                                if (InboxMessageJson.hasNonEmptyValue(tmp, "k") && InboxMessageJson.hasNonEmptyValue(tmp, "v")) {
                                    customParams.put(tmp.optString("k"), tmp.optString("v"));
                                }
                            }
                        }
                        this.customParams = customParams;
                    }

                    this.openingUrl = fa.optString("dlu", null);
                    this.identifier = fa.optString("i");
                    // isSilent reads the customParams filled just above, so these lines must stay
                    // after it. For a silent push, an FA "title" or "body" wins when present;
                    // otherwise the aps values are used, as for any non-silent push.
                    this.displayTitle = isSilent() ? (fa.has("title") ? fa.optString("title") : this.title) : this.title;
                    this.displayBody = isSilent() ? (fa.has("body") ? fa.optString("body") : this.message) : this.message;
                    // Only the value 1 enables pulling; 0, 2 or a missing key leave it off.
                    int pullValue = fa.optInt("pull_campaigns", 0);
                    this.pullCampaigns = pullValue == 1;
                    if (fa.has("badge_delta")) {
                        this.badge = fa.optInt("badge_delta");
                    }
                }
            }

            // Set whenever "aps" exists, whether or not an FA object was found.
            this.shouldForceDisplayWhenForeground = true;
        }

    }

    /**
     * Returns null for a null string, for text that is not valid JSON (logged at level 4), or when
     * "aps", "aps.other" or "aps.other.FA" is missing or not an object.
     */
    public static PushData parse(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject payload = new JSONObject(jsonString);
                boolean canBeProcessed = false;
                JSONObject aps = payload.optJSONObject("aps");
                if (aps != null) {
                    JSONObject other = aps.optJSONObject("other");
                    if (other != null && other.optJSONObject("FA") != null && other.optJSONObject("FA").optString("i") != null) {
                        canBeProcessed = true;
                    }
                }

                if (canBeProcessed) {
                    return new PushData(payload);
                }
            } catch (JSONException e) {
                LOG.log("Problem found syntactically with the following payload : " + jsonString, 4);
            }
        }

        return null;
    }

    /**
     * Extras are emptied first so the message carries only this push's custom parameters.
     */
    public PushMessage toNotification() {
        PushMessage notification = new PushMessage();
        notification.sentDate = new Date(System.currentTimeMillis());
        notification.messageId = this.identifier;
        // The notification id comes from hashCode, which for test pushes changes on every call.
        notification.notificationId = this.hashCode();
        notification.type = "native";
        notification.layout = "notif";
        notification.title = this.displayTitle;
        notification.body = this.displayBody;
        notification.payload = this.payload;
        notification.openingUrl = this.openingUrl;
        notification.category = this.category;

        Map<String, String> customParams = this.customParams;
        if (customParams == null) {
            customParams = new HashMap<>();
        }

        if (!notification.extras.isEmpty()) {
            notification.extras.clear();
        }

        notification.extras.putAll(customParams);
        // The silence flag is kept out of the extras, yet isSilent still reads it from
        // customParams on the next line.
        notification.extras.remove("fa_silence");
        notification.isSilent = isSilent();
        notification.isPush = true;
        notification.contentUrl = getAttachment();
        return notification;
    }

    /**
     * A null or blank attachment is replaced by the "fa_attachment" custom parameter and stored
     * back in the field, so later calls reuse it; the result can still be null.
     */
    public String getAttachment() {
        if (this.attachment == null || this.attachment.trim().length() == 0) {
            Map<String, String> customParams = this.customParams;
            if (customParams == null) {
                customParams = new HashMap<>();
            }

            this.attachment = customParams.get("fa_attachment");
        }

        return this.attachment;
    }

    @Override
    public int hashCode() {
        // test pushes get a fresh hash each time
        String tmpIdentifier = this.identifier;
        // The comparison ignores case, so for package name "p" both "TEST_p" and "test_p" count as
        // a test push.
        if (this.identifier.equalsIgnoreCase("TEST_" + SdkState.getPackageName())) {
            tmpIdentifier = String.valueOf(System.currentTimeMillis());
        }

        return tmpIdentifier.hashCode();
    }

    /**
     * True only when "fa_silence" holds a value that Boolean.parseBoolean reads as true, such as
     * "TRUE"; a missing or empty value gives false.
     */
    public boolean isSilent() {
        Map<String, String> customParams = this.customParams;
        if (customParams == null) {
            return false;
        } else {
            String silent = customParams.get("fa_silence");
            return !TextUtils.isEmpty(silent) ? Boolean.parseBoolean(silent.toLowerCase()) : false;
        }
    }

    @Override
    public String toString() {
        return "PushData{identifier='" + this.identifier + '\'' + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", sound='" + this.sound + '\'' + ", badge=" + this.badge + ", shouldForceDisplayWhenForeground=" + this.shouldForceDisplayWhenForeground + ", customParams=" + this.customParams + ", openingUrl='" + this.openingUrl + '\'' + '}';
    }
}
