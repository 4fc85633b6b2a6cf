/*
 * Maps the current row of a database Cursor into campaign, event condition, inbox push message and
 * trigger rule objects. Each method reads columns by name from the row where the caller has
 * positioned the cursor, and never moves or closes it. Integer flag columns count as true when
 * greater than zero, and time columns hold epoch milliseconds.
 */
package app.campaign.storage;

import android.database.Cursor;

import app.analytics.log.LogEntry;
import app.campaigns.content.Campaign;
import app.geofence.triggers.EventCondition;
import app.geofence.triggers.TriggerRule;
import app.net.InboxMessageJson;
import push.message.PushMessage;
import app.analytics.util.Logger;
import app.util.FlagUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursorMapper {

    public static final Logger logger = new Logger(CursorMapper.class);

    /**
     * Returns null when the stored content is not valid JSON or campaign creation fails, after
     * logging. The identifier and type reads sit outside the try, so errors there reach the
     * caller.
     */
    public Campaign toCampaign(Cursor cursor) {
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        try {
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));
            Campaign campaign = Campaign.create(identifier, type, json);
            // Sets the raw JSON content and the row's columns after create, so the database values
            // override whatever create derived from the JSON.
            campaign.content = json;
            campaign.databaseId = cursor.getInt(cursor.getColumnIndex("_id"));
            campaign.saved = cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0;
            campaign.name = cursor.getString(cursor.getColumnIndex("name"));
            // Dates are built from stored epoch milliseconds; a stored 0 yields the 1970 epoch.
            campaign.startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
            campaign.endDate = new Date(cursor.getLong(cursor.getColumnIndex("end_date")));
            campaign.isViewed = cursor.getInt(cursor.getColumnIndex("viewed")) > 0;
            campaign.isTriggered = cursor.getInt(cursor.getColumnIndex("triggered")) > 0;
            campaign.isCanceled = cursor.getInt(cursor.getColumnIndex("canceled")) > 0;
            campaign.delay = cursor.getInt(cursor.getColumnIndex("in_app_delay"));
            return campaign;
        } catch (Exception e) {
            logger.log("Unable to getCampaign", 4);
        }
        return null;
    }

    /**
     * Only the detail_values parse is guarded. A null or malformed JSON array there leaves
     * detailValues null instead of failing the whole row.
     */
    public EventCondition toCondition(Cursor cursor) {
        EventCondition condition = new EventCondition();
        condition.id = cursor.getInt(cursor.getColumnIndex("_id"));
        condition.name = cursor.getString(cursor.getColumnIndex("name"));
        condition.negated = cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0;
        // The type column stores the LogType ordinal, so reordering that enum changes how existing
        // rows map.
        condition.type = LogEntry.LogType.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type")));
        condition.detailString = cursor.getString(cursor.getColumnIndex("detail_string"));
        condition.detailKey = cursor.getString(cursor.getColumnIndex("detail_key"));
        condition.triggered = cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0;

        try {
            condition.detailValues = new JSONArray(cursor.getString(cursor.getColumnIndex("detail_values")));
        } catch (Exception ignored) {
            condition.detailValues = null;
        }

        return condition;
    }

    /**
     * Returns null when the data column is not valid JSON or parseInboxMessage yields null. Errors
     * are printed, not thrown.
     */
    public PushMessage toMessage(Cursor cursor) {
        String data = cursor.getString(cursor.getColumnIndex("data"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        long added_time = cursor.getLong(cursor.getColumnIndex("added_time"));
        // A state of 0 means read, and any other value means unread.
        boolean read = cursor.getLong(cursor.getColumnIndex("state")) == 0;

        PushMessage msg = null;
        try {
            JSONObject jsonData = new JSONObject(data);
            msg = InboxMessageJson.parseInboxMessage(jsonData);
            if (msg != null) {
                // The row's added_time, id and state override the values parsed from the JSON
                // payload.
                msg.sentDate = new Date(added_time);
                msg.messageId = id;
                msg.isRead = read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * boolean_logic is turned into booleanLogic by FlagUtil, and every_time above zero enables the
     * rule.
     */
    public TriggerRule toTriggerGroup(Cursor cursor) {
        TriggerRule rule = new TriggerRule();

        // Only the id, logic and enabled flag are read; the rule's conditions are not loaded from
        // this row.
        rule.ruleId = cursor.getInt(cursor.getColumnIndex("_id"));
        String bool = cursor.getString(cursor.getColumnIndex("boolean_logic"));
        rule.booleanLogic = FlagUtil.parseBooleanLogic(bool);
        rule.enabled = cursor.getInt(cursor.getColumnIndex("every_time")) > 0;

        return rule;
    }

}
