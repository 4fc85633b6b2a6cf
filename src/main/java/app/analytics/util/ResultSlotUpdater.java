/*
 * SettingsListener that stores each changed config in slot 0 of an array supplied by the caller,
 * so the caller can read the latest value after the callback.
 */
package app.analytics.util;

import app.analytics2.AnalyticsCore;
import app.analytics.FollowAnalytics;
import app.config.SettingsListener;

public final class ResultSlotUpdater implements SettingsListener {
    public final FollowAnalytics.FollowConfig[] results;

    /**
     * The array must have at least one element, because onChanged writes index 0 without a check.
     */
    public ResultSlotUpdater(FollowAnalytics.FollowConfig[] results) {
        this.results = results;
    }

    @Override
    public void onChanged(AnalyticsCore analytics) {
        results[0] = analytics.config;
    }
}
