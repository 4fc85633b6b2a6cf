package app.di.modules;

import app.webview.client.PageLoadListener;

public final class BrowserControllerProvider extends i.r.c.i_2 implements i.r.b.p {
    public static final BrowserControllerProvider INSTANCE = new BrowserControllerProvider();

    public BrowserControllerProvider() {
        super(2);
    }

    /**
     * Returns the shared PageLoadListener from DiHolder, never a new instance. It throws if
     * browserController is unset, so DiHolder must be filled before this is resolved.
     */
    @Override
    public Object h(Object obj, Object obj2) {
        n.a.b.p.a aVar = (n.a.b.p.a) obj;
        n.a.b.m.a aVar2 = (n.a.b.m.a) obj2;
        i.r.c.h_2.e(aVar, "$receiver");
        i.r.c.h_2.e(aVar2, "it");
        PageLoadListener pageLoadListener = DiHolder.browserController;
        if (pageLoadListener != null) {
            return pageLoadListener;
        }
        i.r.c.h_2.j("browserController");
        throw null;
    }
}
