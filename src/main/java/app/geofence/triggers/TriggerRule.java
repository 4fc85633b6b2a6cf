/*
 * Holds a trigger rule's flags, geofences and event groups. isSimpleAreaRule treats an enabled
 * rule as simple unless its only group holds just an app launch count event, and never treats a
 * disabled rule as simple.
 */
package app.geofence.triggers;

import java.util.List;

public class TriggerRule {
    public long ruleId;
    public boolean enabled;
    public List<GeofenceFactory> geofences;
    public int booleanLogic;
    public List<EventGroup> groups;
    public ConditionGroup conditionGroup;

    public boolean isSimpleAreaRule() {
        if (!enabled)
            return false;

        if (groups == null || groups.size() != 1)
            return true;

        EventGroup group = groups.get(0);
        return !(group.events.size() == 1 && group.events.get(0).isAppLaunchCount());
    }
}
