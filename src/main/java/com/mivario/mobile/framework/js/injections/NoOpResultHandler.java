package com.mivario.mobile.framework.js.injections;

import app.login.injection.PageConsumer;

import i.m_2;
import i.r.b.p;
import i.r.c.h_2;
import i.r.c.i_2;

/**
 * Result handler that discards its arguments and returns m_2.a. Use it where a script result needs
 * no handling.
 */
public final class NoOpResultHandler extends i_2 implements p {
    /**
     * Created once during class initialisation and shared by every caller through
     * getEmptyResultHandler.
     */
    public static final NoOpResultHandler instance;
    static {
        NoOpResultHandler noOpResultHandler = new NoOpResultHandler();
        instance = noOpResultHandler;
    }

    public NoOpResultHandler() {
        super(2);
    }

    @Override
    public Object h(Object value, Object consumer) {
        h_2.e((String) value, "<anonymous parameter 0>");
        h_2.e((PageConsumer) consumer, "<anonymous parameter 1>");
        return m_2.a;
    }
}
