/*
 * Turns server campaign JSON into typed campaigns, keeps each campaign's trigger rule, checks that
 * rule against logged events, device location and session count, and removes the campaign from
 * storage and the file cache. fromJsonList hands each entry to fromJson, which lets create pick
 * the subclass from the type alias and then adds the shared fields and a TriggerRule built from
 * "triggers_conf". matchesEvent decides whether a log entry concerns the campaign, and
 * evaluateTriggers then folds every criterion into one result through FlagUtil. evaluateTriggers
 * also writes the triggered flag on the EventItem objects inside triggerConfig. Subclasses extend
 * the parcel layout by writing and reading their own fields after the base ones.
 */
package app.campaigns.content;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import app.network.DeviceUtils;
import app.geofence.triggers.ConditionGroup;
import app.geofence.triggers.EventCondition;
import app.geofence.triggers.EventGroup;
import app.geofence.triggers.EventItem;
import app.geofence.triggers.GeofenceFactory;
import app.geofence.triggers.TriggerRule;
import app.analytics.log.LogEntry;
import push.message.PushMessage;
import push.message.PushMessageObserver;
import app.net.FileCacheUtils;
import app.net.InboxMessageJson;
import app.net.RemoteService;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;
import app.util.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FlagUtil;

public abstract class Campaign implements Parcelable, PushMessageObserver {

    public static final Logger LOG = new Logger(Campaign.class);

    public long databaseId;
    public String identifier;
    public String name;
    public String title;
    public String body;
    public Date startDate;
    public Date endDate;
    public Type type;
    public JSONObject content;
    public boolean isViewed;
    public boolean isTriggered;
    public boolean isCanceled;
    /**
     * Read from "delay" with a default of 0, and one of the few values that survive parcelling.
     */
    public int delay;

    /**
     * Null when "triggers_conf" is absent or fails the non-empty check; evaluateTriggers,
     * matchesEvent, getMonitoredAreas and isTriggerRepeatable return an empty or false result in
     * that case.
     */
    public TriggerRule triggerConfig;

    /**
     * Set to the same value as the trigger check in fromJson; delete uses it to decide whether
     * stored campaign details must also be removed.
     */
    public boolean saved;

    public Campaign() {
    }

    /**
     * The type string is tested against each Type's aliases, ignoring case, so "automated_classic"
     * and "CLASSIC" both give a PopupCampaign. A local notification gets no parser and keeps the
     * whole content JSON text as its notificationId. Any type not listed here, BANNER_VIEW and
     * EMBEDDED_VIEW included, is logged at level 4 and thrown.
     */
    public static Campaign create(String identifier, String type, JSONObject content) throws Exception {
        Campaign campaign;
        if (Type.CLASSIC.matches(type)) {
            campaign = PopupCampaign.fromJson(identifier, content);
        } else if (Type.EVALUATION.matches(type)) {
            campaign = EvaluationCampaign.fromJson(identifier, content);
        } else if (Type.IN_APP_URL.matches(type)) {
            campaign = InAppUrlCampaign.fromJson(identifier, content);
        } else if (Type.LOCAL_NOTIFICATION.matches(type)) {
            NativeCampaign nativeCampaign = new NativeCampaign();
            nativeCampaign.type = Type.LOCAL_NOTIFICATION;
            nativeCampaign.identifier = identifier;
            nativeCampaign.notificationId = content.toString();
            campaign = nativeCampaign;
        } else if (Type.IN_APP_TEMPLATE.matches(type)) {
            campaign = InAppTemplateCampaign.fromJson(identifier, content);
        } else {
            String error = StringUtils.concatPair("Unknown type : ", type);
            LOG.log(error, 4);
            throw new Exception(error);
        }

        // These two lines run after the subclass parser and overwrite any title or body it set; a
        // missing key leaves null, which PopupCampaign.toNotification later fills from its own
        // fields.
        campaign.title = content.optString("title", null);
        campaign.body = content.optString("body", null);
        return campaign;
    }

    /**
     * "type", "identifier", "contents" and "name" are required: getString and getJSONObject throw
     * JSONException when one is missing, and fromJsonList then drops the campaign.
     */
    public static Campaign fromJson(JSONObject object) throws Exception {
        String mType = object.getString("type");
        String mIdentifier = object.getString("identifier");
        JSONObject contentJson = object.getJSONObject("contents");

        Campaign campaign = Campaign.create(mIdentifier, mType, contentJson);
        campaign.name = object.getString("name");

        // "start_instant" wins when present; otherwise "start_date" is read as seconds and scaled
        // to milliseconds, so 2 becomes 2000 ms after the epoch. getLong throws when neither key
        // exists; the end date below follows the same rule.
        campaign.startDate = object.has("start_instant") ? DeviceUtils.parseDate(object.getString("start_instant"))
                : new Date(object.getLong("start_date") * 1000L);
        campaign.endDate = object.has("end_instant") ? DeviceUtils.parseDate(object.getString("end_instant"))
                : new Date(object.getLong("end_date") * 1000L);
        campaign.content = contentJson;
        campaign.delay = object.optInt("delay", 0);

        // This one check decides whether a TriggerRule is built at all and also becomes the saved
        // flag.
        boolean triggersOk = InboxMessageJson.hasNonEmptyValue(object, "triggers_conf");
        if (triggersOk) {
            JSONObject triggerConfig = object.optJSONObject("triggers_conf");
            TriggerRule triggerRule = new TriggerRule();

            // "every_time" is required once a trigger config exists; getBoolean throws without it
            // and the whole campaign fails to parse.
            triggerRule.enabled = triggerConfig.getBoolean("every_time");
            // optString without a fallback yields an empty string for a missing key, so FlagUtil
            // receives "" rather than null.
            triggerRule.booleanLogic = FlagUtil.parseBooleanLogic(triggerConfig.optString("boolean_logic"));

            if (InboxMessageJson.hasNonEmptyValue(triggerConfig, "triggers")) {
                JSONArray groups = triggerConfig.getJSONArray("triggers");
                ArrayList<EventGroup> eventGroups = new ArrayList<>();
                for (int i = 0; i < groups.length(); ++i) {
                    JSONObject group = groups.getJSONObject(i);
                    EventGroup eventGroup = new EventGroup();
                    eventGroup.booleanLogic = FlagUtil.parseBooleanLogic(group.optString("boolean_logic"));
                    if (InboxMessageJson.hasNonEmptyValue(group, "events_conf")) {
                        JSONArray events = group.getJSONArray("events_conf");
                        List<EventItem> eventsConditions = new ArrayList<>();
                        for (int j = 0; j < events.length(); ++j) {
                            JSONObject event = events.getJSONObject(j);
                            EventItem eventItem = new EventItem();
                            eventItem.eventName = event.optString("identifier");
                            // A missing threshold defaults to 1.
                            eventItem.threshold = event.optInt("threshold", 1);
                            eventItem.operator = FlagUtil.parseOperator(event.optString("operator"));

                            // The optional "event" object becomes the item's condition, whose name
                            // matchesEvent compares with log names and whose detailString
                            // evaluateTriggers uses as an area id.
                            JSONObject condition = event.optJSONObject("event");
                            if (condition != null) {
                                eventItem.condition = EventCondition.fromJson(condition);
                            }
                            // Every item starts unmet; evaluateTriggers raises the flag and never
                            // lowers it.
                            eventItem.triggered = false;
                            eventsConditions.add(eventItem);
                        }

                        eventGroup.events = eventsConditions;
                    }

                    // A group without "events_conf" is still added, with no event list of its own.
                    eventGroups.add(eventGroup);
                }

                triggerRule.groups = eventGroups;
            }

            // Every area must carry all five keys; one missing key throws and the whole campaign
            // is rejected, not just that area.
            if (InboxMessageJson.hasNonEmptyValue(triggerConfig, "geofencing_areas")) {
                JSONArray geofencingAreas = triggerConfig.getJSONArray("geofencing_areas");
                ArrayList<GeofenceFactory> areas = new ArrayList<>();
                for (int i = 0; i < geofencingAreas.length(); ++i) {
                    JSONObject areaJson = geofencingAreas.getJSONObject(i);
                    GeofenceFactory area = new GeofenceFactory();
                    area.areaId = areaJson.getString("area_id");
                    area.centerLat = areaJson.getDouble("latitude");
                    area.centerLng = areaJson.getDouble("longitude");
                    area.radius = areaJson.getInt("radius");
                    area.monitoring = areaJson.getBoolean("should_be_monitored");
                    areas.add(area);
                }
                triggerRule.geofences = areas;
            }

            // Every "unless" condition is stored with negated set, so the group describes events
            // that must not have happened.
            if (InboxMessageJson.hasNonEmptyValue(triggerConfig, "unless_events")) {
                JSONObject unlessJson = triggerConfig.getJSONObject("unless_events");
                ConditionGroup unless = new ConditionGroup();
                unless.booleanLogic = FlagUtil.parseBooleanLogic(unlessJson.optString("boolean_logic"));
                JSONArray unlessEvents = unlessJson.getJSONArray("events");
                ArrayList<EventCondition> conditions = new ArrayList<>();
                for (int i = 0; i < unlessEvents.length(); ++i) {
                    EventCondition condition = EventCondition.fromJson(unlessEvents.getJSONObject(i));
                    condition.negated = true;
                    conditions.add(condition);
                }
                unless.conditions = conditions;
                triggerRule.conditionGroup = unless;
            }

            campaign.triggerConfig = triggerRule;
        }

        campaign.saved = triggersOk;
        return campaign;
    }

    /**
     * Base conversion: the sent date is the current time and the payload is the raw content JSON;
     * subclasses add the type, layout and fallbacks.
     */
    public PushMessage toNotification() {
        PushMessage message = new PushMessage();
        message.title = title;
        message.body = body;
        message.sentDate = new Date(System.currentTimeMillis());
        message.messageId = identifier;
        message.payload = content;
        return message;
    }

    /**
     * Row deletion and detail removal happen while holding the store's monitor, so other code
     * locking the same store cannot interleave. Details are removed whenever saved is true, even
     * if no row matched. File cleanup and the log line run only when at least one row was deleted.
     * The return value reports only the row deletion; a file that cannot be removed is just
     * logged. A null store gives false and changes nothing.
     */
    public boolean delete(CampaignDataStore campaignDataStore) {
        boolean deleted = false;

        if (campaignDataStore != null) {
            synchronized (campaignDataStore) {
                // String.valueOf turns a null identifier into the text "null", so such a call
                // matches no real row instead of throwing here.
                String[] args = new String[]{String.valueOf(this.identifier)};
                int rowsAffected = campaignDataStore.getDatabase().delete("campaigns", "identifier=?", args);
                if (rowsAffected != 0) {
                    deleted = true;
                }

                if (this.saved) {
                    campaignDataStore.deleteCampaignDetails(this);
                }
            }

            if (deleted) {
                // Only template campaigns own cached files: the downloaded zip and its unzipped
                // folder, both located from the identifier.
                if (this.type.equals(Type.IN_APP_TEMPLATE)) {
                    String identifier = this.identifier;
                    File zipFile = FileCacheUtils.zipFileFor(identifier);
                    File fileUnzip = FileCacheUtils.outputFileFor(identifier);
                    boolean isDeleted;
                    if (zipFile.exists()) {
                        isDeleted = zipFile.delete();
                        if (isDeleted) {
                            FileCacheUtils.LOG.debug("Zip file for this identifier campaign " + identifier + " deleted.");
                        } else {
                            FileCacheUtils.LOG.debug("Zip file for this identifier campaign " + identifier + " could not be deleted.");
                        }
                    }

                    if (fileUnzip.exists()) {
                        isDeleted = DeviceUtils.deleteRecursively(fileUnzip);
                        if (isDeleted) {
                            FileCacheUtils.LOG.debug("Folder with this identifier campaign " + identifier + " deleted.");
                        } else {
                            FileCacheUtils.LOG.debug("Folder with this identifier campaign " + identifier + " could not be deleted.");
                        }
                    }
                }

                LOG.debug(StringUtils.startBuilder("Campaign ").append(this.identifier).append(" deleted. No longer on going.").toString());
            }
        }

        return deleted;
    }

    public abstract void show(Context context);

    /**
     * Returns a new list holding only the areas whose monitoring flag is set; it is empty when
     * there is no rule or no area list.
     */
    public List<? extends GeofenceFactory> getMonitoredAreas() {
        if (this.triggerConfig == null) {
            return new ArrayList<>();
        }

        ArrayList<GeofenceFactory> monitoredAreas = new ArrayList<>();
        List<GeofenceFactory> geofences = this.triggerConfig.geofences;
        if (geofences != null) {
            for (GeofenceFactory area : geofences) {
                if (area.monitoring) {
                    monitoredAreas.add(area);
                }
            }
        }
        return monitoredAreas;
    }

    /**
     * An area matches when the straight distance in meters is strictly below its radius: with
     * radius 100, a distance of 99.5 matches and 100.0 does not. A null location returns an empty
     * list before triggerConfig is read; evaluateTriggers calls this only after confirming
     * triggerConfig is non-null.
     */
    public List<String> getMatchingAreaIds(Location location) {
        ArrayList<String> matchingAreaIds = new ArrayList<>();
        if (location == null) {
            return matchingAreaIds;
        }

        if (this.triggerConfig.geofences != null) {
            for (GeofenceFactory area : this.triggerConfig.geofences) {
                // The provider string only labels the temporary Location built to measure
                // distance.
                Location areaLocation = new Location("CampaignGeofencingArea");
                areaLocation.setLatitude(area.centerLat);
                areaLocation.setLongitude(area.centerLng);
                float distance = location.distanceTo(areaLocation);

                if (distance < area.radius) {
                    matchingAreaIds.add(area.areaId);
                }
            }
        }

        return matchingAreaIds;
    }

    /**
     * Three stages: at least one group must report a condition from findAreaCondition, or nothing
     * matches. A session-start log then matches only if some group holds an app-launch-count item.
     * Any other log matches when an item's condition name equals the log name exactly, case
     * included.
     */
    public boolean matchesEvent(LogEntry event) {
        if (this.triggerConfig == null) {
            return false;
        }

        boolean hasTrigger = false;

        for (EventGroup eventGroup : this.triggerConfig.groups) {
            EventCondition conditionA = eventGroup.findAreaCondition();
            if (conditionA != null) {
                hasTrigger = true;
                break;
            }
        }

        if (!hasTrigger) {
            return false;
        }

        if (event.isStartSessionLog()) {
            for (EventGroup eventGroup : this.triggerConfig.groups) {
                boolean hasSession = false;

                for (EventItem item : eventGroup.events) {
                    if (item.isAppLaunchCount()) {
                        hasSession = true;
                        break;
                    }
                }

                if (hasSession) {
                    return true;
                }
            }

            return false;
        }

        for (EventGroup eventGroup : this.triggerConfig.groups) {
            for (EventItem item : eventGroup.events) {
                if (item.condition != null && item.condition.name.equals(event.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A criterion counts as met in one of three ways: an app-launch-count item needs threshold
     * equal to sessionCount exactly (threshold 3 passes at session 3, fails at 4); a
     * "location_event" with condition "IsInArea" needs its detailString among the area ids found
     * for the location; every other item compares its count with its threshold. Criteria fold into
     * the group result and groups into the rule result through FlagUtil.combine, each starting
     * from FlagUtil.initialValue. No rule or no group list gives false.
     */
    public boolean evaluateTriggers(Location location, int sessionCount) {
        if (this.triggerConfig == null) {
            return false;
        }

        if (this.triggerConfig.groups == null) {
            return false;
        }

        // A logic value of 0 is replaced by 2 before use, here and for each group below.
        int ruleLogic = this.triggerConfig.booleanLogic == 0 ? 2 : this.triggerConfig.booleanLogic;
        boolean res = FlagUtil.initialValue(ruleLogic);
        // Area matches are computed once and reused by every location criterion.
        List<String> matchingAreaIds = this.getMatchingAreaIds(location);

        for (EventGroup group : this.triggerConfig.groups) {
            int groupLogic = group.booleanLogic == 0 ? 2 : group.booleanLogic;
            boolean groupRes = FlagUtil.initialValue(groupLogic);
            // A group without events adds its initial value unchanged to the rule result.
            if (group.events != null) {
                for (EventItem criteria : group.events) {
                    boolean subRes;
                    if (criteria.isAppLaunchCount()) {
                        subRes = criteria.threshold == sessionCount;
                    } else if ("location_event".equals(criteria.eventName) && criteria.condition != null && "IsInArea".equals(criteria.condition.name)) {
                        subRes = matchingAreaIds.contains(criteria.condition.detailString);
                    } else {
                        // Ordinals 0 to 3 compare the observed count with the threshold, and any
                        // other value needs equality. E.g. with ordinal 1 and threshold 5, a count
                        // of 5 or more passes.
                        int operator = FlagUtil.ordinal(criteria.operator);
                        switch (operator) {
                            case 0:
                                subRes = criteria.count <= criteria.threshold;
                                break;
                            case 1:
                                subRes = criteria.count >= criteria.threshold;
                                break;
                            case 2:
                                subRes = criteria.count < criteria.threshold;
                                break;
                            case 3:
                                subRes = criteria.count > criteria.threshold;
                                break;
                            default:
                                subRes = criteria.count == criteria.threshold;
                        }
                    }

                    // once met, a criterion stays flagged as met
                    criteria.triggered = subRes || criteria.triggered;
                    // Only the current result is combined, so a criterion met on an earlier call
                    // but not now counts as unmet here even though its triggered flag stays set.
                    groupRes = FlagUtil.combine(groupLogic, groupRes, subRes);
                }
            }

            res = FlagUtil.combine(ruleLogic, res, groupRes);
        }

        return res;
    }

    /**
     * False when there is no trigger rule; otherwise the rule's isSimpleAreaRule answer.
     */
    public boolean isTriggerRepeatable() {
        return this.triggerConfig != null && this.triggerConfig.isSimpleAreaRule();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two campaigns are equal whenever their identifiers are equal, whatever their subclass or
     * type; hashCode uses the identifier too, so both agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Campaign)) return false;

        Campaign campaign = (Campaign) o;
        return identifier.equals(campaign.identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "Campaign{" +
                "databaseId=" + databaseId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", isViewed=" + isViewed + '\'' +
                ", isTriggered=" + isTriggered + '\'' +
                ", isCanceled=" + isCanceled + '\'' +
                ", delay=" + delay + '\'' +
                '}';
    }

    /**
     * Only identifier, content text, delay and type name are written, in this order, and
     * Campaign(Parcel) reads them back in the same order. Title, body, dates, name, flags and
     * triggerConfig are not parcelled and keep their defaults after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(content.toString());
        dest.writeInt(delay);
        dest.writeString(type.name());
    }

    /**
     * Content that fails to parse as JSON becomes null instead of aborting; type is restored with
     * valueOf on the enum constant name, not on an alias.
     */
    public Campaign(Parcel in) {
        identifier = in.readString();
        try {
            content = new JSONObject(in.readString());
        } catch (JSONException e) {
            content = null;
        }
        delay = in.readInt();
        type = Type.valueOf(in.readString());
    }

    /**
     * Each key of the object is taken as a campaign identifier and its value parsed on its own;
     * any exception skips only that entry and is reported through logCampaignError. The order
     * follows the JSONObject's key iteration.
     */
    public static List<Campaign> fromJsonList(JSONObject object, RemoteService remoteService) {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            try {
                JSONObject jsonObject = object.getJSONObject(identifier);
                Campaign campaign = fromJson(jsonObject);
                campaigns.add(campaign);
            } catch (Exception e) {
                remoteService.logCampaignError(identifier, "An error occurred while parsing " + identifier + " : " + e.getMessage());
            }
        }
        return campaigns;
    }

    /**
     * Each constant lists the server strings it accepts; the first four accept a plain and an
     * "automated_" form. Parcelling stores the constant name, which differs from the aliases.
     */
    public enum Type {
        IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"),
        CLASSIC("classic", "automated_classic"),
        IN_APP_URL("rich", "automated_rich"),
        EVALUATION("evaluation", "automated_evaluation"),
        LOCAL_NOTIFICATION("local_notif"),
        BANNER_VIEW("banner_view"),
        EMBEDDED_VIEW("embedded_view");

        public final String[] aliases;

        Type(String... aliases) {
            this.aliases = aliases;
        }

        /**
         * Compares against every alias, ignoring case; "AUTOMATED_RICH" matches IN_APP_URL, and a
         * null argument matches nothing because equalsIgnoreCase returns false for null.
         */
        public boolean matches(String type) {
            boolean result = false;

            for(String alias : this.aliases) {
                result = result || alias.equalsIgnoreCase(type);
            }

            return result;
        }
    }
}
