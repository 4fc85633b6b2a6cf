package app.geofence.triggers;

import java.util.List;

/**
 * Plain holder of an id, a boolean logic and conditions; it has no logic.
 */
public class ConditionGroup {
    public long id;
    public int booleanLogic;
    public List<EventCondition> conditions;
}
