/*
 * Reports whether the app can currently show notifications. On Android O and later it requires the
 * "default_notification_fa" channel to exist, notifications to be enabled for the app, and the
 * channel's importance not to be IMPORTANCE_NONE. On older versions it calls AppOpsManager's
 * checkOpNoThrow through reflection for the post-notification operation. Any Throwable is logged
 * and the method falls back to reporting authorized.
 */
package app.analytics.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class NotificationPermissionChecker {

    public static boolean isNotificationAuthorized(Context context) {
        // Starts as true, so an exception in either branch reports the app as authorized.
        boolean isAuthorized = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A channel that was never created counts as not authorized, the same as a deleted
                // channel.
                NotificationChannel channel = manager.getNotificationChannel("default_notification_fa");

                if (channel == null || !manager.areNotificationsEnabled()) {
                    isAuthorized = false;
                } else if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    isAuthorized = false;
                }
            } else {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = applicationInfo.uid;

                Class<?> appOpsClass;

                appOpsClass = Class.forName(AppOpsManager.class.getName());
                // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name through
                // reflection, so a renamed or missing member throws and falls back to true.
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as authorized; every other mode returns false.
                isAuthorized = (int) checkOpNoThrowMethod.invoke(manager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
            }

        } catch (Throwable e) {
            new Logger(NotificationPermissionChecker.class).error("Failed to check notification authorization status", e);
        }

        return isAuthorized;
    }

}
