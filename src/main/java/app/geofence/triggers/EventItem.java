package app.geofence.triggers;

public class EventItem {
    public long id;
    public String eventName;
    public EventCondition condition;
    public int countA;
    public int countB;
    public int valueA;
    public boolean valueFlag;

    /**
     * Matches only the exact, case-sensitive name "app_launch_count".
     */
    public boolean isAppLaunchCount() {
        return "app_launch_count".equals(eventName);
    }
}
