package com.mivario.pacsunv3;

import app.analytics.FollowAnalytics;

/**
 * Debug is always on here, and MainApplication copies it into Logger.debugEnabled.
 */
public final class SdkConfig extends FollowAnalytics.FollowConfig {
    public SdkConfig() {
        this.apiKey = "YOUR_API_KEY";
        this.debug = true;
        // The inbox (the Push bridge of the campaign pages) lists the pushes received
        this.archivePushMessages = true;
    }
}
