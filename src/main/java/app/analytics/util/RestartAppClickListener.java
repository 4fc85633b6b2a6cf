/*
 * Dialog click listener that relaunches the app's launcher activity as the root of a new task,
 * replacing the current activity stack.
 */
package app.analytics.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public final class RestartAppClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public RestartAppClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Returns null when the package has no launcher activity, and then the click does nothing.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TASK only takes effect together with NEW_TASK; it clears the existing task
            // before the launcher activity starts.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launchIntent);
        }
    }
}
