/*
 * Holds event items under a boolean logic code. findAreaCondition returns the condition of the
 * first location_event item whose condition is named IsInArea, or null.
 */
package app.geofence.triggers;

import java.util.List;

public class EventGroup {
    public int booleanLogic;
    public long id;
    public List<EventItem> events;

    public EventCondition findAreaCondition() {
        EventCondition condition = null;
        for (EventItem event : events) {
            if (condition == null && "location_event".equals(event.eventName)
                    && event.condition != null
                    && "IsInArea".equals(event.condition.name)) {
                condition = event.condition;
            }
        }

        return condition;
    }
}
