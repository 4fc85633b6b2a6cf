package app.browser.links;

import android.webkit.GeolocationPermissions;

import i.r.b.l_2;

public final class GeoPermissionCallback extends i.r.c.i_2 implements l_2 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeoPermissionCallback(GeolocationPermissions.Callback callback, String str) {
        super(1);
        this.callback = callback;
        this.origin = str;
    }

    @Override // i.r.b.l_2
    public Object j(Object obj) {
        // A null argument throws NullPointerException on unboxing.
        boolean z = (Boolean) obj;
        // The third argument asks the WebView to retain the decision for this origin.
        this.callback.invoke(this.origin, z, true);
        return i.m_2.a;
    }
}
