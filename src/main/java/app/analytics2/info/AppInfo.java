/*
 * Tracks the trigger state of campaigns loaded from CampaignDataStore. refresh replaces the
 * campaign list. For each log, processEvent and processCondition advance event counters and unless
 * conditions and write them straight to the database. applyState then folds each campaign's unless
 * conditions and marks the campaigns whose conditions are met as canceled. refresh, applyState and
 * getAllGeofences synchronize on this object; processEvent, processCondition, updateTriggerState
 * and getEventConditions take no lock of their own.
 */
package app.analytics2.info;

import android.content.ContentValues;
import android.location.Location;

import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics.util.Logger;
import app.campaign.storage.CampaignDataStore;
import app.campaigns.content.Campaign;
import app.geofence.triggers.ConditionGroup;
import app.geofence.triggers.EventCondition;
import app.geofence.triggers.EventGroup;
import app.geofence.triggers.EventItem;
import app.geofence.triggers.GeofenceFactory;
import app.util.FlagUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaigns waiting for their triggers, with the event counters and unless conditions that
 * the logs move. LogProcessor and GeofenceManager use it under its lock.
 */
public class AppInfo {

    public static final Logger logger = new Logger(AppInfo.class);

    public final CampaignDataStore database;
    /**
     * Empty until refresh runs.
     */
    public List<Campaign> campaigns = new ArrayList<>();
    public int appLaunchCount;

    public AppInfo(CampaignDataStore database) {
        this.database = database;
    }

    /** Reloads the running, unviewed campaigns that have triggers, with their trigger state. */
    public synchronized void refresh() {
        // The whole list is replaced, so trigger objects handed out earlier no longer belong to
        // it.
        campaigns = database.getActiveCampaigns(true);
        logger.debug(campaigns.size() + " campaigns with triggers");
    }

    /**
     * Counts the log for the event when its condition matches, updates whether the event's
     * threshold is met, and stores both.
     */
    public void processEvent(LogEntry log, EventItem event, Location location) {
        // Events without a condition, app-launch-count events and logs that do not match leave the
        // count untouched.
        if (event.condition == null || event.isAppLaunchCount() || !event.condition.matches(log, location)) {
            return;
        }
        // The count rises before the comparison, so the log being processed counts toward the
        // threshold.
        event.count++;
        int operator = FlagUtil.ordinal(event.operator);
        // Operator ordinals: 0 is <=, 1 is >=, 2 is <, 3 is >, and anything else is ==. With
        // operator 1 and threshold 3, the third matching log turns met true.
        boolean met = operator == 0 ? event.count <= event.threshold
                : operator == 1 ? event.count >= event.threshold
                : operator == 2 ? event.count < event.threshold
                : operator == 3 ? event.count > event.threshold
                : event.count == event.threshold;
        // triggered never resets here: with operator 0 and threshold 2, count 1 sets it and count
        // 3 leaves it set.
        event.triggered = event.triggered || met;
        storeEvent(event);
    }

    /** Stores the event counters of the campaign after its triggers were evaluated. */
    public void updateTriggerState(Campaign campaign) {
        if (campaign.triggerConfig == null || campaign.triggerConfig.groups == null) {
            return;
        }
        // Writes the current count and triggered flag of every event in every group, skipping
        // groups without events.
        for (EventGroup group : campaign.triggerConfig.groups) {
            if (group.events != null) {
                for (EventItem event : group.events) {
                    storeEvent(event);
                }
            }
        }
    }

    /** The unless conditions of all campaigns. */
    public List<EventCondition> getEventConditions() {
        List<EventCondition> conditions = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            ConditionGroup unless = campaign.triggerConfig != null ? campaign.triggerConfig.conditionGroup : null;
            if (unless != null && unless.conditions != null) {
                for (EventCondition condition : unless.conditions) {
                    // Each condition gets a back-reference to its campaign, so callers can tell
                    // which campaign a match affects.
                    condition.campaign = campaign;
                    conditions.add(condition);
                }
            }
        }
        return conditions;
    }

    /** Flags an unless condition that the log meets, and stores the flag. */
    public void processCondition(LogEntry log, EventCondition condition, Location location) {
        // Only the first match writes; later matching logs find triggered set and do nothing.
        if (!condition.triggered && condition.matches(log, location)) {
            condition.triggered = true;
            ContentValues values = new ContentValues();
            values.put("unless_event_triggered", 1);
            synchronized (database) {
                // Sets unless_event_triggered to 1 on the events row with the condition's id.
                database.getDatabase().update("events", values, "_id=?", new String[]{String.valueOf(condition.id)});
            }
        }
    }

    /**
     * Cancels the campaigns whose unless conditions are met and returns them, so they are not
     * displayed.
     */
    public synchronized List<Campaign> applyState(SessionManager sessionManager) {
        List<Campaign> canceled = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            ConditionGroup unless = campaign.triggerConfig != null ? campaign.triggerConfig.conditionGroup : null;
            if (unless == null || unless.conditions == null || unless.conditions.isEmpty()) {
                continue;
            }
            // A booleanLogic of 0 is taken as 2 before it goes to FlagUtil.
            int logic = unless.booleanLogic == 0 ? 2 : unless.booleanLogic;
            // The triggered flags are folded with FlagUtil, starting from its initial value for
            // the logic.
            boolean met = FlagUtil.initialValue(logic);
            for (EventCondition condition : unless.conditions) {
                met = FlagUtil.combine(logic, met, condition.triggered);
            }
            if (met) {
                campaign.isCanceled = true;
                // The cancel flag is persisted, and the campaign stays in campaigns with
                // isCanceled set.
                database.updateCampaignState(campaign);
                canceled.add(campaign);
            }
        }
        if (!canceled.isEmpty()) {
            // Logged only when at least one campaign was canceled in this call.
            logger.debug("Campaigns canceled by their unless events for user " + sessionManager.getUserId() + " : " + canceled);
        }
        return canceled;
    }

    /** The monitored areas of all campaigns. */
    public synchronized List<GeofenceFactory> getAllGeofences() {
        List<GeofenceFactory> geofences = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            geofences.addAll(campaign.getMonitoredAreas());
        }
        return geofences;
    }

    private void storeEvent(EventItem event) {
        ContentValues values = new ContentValues();
        values.put("count", event.count);
        // The count and the triggered flag are rewritten together, so the stored row matches the
        // in-memory event.
        values.put("triggered", event.triggered);
        synchronized (database) {
            // An id with no row updates nothing and raises no error.
            database.getDatabase().update("event_conf", values, "_id=?", new String[]{String.valueOf(event.id)});
        }
    }
}
