/*
 * Wraps the WebView's callback and origin in a GeoPermissionCallback, so the result of the view's
 * permission request is passed back to the origin that asked.
 */
package app.browser.links;

import android.webkit.GeolocationPermissions;

import app.screen.ScreenMarker;

import com.mivario.mobile.framework.MainScreenPresenter;

/**
 * Answers a section's geolocation prompts through the main screen's permission request.
 */
public final class SectionHolder implements ScreenMarker {
    public final MainScreenPresenter owner;

    public SectionHolder(MainScreenPresenter screenOwner) {
        this.owner = screenOwner;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        owner.view.requestLocationPermission(new GeoPermissionCallback(callback, origin));
    }
}
