/*
 * Dialog click listener whose every click throws an unchecked RuntimeException, crashing the app
 * from the button it is attached to.
 */
package app.analytics.util;

import android.content.DialogInterface;

public final class CrashTestClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw new RuntimeException("com.followanalytics.crash_test");
    }

}
