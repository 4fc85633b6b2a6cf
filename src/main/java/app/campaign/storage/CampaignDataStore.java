/*
 * Stores campaigns, their trigger configurations, push messages, user attributes, logs and
 * sessions in a SQLite database from DatabaseHelper, and rebuilds them as model objects.
 * insertCampaign writes the campaigns row first. It then calls insertTriggerConf, which writes a
 * tree of rows: one triggers_confs row, a triggers row per event group, an event_conf row per
 * event item, events rows for conditions, one unless_event row with its events, and
 * geofencing_areas rows, each tagged with the campaign identifier. getCampaign and
 * getActiveCampaigns rebuild that tree top-down through getTriggerConf and its helpers, finding
 * each child by its parent's row id, and deleteCampaignDetails removes it by campaign identifier.
 * The tree helpers are not synchronized themselves but are reached here from synchronized methods
 * such as insertCampaign and getCampaign, and every query asks getDatabase for the writable
 * database.
 */
package app.campaign.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.analytics.attributes.ActionType;
import app.analytics.attributes.AttributeType;
import app.analytics.attributes.CustomAttribute;
import app.campaigns.content.Campaign;
import app.geofence.triggers.ConditionGroup;
import app.geofence.triggers.EventCondition;
import app.geofence.triggers.EventGroup;
import app.geofence.triggers.EventItem;
import app.geofence.triggers.GeofenceFactory;
import app.geofence.triggers.TriggerRule;
import app.analytics.FollowAnalytics.AnalyticsSettings;
import app.analytics.log.LogEntry;
import app.analytics.log.Session;
import push.message.PushMessage;
import push.message.PushMessageStore;
import app.analytics.util.Logger;
import app.util.FlagUtil;

public class CampaignDataStore {
    /**
     * Shared by every instance; log level 4 is passed where a campaign row could not be updated.
     */
    public static final Logger logger = new Logger(CampaignDataStore.class);

    /**
     * Source of the database; getDatabase asks it for the writable database on each call instead
     * of caching one.
     */
    public final DatabaseHelper dbHelper;
    /**
     * Turns cursor rows into Campaign, PushMessage, TriggerRule and EventCondition objects for the
     * readers below.
     */
    public final CursorMapper cursorMapper;

    /**
     * Only builds the helper and mapper; no query is made here.
     */
    public CampaignDataStore(final Context context) {
        dbHelper = new DatabaseHelper(context);
        cursorMapper = new CursorMapper();
    }

    // ---------------- Push messages ----------------

    public synchronized long insertCampaign(final Campaign campaign, final PushMessageStore messageStore) {
        // The campaign's saved flag is stored as has_trigger, so getActiveCampaigns(true) later
        // selects campaigns inserted with saved true. The three state flags always start false,
        // and the dates are stored as epoch milliseconds so they can be compared with the current
        // time.
        final ContentValues campValues = new ContentValues();
        campValues.put("identifier", campaign.identifier);
        campValues.put("name", campaign.name);
        campValues.put("has_trigger", campaign.saved);
        campValues.put("start_date", campaign.startDate.getTime());
        campValues.put("end_date", campaign.endDate.getTime());
        campValues.put("type", campaign.type.aliases[0]); // stores only the first type name
        campValues.put("content", campaign.content.toString());
        campValues.put("viewed", false);
        campValues.put("triggered", false);
        campValues.put("canceled", false);
        campValues.put("in_app_delay", campaign.delay);
        long id;
        try {
            // With CONFLICT_IGNORE, a constraint conflict makes the call return -1 instead of
            // throwing. That -1, like a caught SQLiteException, skips the trigger tree and message
            // steps below.
            id = getDatabase().insertWithOnConflict("campaigns", null, campValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteException e) {
            id = -1;
            logger.debug(e.getLocalizedMessage());
        }
        if (id != -1) {
            // Store trigger conf
            if (campaign.triggerConfig != null) {
                // The tree rows are keyed by the campaign's string identifier, not by the numeric
                // row id returned above.
                insertTriggerConf(getDatabase(), campaign.triggerConfig, campaign.identifier);
            }

            // Only campaigns with saved false get a message. Its messageId is the campaign
            // identifier and isInApp is true, so the stored message can be matched back to the
            // campaign.
            if (!campaign.saved) {
                // Store notification
                final PushMessage message = campaign.toNotification();
                message.messageId = campaign.identifier;
                message.isInApp = true;
                messageStore.saveMessage(message);
            }
        }

        // Row id of the new campaigns row, or -1 when nothing was written.
        return id;
    }

    /**
     * Returns the messages of one type oldest first, by added_time. Rows for which the mapper
     * returns null are dropped, and an empty list comes back when nothing matches.
     */
    public synchronized List<AnalyticsSettings> getPushMessages(final String type) {
        final String[] selectionArgs = {type};
        List<AnalyticsSettings> campaigns = new ArrayList<>();
        final Cursor cursor = getDatabase().query("fa_push_message", PushMessageColumns.columns, "type = ? ", selectionArgs, null, null, "added_time ASC", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final PushMessage message = cursorMapper.toMessage(cursor);
                    if (message != null) {
                        campaigns.add(message);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * Writes the same state value to each fa_push_message row whose id matches, one update per id.
     * An empty id list changes nothing, and an id with no row updates zero rows without error.
     */
    public synchronized void updatePushMessageState(final int state, final String... messageIDs) {
        ContentValues values = new ContentValues();
        values.put("state", state);

        for (String id : messageIDs) {
            final String[] selectionArgs = {String.valueOf(id)};
            getDatabase().update("fa_push_message", values, "id = ? ", selectionArgs);
        }
    }

    /**
     * One delete per attribute, in list order; an empty list makes no call.
     */
    public synchronized void deleteUserAttributes(final List<CustomAttribute> userAttributes) {
        for (int i = 0, size = userAttributes.size(); i < size; i++) {
            final CustomAttribute customAttribute = userAttributes.get(i);
            deleteUserAttribute(customAttribute);
        }
    }

    /**
     * Matches on key, customer id and action type only, so every stored value for that triple is
     * removed.
     */
    public final void deleteUserAttribute(final CustomAttribute customAttribute) {
        final String[] selectionArgs = {customAttribute.key, customAttribute.customerId, customAttribute.getActionTypeValue()};
        getDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ? and  action_type =  ?   ", selectionArgs);
    }

    /**
     * Also matches the value, so only that one value is removed; the argument order must follow
     * the placeholders: key, customer id, value, action type.
     */
    public synchronized void deleteUserAttributeWithValue(final String key, final String customerId, final ActionType actionType, final String value) {
        final String[] selectionArgs = {key, customerId, value, actionType.value};
        getDatabase().delete("user_attribute",
                "attribute_key = ? and  customer_id = ? and  attribute_value = ? and  action_type =  ?   ", selectionArgs);
    }

    /**
     * Reads the oldest stored user attributes, at most 450 of them.
     */
    public synchronized List<CustomAttribute> getUserAttributes() {
        ArrayList<CustomAttribute> attributes = new ArrayList<>();
        // The limit is passed as text, and the ascending added-time order makes it keep the oldest
        // 450 rows.
        Cursor cursor = getDatabase().query("user_attribute", CustomerAttributeColumns.columns, null, null, null, null, "attribute_added_time ASC", String.valueOf(450));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final CustomAttribute attribute = new CustomAttribute();
                    attribute.customerId = cursor.getString(cursor.getColumnIndex("customer_id"));
                    attribute.customerIdType = cursor.getString(cursor.getColumnIndex("customer_id_type"));
                    attribute.key = cursor.getString(cursor.getColumnIndex("attribute_key"));
                    attribute.value = cursor.getString(cursor.getColumnIndex("attribute_value"));
                    final String actionTypeValue = cursor.getString(cursor.getColumnIndex("action_type"));
                    // Null, blank or unmatched action text falls back to NONE. Matching ignores
                    // case and is tried only against the values of the first four constants in
                    // values() order, so a text differing from one of those only in letter case
                    // still maps to it.
                    ActionType actionType = ActionType.NONE;
                    if (actionTypeValue != null && actionTypeValue.trim().length() != 0) {
                        final ActionType[] actionTypes = ActionType.values();
                        for (int i = 0; i < 4; i++) {
                            final ActionType candidate = actionTypes[i];
                            if (actionTypeValue.equalsIgnoreCase(candidate.value)) {
                                actionType = candidate;
                                break;
                            }
                        }
                    }
                    attribute.actionType = actionType;
                    final String attributeType = cursor.getString(cursor.getColumnIndex("attribute_type"));
                    // valueOf needs the exact constant name and throws for null or unknown text;
                    // either case falls back to STRING.
                    try {
                        attribute.attributeType = AttributeType.valueOf(attributeType);
                    } catch (Exception e) {
                        attribute.attributeType = AttributeType.STRING;
                    }
                    attribute.addedTime = cursor.getLong(cursor.getColumnIndex("attribute_added_time"));
                    attributes.add(attribute);
                }
            } finally {
                cursor.close();
            }
        }
        return attributes;
    }

    // ------- Campaigns ---------

    /**
     * Marks a campaign as viewed, or resets it when it triggers every time.
     */
    public synchronized boolean markCampaignViewed(final Campaign campaign) {
        // Repeatable campaigns clear the viewed and canceled flags, write them, then reset the
        // event counters so triggers can fire again, and always return false. isTriggered is
        // written back as the object holds it.
        if (campaign.isTriggerRepeatable()) {
            campaign.isViewed = false;
            campaign.isCanceled = false;
            int updated = updateCampaignState(campaign);
            if (updated == 0)
                logger.log("Every time Campaign " + campaign.identifier + " cannot be reset", 4);
            logger.debug("Every time Campaign " + campaign.identifier + " reset");
            resetEveryTimeCampaign(campaign);
            return false;
        } else {
            // Setting viewed to 1 keeps the campaign out of getActiveCampaigns. True comes back
            // only when a row with the campaign's databaseId was updated.
            campaign.isViewed = true;
            int updated = updateCampaignState(campaign);
            if (updated == 0) {
                logger.log("Campaign " + campaign.identifier + " cannot be marked as viewed", 4);
                return false;
            } else {
                logger.debug("Campaign " + campaign.identifier + " mark as viewed");
                return true;
            }
        }
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Callers call this for each statement rather than holding the returned database.
        return dbHelper.getWritableDatabase();
    }

    /**
     * Resets all event confs of the campaign to untriggered, and its unless events too.
     */
    public void resetEveryTimeCampaign(final Campaign campaign) {
        // Both updates are keyed by the campaign's string identifier, which the tree rows carry
        // from insertTriggerConf.
        final String[] selectionArgs = {String.valueOf(campaign.identifier)};

        ContentValues values = new ContentValues();
        values.put("count", 0);
        values.put("triggered", false);
        // Every event item of the campaign goes back to a count of 0 and not triggered, across all
        // its groups.
        getDatabase().update("event_conf", values, "campaign_identifier=?", selectionArgs);

        ContentValues unlessValues = new ContentValues();
        unlessValues.put("unless_event_triggered", 0);
        // No is_unless_event filter is applied, so unless_event_triggered is cleared on both
        // trigger and unless condition rows of the campaign.
        getDatabase().update("events", unlessValues, "campaign_identifier=?", selectionArgs);
    }

    public synchronized int updateCampaignState(final Campaign campaign) {
        // Generate relevant campaign data
        final ContentValues contentValues = new ContentValues();
        // All three flags are written from the object, so callers set the wanted flags first; a
        // flag left unchanged on the object is rewritten as is.
        contentValues.put("viewed", campaign.isViewed);
        contentValues.put("triggered", campaign.isTriggered);
        contentValues.put("canceled", campaign.isCanceled);

        final String[] selectionArgs = {String.valueOf(campaign.databaseId)};
        // Matches the numeric databaseId against _id, not the identifier; the result is the number
        // of rows changed, 0 when no row has that id.
        return getDatabase().update("campaigns", contentValues, "_id=?", selectionArgs);
    }

    public synchronized Campaign getCampaign(final String identifier) {
        Campaign campaign = null;
        final String[] selectionArgs = {identifier};
        // The limit of 1 means only the first row is used if an identifier was stored more than
        // once.
        Cursor cursor = getDatabase().query("campaigns", CampaignColumns.columns, "identifier = ?", selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = cursorMapper.toCampaign(cursor);
                } else {
                    logger.debug("Cannot retrieve campaign : " + identifier);
                }
            } finally {
                cursor.close();
            }
            // The trigger tree is loaded after this cursor is closed, and is null when the
            // campaign has no triggers_confs row.
            if (campaign != null)
                campaign.triggerConfig = getTriggerConf(campaign);
        }
        return campaign;
    }

    /**
     * Collects the running campaigns that were not viewed yet.
     *
     * @param withTrigger - true if only collect campaigns with triggers
     */
    public synchronized List<Campaign> getActiveCampaigns(final boolean withTrigger) {
        List<Campaign> campaigns = new ArrayList<>();
        // Both date bounds are inclusive. Example: with start 1000, end 2000 and now 2000 the
        // campaign is returned; at now 2001 it is not.
        long currentTime = (new Date()).getTime();
        final String timeNow = Long.toString(currentTime);
        // has_trigger holds the saved flag as 1 or 0, so the boolean is turned into the matching
        // text argument. Results come newest row first.
        final String hasTrigger = withTrigger ? "1" : "0";
        final String[] selectionArgs = {timeNow, timeNow, hasTrigger};
        Cursor cursor = getDatabase().query("campaigns", CampaignColumns.columns
                , "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?"
                , selectionArgs, null, null, "_id DESC");
        if (cursor != null) {
            try {
                campaigns = readCampaigns(cursor);
            } finally {
                cursor.close();
            }
            // Only the with-trigger list gets its trigger tree loaded; campaigns from the other
            // query get no getTriggerConf lookup.
            if (withTrigger) {
                for (Campaign campaign : campaigns) {
                    campaign.triggerConfig = getTriggerConf(campaign);
                }
            }
        }
        return campaigns;
    }

    /**
     * Reads from the cursor's current position to its end. The caller owns and closes the cursor,
     * and null mapper results are skipped.
     */
    public final List<Campaign> readCampaigns(final Cursor cursor) {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = cursorMapper.toCampaign(cursor);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    // ------- Geofencing -------

    public List<GeofenceFactory> getGeofencingAreas(final TriggerRule triggerConf) {
        // ruleId must be the triggers_confs row id, because insertTriggerConf stores that id in
        // trigger_conf_identifier for every area.
        String[] selectionArgs = {String.valueOf(triggerConf.ruleId)};
        List<GeofenceFactory> areas = new ArrayList<>();
        Cursor cursor = getDatabase().query("geofencing_areas", GeofencingAreaColumns.columns, "trigger_conf_identifier = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                areas = readGeofencingAreas(cursor);
            } finally {
                cursor.close();
            }
        }
        return areas;
    }

    public final List<GeofenceFactory> readGeofencingAreas(final Cursor cursor) {
        ArrayList<GeofenceFactory> areas = new ArrayList<>();
        while (cursor.moveToNext()) {
            final GeofenceFactory geofenceFactory = new GeofenceFactory();
            // the row id is read but not kept
            cursor.getInt(cursor.getColumnIndex("_id"));
            geofenceFactory.areaId = cursor.getString(cursor.getColumnIndex("area_id"));
            geofenceFactory.centerLng = cursor.getFloat(cursor.getColumnIndex("longitude"));
            geofenceFactory.centerLat = cursor.getFloat(cursor.getColumnIndex("latitude"));
            geofenceFactory.radius = cursor.getInt(cursor.getColumnIndex("radius"));
            // Any positive stored value reads as monitored.
            geofenceFactory.monitoring = cursor.getInt(cursor.getColumnIndex("monitored")) > 0;
            areas.add(geofenceFactory);
        }
        return areas;
    }

    // ------- Trigger confs -------

    public TriggerRule getTriggerConf(final Campaign campaign) {
        // Only the first triggers_confs row of the campaign is used. Its groups, geofences and
        // unless group are each loaded by helpers that open their own cursors while this one is
        // still open. Returns null when no row exists.
        TriggerRule rule = null;
        final String[] selectionArgs = {campaign.identifier};
        Cursor cursor = getDatabase().query("triggers_confs", CampaignTriggerColumns.columns, "campaign_identifier = ?", selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The rule from the mapper must carry ruleId, since all three child lookups
                    // below use it.
                    rule = cursorMapper.toTriggerGroup(cursor);

                    rule.groups = getTriggers(campaign, rule);
                    rule.geofences = getGeofencingAreas(rule);
                    rule.conditionGroup = getUnlessEventConf(rule);
                } else {
                    logger.debug("Cannot retrieve trigger conf for campaign : " + campaign.identifier);
                }
            } finally {
                cursor.close();
            }
        }
        return rule;
    }

    public List<EventGroup> getTriggers(final Campaign campaign, final TriggerRule triggerConf) {
        // Groups belong to the conf through trigger_conf_identifier. Each group then loads its
        // event items while this cursor stays open.
        String[] selectionArgs = {String.valueOf(triggerConf.ruleId)};
        List<EventGroup> triggers = new ArrayList<>();
        Cursor cursor = getDatabase().query("triggers", TriggerColumns.columns, "trigger_conf_identifier = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                triggers = readTriggers(cursor);

                for (final EventGroup trigger : triggers) {
                    trigger.events = getEventConfs(campaign, trigger);
                }
            } finally {
                cursor.close();
            }
        }
        return triggers;
    }

    public List<EventItem> getEventConfs(final Campaign campaign, final EventGroup eventGroup) {
        // eventGroup.id is the triggers row _id, which insertTriggerConf stored in
        // trigger_identifier.
        String[] selectionArgs = {String.valueOf(eventGroup.id)};
        List<EventItem> items = new ArrayList<>();
        Cursor evcsCursor = getDatabase().query("event_conf", TriggerConfColumns.columns, "trigger_identifier = ?", selectionArgs, null, null, null);
        if (evcsCursor != null) {
            try {
                items = readEventConfs(evcsCursor);

                // Each item then gets its single trigger condition, or null when none was stored.
                for (EventItem item : items) {
                    item.condition = getEventForConf(campaign, item);
                }
            } finally {
                evcsCursor.close();
            }
        }
        return items;
    }

    public final List<EventItem> readEventConfs(final Cursor evcsCursor) {
        ArrayList<EventItem> eventItems = new ArrayList<>();
        while (evcsCursor.moveToNext()) {
            final EventItem eventItem = new EventItem();
            // The event_conf row id is kept because getEventForConf looks up the item's condition
            // by it.
            eventItem.id = evcsCursor.getInt(evcsCursor.getColumnIndex("_id"));
            eventItem.eventName = evcsCursor.getString(evcsCursor.getColumnIndex("identifier"));
            // This column-to-field mapping must mirror the one in insertTriggerConf. Otherwise
            // stored trigger state does not round-trip.
            eventItem.threshold = evcsCursor.getInt(evcsCursor.getColumnIndex("threshold"));
            eventItem.count = evcsCursor.getInt(evcsCursor.getColumnIndex("count"));
            eventItem.operator = FlagUtil.operatorFromString(evcsCursor.getString(evcsCursor.getColumnIndex("operator")));
            // Stored booleans are integers; any positive value reads as triggered.
            eventItem.triggered = evcsCursor.getInt(evcsCursor.getColumnIndex("triggered")) > 0;
            eventItems.add(eventItem);
        }
        return eventItems;
    }

    public final List<EventGroup> readTriggers(final Cursor cursor) {
        ArrayList<EventGroup> triggers = new ArrayList<>();
        while (cursor.moveToNext()) {
            final EventGroup trigger = new EventGroup();
            // The triggers row id is kept in id, and getEventConfs uses it as
            // trigger_identifier to find the group's event confs.
            trigger.id = cursor.getInt(cursor.getColumnIndex("_id"));
            // boolean_logic can be absent because insertTriggerConf skips it when the logic is 0;
            // how a null text converts is left to FlagUtil.
            trigger.booleanLogic = FlagUtil.booleanLogicFromString(cursor.getString(cursor.getColumnIndex("boolean_logic")));
            triggers.add(trigger);
        }
        return triggers;
    }

    public EventCondition getEventForConf(final Campaign campaign, final EventItem eventItem) {
        EventCondition event = null;
        // event_conf_identifier holds event_conf ids for trigger conditions and unless_event ids
        // for unless conditions. The is_unless_event value 0 keeps an event_conf id from matching
        // an unless condition with the same number.
        String[] evSelectionArgs = {String.valueOf(eventItem.id), String.valueOf(0)};
        Cursor evCursor = getDatabase().query("events", EventConfColumns.columns, "event_conf_identifier = ? AND is_unless_event = ?", evSelectionArgs, null, null, null, "1");
        if (evCursor != null) {
            try {
                if (evCursor.moveToFirst()) {
                    event = cursorMapper.toCondition(evCursor);
                    // Trigger conditions get a back reference to their campaign; the unless
                    // conditions from getUnlessEvents do not.
                    event.campaign = campaign;
                } else {
                    logger.debug("Cannot retrieve event for event conf : " + eventItem.id);
                }
            } finally {
                evCursor.close();
            }
        }
        return event;
    }

    public ConditionGroup getUnlessEventConf(final TriggerRule triggerConf) {
        // Only the first unless_event row of the conf is used, and null is returned when there is
        // none.
        ConditionGroup unless = null;
        String[] selectionArgs = {String.valueOf(triggerConf.ruleId)};
        Cursor cursor = getDatabase().query("unless_event", UnlessEventColumns.columns, "trigger_conf_identifier = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unless = new ConditionGroup();
                    unless.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    unless.booleanLogic = FlagUtil.booleanLogicFromString(cursor.getString(cursor.getColumnIndex("boolean_logic")));
                    unless.conditions = getUnlessEvents(unless);
                }
            } finally {
                cursor.close();
            }
        }
        return unless;
    }

    public final List<EventCondition> getUnlessEvents(ConditionGroup unless) {
        ArrayList<EventCondition> events = new ArrayList<>();
        // The value 1 picks unless conditions. insertEvent writes is_unless_event from
        // condition.negated, so only conditions stored with negated true come back here.
        String[] evSelectionArgs = {String.valueOf(unless.id), String.valueOf(1)};
        Cursor evCursor = getDatabase().query("events", EventConfColumns.columns, "event_conf_identifier = ? AND is_unless_event = ?", evSelectionArgs, null, null, null);
        if (evCursor != null) {
            try {
                events = new ArrayList<>();
                while (evCursor.moveToNext()) {
                    events.add(cursorMapper.toCondition(evCursor));
                }
            } finally {
                evCursor.close();
            }
        }
        return events;
    }

    // --------- Campaign ------------

    public final void insertEvent(final EventCondition condition, final long eventConfId, final String identifier) {
        // eventConfId is either an event_conf row id or an unless_event row id, depending on the
        // caller.
        ContentValues contentValues = new ContentValues();

        contentValues.put("event_conf_identifier", eventConfId);
        contentValues.put("campaign_identifier", identifier);
        contentValues.put("name", condition.name);
        contentValues.put("is_unless_event", condition.negated);
        // The type is stored by ordinal, so reordering the enum's constants changes what existing
        // rows mean.
        contentValues.put("type", condition.type.ordinal());
        contentValues.put("detail_string", condition.detailString);
        contentValues.put("detail_key", condition.detailKey);
        // detailValues is stored through toString, and a null list stays a null column.
        contentValues.put("detail_values", condition.detailValues != null ? condition.detailValues.toString() : null);
        contentValues.put("unless_event_triggered", condition.triggered);

        getDatabase().insert("events", null, contentValues);
    }

    public final void insertTriggerConf(final SQLiteDatabase db, final TriggerRule triggerConf, final String identifier) {
        // Each level is written only when its parent insert returned a row id. Each child row
        // carries that parent id plus the campaign identifier, which deleteCampaignDetails and
        // resetEveryTimeCampaign use.
        ContentValues triggerContentValues = new ContentValues();
        triggerContentValues.put("campaign_identifier", identifier);
        // A logic value of 0 leaves the column unset instead of storing a text for it.
        if (triggerConf.booleanLogic != 0) {
            triggerContentValues.put("boolean_logic", FlagUtil.booleanLogicToString(triggerConf.booleanLogic));
        }
        triggerContentValues.put("every_time", triggerConf.isSimpleAreaRule());

        long id;
        try {
            // Any SQLiteException, including a constraint conflict under CONFLICT_ROLLBACK, is
            // logged and turned into -1, which skips every child row below.
            id = getDatabase().insertWithOnConflict("triggers_confs", null, triggerContentValues, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            id = -1;
            logger.debug(e.toString());
        }
        if (id != -1) {
            // Event conditions
            if (triggerConf.groups != null) {
                for (final EventGroup eventGroup : triggerConf.groups) {
                    ContentValues eventGroupContentValues = new ContentValues();
                    eventGroupContentValues.put("trigger_conf_identifier", id);
                    eventGroupContentValues.put("campaign_identifier", identifier);

                    if (eventGroup.booleanLogic != 0) {
                        eventGroupContentValues.put("boolean_logic", FlagUtil.booleanLogicToString(eventGroup.booleanLogic));
                    }
                    // insert returns -1 on failure; that group's event items are then not written.
                    long eventGroupId = getDatabase().insert("triggers", null, eventGroupContentValues);

                    if (eventGroupId != -1) {
                        if (eventGroup.events != null) {
                            // insert conds
                            for (final EventItem eventItem : eventGroup.events) {
                                ContentValues eventsContentValues = new ContentValues();

                                // The group's row id goes into trigger_identifier, which
                                // getEventConfs later matches against EventGroup.id.
                                eventsContentValues.put("trigger_identifier", eventGroupId);
                                eventsContentValues.put("campaign_identifier", identifier);
                                eventsContentValues.put("identifier", eventItem.eventName);
                                eventsContentValues.put("threshold", eventItem.threshold);
                                eventsContentValues.put("count", eventItem.count);
                                eventsContentValues.put("operator", FlagUtil.operatorToString(eventItem.operator));
                                eventsContentValues.put("triggered", eventItem.triggered);

                                long eventsId = getDatabase().insert("event_conf", null, eventsContentValues);

                                // A condition row is written only when its event_conf row exists
                                // and the item has a condition; that event_conf row id links the
                                // two.
                                if (eventsId != -1 && eventItem.condition != null) {
                                    insertEvent(eventItem.condition, eventsId, identifier);
                                }
                            }
                        }
                    }
                }
            }

            // At most one unless_event row is written per conf, matching getUnlessEventConf
            // reading only the first.
            ConditionGroup unless = triggerConf.conditionGroup;
            if (unless != null) {
                ContentValues unlessContentValues = new ContentValues();
                unlessContentValues.put("trigger_conf_identifier", id);
                unlessContentValues.put("campaign_identifier", identifier);

                if (unless.booleanLogic != 0) {
                    unlessContentValues.put("boolean_logic", FlagUtil.booleanLogicToString(unless.booleanLogic));
                }
                long unlessEventId = getDatabase().insert("unless_event", null, unlessContentValues);
                if (unlessEventId != -1) {
                    if (unless.conditions != null) {
                        // insert unless conds
                        for (final EventCondition eventCondition : unless.conditions) {
                            // Unless conditions are keyed by the unless_event row id, not by an
                            // event_conf id.
                            insertEvent(eventCondition, unlessEventId, identifier);
                        }
                    }
                }
            }

            // Geofencing
            if (triggerConf.geofences != null) {
                // Each area gets its own row under the conf id, and the insert result is not
                // checked.
                for (final GeofenceFactory factory : triggerConf.geofences) {
                    ContentValues geofenceContentValues = new ContentValues();
                    geofenceContentValues.put("trigger_conf_identifier", id);
                    geofenceContentValues.put("campaign_identifier", identifier);
                    geofenceContentValues.put("area_id", factory.areaId);
                    geofenceContentValues.put("longitude", factory.centerLng);
                    geofenceContentValues.put("latitude", factory.centerLat);
                    geofenceContentValues.put("radius", factory.radius);
                    geofenceContentValues.put("monitored", factory.monitoring);
                    getDatabase().insert("geofencing_areas", null, geofenceContentValues);
                }
            }
        }
    }

    /**
     * Removes the six kinds of tree rows by campaign identifier; the campaigns row itself is kept.
     * The counts are summed, for example 1 conf, 2 groups, 3 items and 3 conditions give 9 and
     * true. A campaign with no tree gives 0 and false.
     */
    public final boolean deleteCampaignDetails(final Campaign campaign) {
        int result = 0;
        final String[] campaignArg = {String.valueOf(campaign.identifier)};
        result += getDatabase().delete("triggers_confs", "campaign_identifier=?", campaignArg);
        result += getDatabase().delete("unless_event", "campaign_identifier=?", campaignArg);
        result += getDatabase().delete("triggers", "campaign_identifier=?", campaignArg);
        result += getDatabase().delete("event_conf", "campaign_identifier=?", campaignArg);
        result += getDatabase().delete("events", "campaign_identifier=?", campaignArg);
        // Geofencing
        result += getDatabase().delete("geofencing_areas", "campaign_identifier=?", campaignArg);
        return result != 0;
    }

    // ------------ LOGS --------------

    public synchronized boolean insertLog(final LogEntry item) {
        // Entries failing isValid are not stored and yield false.
        if (item.isValid()) {
            boolean inserted;
            ContentValues logValues = new ContentValues();

            // The log type is stored by ordinal and sent as 1 or 0; byte_size takes the entry's
            // character count.
            logValues.put("log_type", item.logType.ordinal());
            logValues.put("log_name", item.name);
            logValues.put("log_date", item.date.getTime());
            logValues.put("session_local_id", item.sessionLocalId);
            logValues.put("log_details", item.details.payload.toString());
            logValues.put("log_user_id", item.userId);
            logValues.put("log_sent", item.sent ? 1 : 0);
            logValues.put("byte_size", item.numberOfCharacters);

            inserted = (getDatabase().insert("logs", null, logValues) != -1);

            if (inserted) {
                logger.debug(item + " inserted in the queue.");
            }
            return inserted;
        }
        return false;
    }

    // ------------ SESSIONS -------------

    public synchronized List<Session> getOptInSessions() {
        List<Session> sessions = new ArrayList<>();
        // Only sessions with a non-empty session_id and an opt-in flag of 1 qualify. A null column
        // list reads all columns for the Session constructor, newest row first.
        final String where = "( session_id IS NOT NULL AND session_id != '' ) AND ( is_opt_in =1 )";

        Cursor cursor = getDatabase().query("sessions", null, where,
                null, null, null, "_id DESC");

        if (cursor != null) {
            try {
                sessions = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Session session = new Session(cursor);
                    sessions.add(session);
                }
            } finally {
                cursor.close();
            }
        }

        return sessions;
    }

    /**
     * Searches trigger and unless condition rows alike and returns the name of the first match, or
     * null when none matches.
     */
    public synchronized String getEventNameByDetail(final String detailString) {
        String name = null;
        final String[] selectionArgs = {detailString};
        Cursor cursor = getDatabase().query("events", EventConfColumns.columns, "detail_string =  ? ", selectionArgs, null, null, null, "1");
        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the first session with that local id, or null when none exists.
     */
    public synchronized Session getSession(final long sessionLocalId) {
        Session session = null;

        String[] selectionArgs = {String.valueOf(sessionLocalId)};
        Cursor cursor = getDatabase().query("sessions", null, "session_local_id=?",
                selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    session = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return session;
    }

    /**
     * Returns the session's logs in insertion order by _id, or an empty list when it has none.
     */
    public synchronized List<LogEntry> getLogs(final long sessionLocalID) {
        List<LogEntry> items = new ArrayList<>();
        String[] selectionArgs = {String.valueOf(sessionLocalID)};
        Cursor cursor = getDatabase().query("logs", null, "session_local_id=?", selectionArgs, null, null, "_id ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(LogEntry.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }
}
