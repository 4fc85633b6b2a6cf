/*
 * Holds one trigger event with its condition, threshold, operator and counter; isAppLaunchCount
 * tests only the event name.
 */
package app.geofence.triggers;

public class EventItem {
    public long id;
    public String eventName;
    public EventCondition condition;
    public int threshold;
    public int operator;
    public int count;
    public boolean triggered;

    public boolean isAppLaunchCount() {
        return "app_launch_count".equals(eventName);
    }
}
