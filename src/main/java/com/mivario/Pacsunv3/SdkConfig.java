package com.mivario.pacsunv3;

import app.analytics.AnalyticsSdk;

/**
 * Debug is always on here, and MainApplication copies it into Logger.debugEnabled.
 */
public final class SdkConfig extends AnalyticsSdk.Configuration {
    public SdkConfig() {
        this.apiKey = "YOUR_API_KEY";
        this.debug = true;
    }
}
