package app.screen;

import android.webkit.GeolocationPermissions;

/**
 * Answers the geolocation prompts of a section's pages.
 */
public interface ScreenMarker {
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
}
