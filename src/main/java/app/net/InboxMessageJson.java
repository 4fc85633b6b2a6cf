package app.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.message.PushMessage;
import app.analytics.util.Logger;
import app.analytics.FollowAnalytics.AnalyticsSettings;

/**
 * This class allows conversions between JSON objects and Inbox Messages.
 */
public class InboxMessageJson {

    public static final Logger LOG = new Logger(InboxMessageJson.class);

    /**
     * Converts a JSON representation of an inbox message into a {@link PushMessage} instance.
     * Returns null if the conversion fails.
     */
    public static PushMessage parseInboxMessage(JSONObject jsonMessage) {
        // Created before the try so that its id, once read, can appear in the failure log.
        PushMessage message = new PushMessage();

        // optString without a fallback yields "" for a missing key, while those with a null
        // fallback yield null. "is_dismissed" defaults to true when absent; the other flags
        // default to false and the int to 0. A missing or malformed "inbox_rawdata" makes the
        // JSONObject constructor throw, so the whole message is rejected and null is returned.
        try {

            // Getting the identifier field
            message.messageId = jsonMessage.optString("inbox_id");

            // Getting the notification ID field
            message.notificationId = jsonMessage.optInt("inbox_notification_id");

            // Getting the isNotificationDismissed field
            message.isNotificationDismissed = jsonMessage.optBoolean("is_dismissed", true);

            // Getting the type field
            message.type = jsonMessage.optString("inbox_type");

            // Getting the title field
            message.title = jsonMessage.optString("inbox_title", null);

            // Getting the body field
            message.body = jsonMessage.optString("inbox_body", null);

            // Getting the isPush field
            message.isPush = jsonMessage.optBoolean("is_push");

            // Getting the category field
            message.category = jsonMessage.optString("inbox_category", null);

            // Getting the isSilent field
            message.isSilent = jsonMessage.optBoolean("is_silent_push");

            // Getting the isInApp field
            message.isInApp = jsonMessage.optBoolean("is_inapp");

            // Getting the data attached
            JSONObject rawData = new JSONObject(jsonMessage.optString("inbox_rawdata"));
            message.payload = rawData;

            // Getting the openingUrl field
            message.openingUrl = jsonMessage.optString("inbox_deepLinkUrl", null);

            // Getting the contentUrl field
            message.contentUrl = jsonMessage.optString("inbox_url", null);

            // Get the layout
            message.layout = jsonMessage.optString("inbox_layout");

            // Getting the parameters field
            JSONObject parametersJson = jsonMessage.optJSONObject("inbox_params");

            // A missing or non-object "inbox_params" leaves optJSONObject null. The inner catch
            // absorbs that, so the message keeps empty extras instead of failing. A failure
            // partway keeps the pairs read so far.
            Map<String, String> parameters = new HashMap<>();

            try {

                Iterator<String> keysItr = parametersJson.keys();

                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = parametersJson.getString(key);
                    parameters.put(key, value);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Extras are replaced by the parsed parameters, not merged with them.
            if (!message.extras.isEmpty()) {
                message.extras.clear();
            }

            message.extras.putAll(parameters);

            // Return the message
            return message;

        } catch (Exception e) {
            LOG.log("Could not convert exampleSdkMessage with id " + message.messageId + " into a JSON Object.\nCause : " + e.getMessage(), 4);
        }

        return null;
    }

    /**
     * Checks if a certain key exists in the JSON object, and that its value is not empty or null.
     */
    public static boolean hasNonEmptyValue(JSONObject jsonObject, String key) {
        try {
            // A JSON null or "" counts as empty. Anything else is judged by its text, so 0, false
            // and [] all count as non-empty.
            return jsonObject.has(key) && !jsonObject.isNull(key) && jsonObject.get(key).toString().length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Converts an inbox message into a JSON representation for the inbox Messages.
     * Returns null if the conversion fails.
     */
    public static JSONObject messageToJson(AnalyticsSettings message) {

        // Any failure while building, such as a value that put rejects, makes the method return
        // null instead of a partial object.
        try {
            JSONObject jsonMessage = new JSONObject();

            // Setting the identifier field
            jsonMessage.put("identifier", message.getIdentifier());

            // Setting the notification ID field
            jsonMessage.put("notificationId", message.getNotificationId());

            // Setting the isNotificationDismissed field
            jsonMessage.put("isNotificationDismissed", message.isNotificationDismissed());

            // Setting the isRead field
            jsonMessage.put("isRead", message.isRead());

            // Setting the type field
            jsonMessage.put("type", message.getType());

            // Setting the title field
            jsonMessage.put("title", message.getTitle());

            // Setting the body field
            jsonMessage.put("body", message.getBody());

            // Setting the isInApp field
            jsonMessage.put("isInApp", message.isInApp());

            // Setting the isPush field
            jsonMessage.put("isPush", message.isPush());

            // Setting the category field
            jsonMessage.put("category", message.getCategory());

            // Setting the isSilent field
            jsonMessage.put("isSilent", message.isSilent());

            // Setting the openingUrl field
            jsonMessage.put("openingUrl", message.getOpeningUrl());

            // Setting the contentUrl field
            jsonMessage.put("contentUrl", message.getContentUrl());

            // Setting the layout field
            jsonMessage.put("layout", message.getLayout());

            // Setting the parameters field
            jsonMessage.put("parameters", new JSONObject(message.getParameters()));

            // Setting the date field
            jsonMessage.put("date", message.getDate());

            return jsonMessage;

        } catch (Exception e1) {
            LOG.log("Could not convert Message with id " + message.getIdentifier() + " into a JSON Object:" + e1.getMessage(), 4);
        }

        return null;
    }

    /**
     * Converts a list of inbox messages into a JSONArray.
     * @param messages The iterable containing the {@link AnalyticsSettings} instances.
     * @return A JSONArray containing the JSON representation of the given messages.
     */
    public static JSONArray messagesToJsonArray(Iterable<AnalyticsSettings> messages) {
        // A null iterable throws here instead of yielding an empty array.
        Objects.requireNonNull(messages);

        JSONArray jsonArray = new JSONArray();

        // A message that fails to convert is put as null, so the array keeps one entry per
        // message, in iteration order.
        for (AnalyticsSettings message : messages) {
            jsonArray.put(messageToJson(message));
        }

        return jsonArray;
    }

}
