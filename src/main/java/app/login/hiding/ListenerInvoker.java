package app.login.hiding;

import app.webview.events.PageEventListener;

import i.m_2;
import i.r.c.h_2;

/**
 * One-argument function that calls onStart on the listener it receives and returns m_2.a.
 */
public final class ListenerInvoker extends i.r.c.i_2 implements i.r.b.l_2 {
    public static final ListenerInvoker INSTANCE = new ListenerInvoker();

    public ListenerInvoker() {
        super(1);
    }

    @Override // i.r.b.l_2
    public Object j(Object obj) {
        PageEventListener pageEventListener = (PageEventListener) obj;
        h_2.e(pageEventListener, "it");
        pageEventListener.onStart();
        return m_2.a;
    }
}
