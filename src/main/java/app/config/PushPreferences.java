/*
 * Holds the push authorization flag read from the "dorbevex_preferences" file, a different file
 * from the other preference classes. The value is read only once, at construction.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.FollowAnalytics.FollowConfig;

public class PushPreferences {
    public SharedPreferences preferences;
    private static final String PREF_KEY_PUSH_AUTHORIZATION = "push_authorization";
    public boolean pushAuthorized;

    public PushPreferences(Context context, FollowConfig config){
        preferences = context.getApplicationContext().getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
        // If the file has no "push_authorization" entry yet, the value falls back to
        // config.pushAutorize.
        pushAuthorized = preferences.getBoolean(PREF_KEY_PUSH_AUTHORIZATION, config.pushAutorize);
    }
}
