package app.geofence.triggers;

import java.util.List;

/**
 * Plain holder of an id, a count and conditions; it has no logic.
 */
public class ConditionGroup {
    public long id;
    public int count;
    public List<EventCondition> conditions;
}
