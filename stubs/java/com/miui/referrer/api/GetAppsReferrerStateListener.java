/*
 * Stand-in for Xiaomi's GetApps install-referrer library (com.miui.referrer:homereferrer), which no
 * registry here serves. Only this callback type: AppsFlyer implements it, and the JVM's verifier
 * (unlike Android's) needs it when AppsFlyer starts. The client class stays absent, so AppsFlyer
 * finds no Xiaomi referrer and skips it, as on a device without the library.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
