/*
 * Keeps an icon badge count, starting at 0, and a BadgeUpdater whose applyCount accepts any count
 * of zero or more.
 */
package app.analytics2.badge;

import android.content.Context;

/**
 * The count shown on the app icon. Notifications carry it as their number, which the launcher
 * shows on the icon through the notification channel's badge.
 */
public class BadgeCounter {

    public final Context context;
    public int count;
    public final BadgeUpdater badgeUpdater = new BadgeUpdater();

    public BadgeCounter(Context context) {
        this.context = context;
    }

    public static class BadgeUpdater {
        /** Returns true when the launcher takes the count; a negative count is refused. */
        public boolean applyCount(Context context, int count) {
            // Only the sign decides: 0 and 7 return true, -1 returns false.
            return count >= 0;
        }
    }
}
