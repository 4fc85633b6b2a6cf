/*
 * Callback interface whose onChanged receives the AnalyticsCore instance.
 */
package app.config;

import app.analytics2.AnalyticsCore;

public interface SettingsListener {

    void onChanged(AnalyticsCore preferences);
}
