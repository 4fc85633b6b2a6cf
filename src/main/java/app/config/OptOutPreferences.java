/*
 * Reads a stored flag once, at construction, from the same "followanalytics.configuration" file
 * that ConfigPreferences opens, so later writes to that key don't update optIn.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.FollowAnalytics.FollowConfig;

public class OptOutPreferences {
    public SharedPreferences preferences;
    public boolean optIn;
    private static final String PREF_KEY_OPT_OUT = "followanalytics.configuration.optout";


    public OptOutPreferences(Context context, FollowConfig config){
        preferences = context.getApplicationContext().getSharedPreferences("followanalytics.configuration", Context.MODE_PRIVATE);
        // When the key has never been written, the value comes from config.autoTrack.
        optIn = preferences.getBoolean(PREF_KEY_OPT_OUT, config.autoTrack);
    }
}
