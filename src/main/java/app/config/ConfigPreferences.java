/*
 * Opens the app-private "followanalytics.configuration" preferences through the application
 * context and exposes them; config is only checked for null and is not read.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.FollowAnalytics.FollowConfig;

import java.util.Objects;

public class ConfigPreferences {
    public SharedPreferences preferences;


    public ConfigPreferences(Context context, FollowConfig config){
        preferences = context.getApplicationContext().getSharedPreferences("followanalytics.configuration", Context.MODE_PRIVATE);
        Objects.requireNonNull(config);
    }
}
