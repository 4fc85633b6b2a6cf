/*
 * Adapts a one-argument Kotlin function to a WebView geolocation callback, answering the stored
 * origin with the Boolean it receives and retain set to true.
 */
package app.browser.links;

import android.webkit.GeolocationPermissions;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class GeoPermissionCallback extends Lambda implements Function1 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeoPermissionCallback(GeolocationPermissions.Callback callback, String origin) {
        super(1);
        this.callback = callback;
        this.origin = origin;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // A null or non-Boolean argument throws here.
        boolean allow = (Boolean) obj;
        this.callback.invoke(this.origin, allow, true);
        return Unit.INSTANCE;
    }
}
